/*
 * Shows one picture full screen from a "previewURL" extra, loaded through the app's shared image
 * loader into an ImageView. Only once the load succeeds is a PhotoViewAttacher wrapped around the
 * view and given three listeners. Matrix changes print the displayed rectangle into a text view, a
 * tap on the photo cancels any toast still showing, and a tap on the view closes the screen. The
 * attacher is created in a loader callback, so it can still be null when the activity is
 * destroyed.
 */
package com.solvito.tiku.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.daxue.R;
import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.picture.PhotoViewAttacher.OnMatrixChangedListener;
import com.solvito.tiku.picture.PhotoViewAttacher.OnPhotoTapListener;
import com.solvito.tiku.picture.PhotoViewAttacher.OnViewTapListener;
import com.solvito.tiku.util.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class PreviewPictureActivity extends Activity {

	static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";
	private PhotoViewAttacher mAttacher;
	private Toast mCurrentToast;
	private TextView mCurrMatrixTv;
	private ImageView mImageView;
	private TextView mBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView below, or Android rejects
		// the request.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏Title
		getWindow().setFormat(PixelFormat.TRANSPARENT);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preview_picture);
		findViewById();
		initData();
	}

	/**
	 * Takes no arguments, so it sits beside the framework's findViewById(int) rather than
	 * overriding it; it must run after setContentView, or both lookups come back null.
	 */
	private void findViewById() {
		mImageView = findViewById(R.id.iv_photo);
		mCurrMatrixTv = findViewById(R.id.tv_current_matrix);
	}

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		String previewURL = bundle.getString("previewURL");
		ExamApplication.imageLoader.displayImage(previewURL, mImageView,
				Utils.options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// Zoom and tap handling exist only after a successful load; a failed or
						// cancelled load leaves a plain ImageView with mAttacher still null.
						mAttacher = new PhotoViewAttacher(mImageView);

						mAttacher
								.setOnPhotoTapListener(new PhotoTapListener());
						mAttacher.setOnViewTapListener(new ViewTapListener());
						mAttacher
								.setOnMatrixChangeListener(new MatrixChangeListener());
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Need to call clean-up
		if (null != mAttacher) {
			mAttacher.cleanup();
		}
	}

	private class MatrixChangeListener implements OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {
			// RectF.toString gives the four edges of the image as currently displayed, refreshed
			// on every zoom or pan.
			mCurrMatrixTv.setText(rect.toString());
		}
	}

	private class PhotoTapListener implements OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {

			if (mCurrentToast != null) {
				mCurrentToast.cancel();

			}

		}
	}

	private class ViewTapListener implements OnViewTapListener {

		@Override
		public void onViewTap(View view, float x, float y) {
			// The screen is finished first, and the override then replaces the default exit
			// animation for this close.
			finish();
			overridePendingTransition(R.anim.animation,
					R.anim.animation_right_out);
		}
	}
}
