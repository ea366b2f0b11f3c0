// Stand-in for the camera device's pictures: Robolectric's camera hands takePicture an empty JPEG, so
// this one makes a real frame at the current picture size, one colour with its top-left
// quarter marked in another, so that a turn can be seen. Like a device, it needs a running preview
// and stops it.
package org.cocos2dx.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {

	public static final int FRAME = Color.BLUE;
	public static final int CORNER = Color.RED;

	@RealObject
	private Camera mCamera;

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		if (!isPreviewing()) {
			throw new RuntimeException("takePicture failed");
		}
		stopPreview();
		Camera.Size size = getParameters().getPictureSize();
		Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		frame.eraseColor(FRAME);
		Paint corner = new Paint();
		corner.setColor(CORNER);
		new Canvas(frame).drawRect(0, 0, size.width / 4, size.height / 4, corner);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
		// The JPEG callback runs before takePicture returns, and shutter and raw are never called;
		// on a device all three arrive later, through the camera's event looper.
		jpeg.onPictureTaken(out.toByteArray(), mCamera);
	}
}
