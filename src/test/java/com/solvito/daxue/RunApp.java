/*
 * Drives the app from outside its screens. When the previewURL system property is set, it opens
 * the picture preview for that address and prints what loaded. It then starts the download and
 * music services and replays a script of broadcasts from the file that the broadcasts property
 * names. After each line is sent, the main looper runs for about a second, and the output shows
 * every broadcast the app sent meanwhile, the newest new toast, and the end of any service that
 * stopped itself.
 */
package com.solvito.daxue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvito.tiku.picture.PreviewPictureActivity;
import com.solvito.tiku.service.LiveDownloadService;
import com.solvito.tiku.service.MusicPlayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Starts the app in Robolectric, its host here: see the README. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String previewURL = System.getProperty("previewURL");
		if (previewURL != null) {
			Intent intent = new Intent(app, PreviewPictureActivity.class).putExtra("previewURL", previewURL);
			PreviewPictureActivity activity = Robolectric.buildActivity(PreviewPictureActivity.class, intent)
					.setup().get();
			ImageView photo = activity.findViewById(R.id.iv_photo);
			// Polls at most 100 times, 100 ms each, so a picture that never loads gives up after
			// about ten seconds and prints not loaded.
			for (int i = 0; i < 100 && photo.getDrawable() == null; i++) {
				runFor(100);
			}
			Drawable picture = photo.getDrawable();
			System.out.println("picture " + (picture == null ? "not loaded" : picture.getIntrinsicWidth() + "x"
					+ picture.getIntrinsicHeight()) + ", tv_current_matrix: "
					+ ((TextView) activity.findViewById(R.id.tv_current_matrix)).getText());
		}
		// Each service is created and given one start command; the list is mutable because
		// services that stop themselves are taken out of it further down.
		List<ServiceController<?>> services = new ArrayList<ServiceController<?>>(Arrays.asList(
				Robolectric.buildService(LiveDownloadService.class).create().startCommand(0, 1),
				Robolectric.buildService(MusicPlayService.class).create().startCommand(0, 1)));
		String broadcasts = System.getProperty("broadcasts");
		// The list is fetched once and read again after each line; printed marks how much of it
		// has been shown, so each step prints only what was sent since the previous one.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		int printed = 0;
		int toasts = 0;
		// Without the broadcasts property the loop has no lines, and the run ends after the
		// services start.
		for (String line : broadcasts == null ? new ArrayList<String>() : Files.readAllLines(Paths.get(broadcasts))) {
			// For example, "ACTION --ei currentProgress 2000" splits into ACTION, --ei,
			// currentProgress, 2000: the action, then one triple at index 1 that becomes an int
			// extra.
			String[] words = line.trim().split("\\s+");
			Intent own = new Intent(words[0]);
			// Steps through flag, key, value triples from index 1; a trailing incomplete triple is
			// dropped, since with four words i=1 passes (3<4) and i=4 stops.
			for (int i = 1; i + 2 < words.length; i += 3) {
				String value = words[i + 2];
				if ("--ei".equals(words[i])) {
					own.putExtra(words[i + 1], Integer.parseInt(value));
				} else if ("--ez".equals(words[i])) {
					own.putExtra(words[i + 1], Boolean.parseBoolean(value));
				} else if ("--esal".equals(words[i])) {
					// The value is split on commas into a string list, so a,b becomes two ids.
					own.putStringArrayListExtra(words[i + 1], new ArrayList<String>(Arrays.asList(value.split(","))));
				} else {
					// Any other flag, --es included, gives a string extra.
					own.putExtra(words[i + 1], value);
				}
			}
			// The media shadow is told this path's real length before the broadcast that plays it
			// is sent.
			if (own.hasExtra("newmediapath")) {
				playsAs(own.getStringExtra("newmediapath"));
			}
			// A blank line splits to a single empty word, so nothing is sent but the looper still
			// runs, which lets a script wait a second.
			if (words[0].length() > 0) {
				System.out.println("> " + line.trim());
				app.sendBroadcast(own);
			}
			// Ten 100 ms steps, each sleeping in real time as well, so a download on another
			// thread moves on alongside the simulated clock.
			for (int i = 0; i < 10; i++) {
				runFor(100);
			}
			for (; printed < sent.size(); printed++) {
				Intent intent = sent.get(printed);
				// The script's own broadcast is recorded too and is skipped by identity.
				if (intent != own) {
					StringBuilder text = new StringBuilder("  broadcast " + intent.getAction());
					for (String key : intent.getExtras().keySet()) {
						text.append(' ').append(key).append('=').append(show(intent.getExtras().get(key)));
					}
					System.out.println(text);
				}
			}
			// Only the latest toast's text can be read, so when several toasts show in one step
			// only the last is printed.
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("  toast " + ShadowToast.getTextOfLatestToast());
			}
			// Iterates a copy because matching services are removed inside the loop; destroy runs
			// only when the removal succeeds, so it runs once per service.
			for (ServiceController<?> service : new ArrayList<ServiceController<?>>(services)) {
				// The system's part: a service that stopped itself is destroyed.
				if (shadowOf(service.get()).isStoppedBySelf() && services.remove(service)) {
					service.destroy();
				}
			}
		}
	}

	/**
	 * Sleeps in real time and then advances the main looper by the same span, so both background
	 * threads and delayed main-thread work make progress.
	 */
	private static void runFor(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The media framework's part: the source's real length, and a stream read whole is buffered. */
	private static void playsAs(String path) throws Exception {
		// Any path starting with http, https included, is opened as a URL; anything else is opened
		// as a local file.
		boolean stream = path.startsWith("http");
		AudioInputStream audio = stream ? AudioSystem.getAudioInputStream(new URL(path))
				: AudioSystem.getAudioInputStream(new File(path));
		// The length in ms is frames times 1000 divided by the frame rate: 441000 frames at 44100
		// per second gives 10000. The 0 is the preparation delay.
		MediaInfo info = new MediaInfo((int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate()), 0);
		audio.close();
		if (stream) {
			// One millisecond into playback, the buffering listener that the app set on the player
			// is called with 100, so a stream counts as fully buffered.
			info.scheduleEventAtOffset(1, (player, shadow) -> ((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers
					.getField(player, "mOnBufferingUpdateListener")).onBufferingUpdate(player, 100));
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
	}

	/** A list of the app's beans shows their public fields. */
	private static String show(Object value) throws IllegalAccessException {
		// Anything but a List prints through String.valueOf, so null prints as null.
		if (!(value instanceof List)) {
			return String.valueOf(value);
		}
		StringBuilder text = new StringBuilder();
		// Each item prints as a braced group of name=value pairs from its public fields, for
		// example { getnStatus=2 getVodSubject=a.mp4 ... } for a VodDownEntity.
		for (Object item : (List<?>) value) {
			text.append('{');
			for (Field field : item.getClass().getFields()) {
				text.append(' ').append(field.getName()).append('=').append(field.get(item));
			}
			text.append(" }");
		}
		return text.toString();
	}
}
