// Stand-in for the app's native game library, which can't be had here: Robolectric routes MyCamera's
// native getPictureFile to this shadow, which logs the path and keeps the last one received.
package org.cocos2dx.stubs;

import android.util.Log;

import org.cocos2dx.camera.MyCamera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MyCamera.class)
public class ShadowMyCamera {

	public static String mPictureFile;

	@Implementation
	public static void getPictureFile(String fileName) {
		Log.i("ShadowMyCamera", "getPictureFile: " + fileName);
		mPictureFile = fileName;
	}
}
