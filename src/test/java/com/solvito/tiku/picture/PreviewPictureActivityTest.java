/*
 * Checks the picture preview screen under Robolectric. open starts the screen with a file URL in
 * the previewURL extra and waits for the image to arrive. tap sends a down and up pair to the
 * photo view and advances the main clock. Each test then reads the view, the title feature or the
 * finishing state. tearDown destroys the image loader singleton, so its state does not carry into
 * the next test.
 */
package com.solvito.tiku.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solvito.daxue.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest {
	private PreviewPictureActivity activity;
	private ImageView photo;

	@After
	public void tearDown() {
		ImageLoader.getInstance().destroy();
	}

	@Test
	public void opensWithThePicture() throws Exception {
		open(picture());
		// 200 is the width of the written bitmap, so the drawable shown is the decoded file.
		assertEquals(200, photo.getDrawable().getIntrinsicWidth());
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
	}

	@Test
	public void aDoubleTapZoomsAndShowsTheDisplayRectangle() throws Exception {
		open(picture());
		TextView matrix = activity.findViewById(R.id.tv_current_matrix);
		String before = matrix.getText().toString();
		// The first tap waits only 100 ms, inside the double-tap timeout, so the second tap
		// completes a double tap.
		tap(160, 240, 100);
		tap(160, 240, 1000);
		assertNotEquals(before, matrix.getText().toString());
	}

	@Test
	public void aTapOutsideThePhotoCloses() throws Exception {
		open(picture());
		tap(160, 240, 1000); // on the photo
		assertFalse(activity.isFinishing());
		// A tap at y 20 lands on the free strip above the photo.
		tap(160, 20, 1000);
		assertTrue(activity.isFinishing());
		// The closing transition must use these two animations.
		assertEquals(R.anim.animation, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.animation_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
	}

	@Test
	public void aPictureThatCannotLoadLeavesTheScreenOpen() throws Exception {
		// A missing file never loads, so open gives up after its 150 polls, about three seconds.
		open("file:///no/such/picture.png");
		assertNull(photo.getDrawable());
		// With no drawable, even a tap off the picture leaves the screen open.
		tap(160, 20, 1000);
		assertFalse(activity.isFinishing());
	}

	/** A wide picture: the fitted photo leaves the top of the screen free. */
	private String picture() throws Exception {
		File file = File.createTempFile("picture", ".png");
		FileOutputStream out = new FileOutputStream(file);
		// Each pixel of the new bitmap is zero, but only its 200 by 80 size matters to the tests.
		Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return "file://" + file.getPath();
	}

	private void open(String previewURL) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewPictureActivity.class);
		activity = Robolectric.buildActivity(PreviewPictureActivity.class, intent.putExtra("previewURL", previewURL))
				.setup().get();
		photo = activity.findViewById(R.id.iv_photo);
		// The loader decodes on its own threads and posts the result to the main looper, so each
		// poll sleeps in real time and then idles the looper.
		for (int i = 0; i < 150 && photo.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A tap, then the time that passes: past the double-tap timeout and the zoom, or not. */
	private void tap(float x, float y, long millis) {
		// Event times come from the current uptime, so the gesture detector sees them in step with
		// the looper's clock. The up is stamped 50 ms after the down, which makes it a short tap
		// and not a long press.
		long now = SystemClock.uptimeMillis();
		photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Advancing the simulated clock fires delayed work such as the double-tap timeout and the
		// zoom animation frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
