package com.solvito.tiku.picture;

import android.widget.ImageView;

/**
 * The PhotoView library's attacher under this package's name. The listener interfaces are declared
 * here so that they can be imported through this class; the inherited setters take them.
 */
public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {

	public interface OnMatrixChangedListener extends
			uk.co.senab.photoview.PhotoViewAttacher.OnMatrixChangedListener {
	}

	public interface OnPhotoTapListener extends
			uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener {
	}

	public interface OnViewTapListener extends
			uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener {
	}

	public PhotoViewAttacher(ImageView imageView) {
		super(imageView);
	}
}
