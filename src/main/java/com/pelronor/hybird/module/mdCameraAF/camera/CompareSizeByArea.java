package com.pelronor.hybird.module.mdCameraAF.camera;

import android.annotation.TargetApi;
import android.util.Size;

import java.util.Comparator;

/**
 * Orders camera output sizes by their area (width x height).
 */
@TargetApi(21)
public class CompareSizeByArea implements Comparator<Size> {

	@Override
	public int compare(Size lhs, Size rhs) {
		// Areas are multiplied as long so large sizes cannot overflow int. For example, 1600 x
		// 1200 gives 1,920,000.
		return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
	}
}
