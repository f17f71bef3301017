/*
 * Callback through which a camera implementation delivers each captured photo bitmap.
 */
package com.pelronor.hybird.module.mdCameraAF.camera;

import android.graphics.Bitmap;

public interface ICameraPhotoListener {
	void onResultCameraBitmap(Bitmap bitmap);
}
