package com.pelronor.hybird.module.mdCameraAF;

import android.graphics.Bitmap;

/**
 * Bitmap helpers for the photo sent back to the page.
 */
public class MDImageUtil {

	/**
	 * 将图片缩放到指定宽高
	 */
	public static Bitmap scale(Bitmap bitmap, int width, int height, boolean filter) {
		// With filter true the scaling is smoothed; false is faster but blockier.
		return Bitmap.createScaledBitmap(bitmap, width, height, filter);
	}
}
