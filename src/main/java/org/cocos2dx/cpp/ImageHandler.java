/*
 * Holds no state of its own: getImageFromAssetsFile reads through MyCamera.mActivity, so that
 * field must be set before it is called, while putImageToImage only reads its two inputs and draws
 * onto a new copy.
 */
package org.cocos2dx.cpp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.IOException;
import java.io.InputStream;

import org.cocos2dx.camera.MyCamera;

public class ImageHandler {

	/**
	 * Decodes a file from the app's assets, read through the activity that MyCamera holds; null if
	 * it can't be read.
	 */
	public static Bitmap getImageFromAssetsFile(String fileName) {
		try {
			InputStream is = MyCamera.mActivity.getAssets().open(fileName);
			// Data that is not an image decodes to null, so null comes back both for a missing
			// file and for bad data.
			Bitmap image = BitmapFactory.decodeStream(is);
			is.close();
			return image;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns a mutable copy of image with overlay drawn at left, top.
	 */
	public static Bitmap putImageToImage(Bitmap image, Bitmap overlay, int left, int top) {
		// ARGB_8888 with mutable set to true gives a bitmap that a Canvas can draw on; for
		// example, a 64x64 overlay at left 536, top 736 on a 600x800 image fills its bottom-right
		// corner, and any part past the edges is clipped.
		Bitmap result = image.copy(Bitmap.Config.ARGB_8888, true);
		new Canvas(result).drawBitmap(overlay, left, top, null);
		return result;
	}
}
