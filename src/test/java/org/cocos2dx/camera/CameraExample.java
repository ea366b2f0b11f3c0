/*
 * Walks one session through MyCamera's static calls in order: open, surface callbacks, SetRect,
 * changeCamera, autoFocus, tackPicture, start and stop recording, close. After each call print
 * drains the main looper, then reports the layout's first child and the camera that MyCamera's
 * static field holds. Its static helpers idle, fireSurfaceCallbacks, camera and recorder are
 * shared with MyCameraTest.
 */
package org.cocos2dx.camera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.stubs.ShadowMyCamera;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start: launches AppActivity under Robolectric, makes the native layer's calls and prints
 * what the app holds after each. Run: mvn -q test -Dtest=CameraExample
 */
@RunWith(RobolectricTestRunner.class)
public class CameraExample {

	private AppActivity activity;

	@Test
	public void run() {
		// setupActivity runs create, start and resume, so MyCamera has already had onResume before
		// openCamera.
		activity = Robolectric.setupActivity(AppActivity.class);
		MyCamera.openCamera();
		print("openCamera");
		// print has just drained the main looper, so whatever openCamera posted there has run
		// before the first child is cast; with no child, fireSurfaceCallbacks gets null and
		// throws.
		fireSurfaceCallbacks((SurfaceView) activity.getFrameLayout().getChildAt(0));
		print("surfaceCreated, surfaceChanged");
		MyCamera.SetRect(40, 60, 240, 320);
		print("SetRect(40, 60, 240, 320)");
		MyCamera.changeCamera(1);
		print("changeCamera(1)");
		MyCamera.autoFocus();
		print("autoFocus");
		// print has already drained the looper, so a focus request posted to the main thread
		// counts here.
		System.out.println("  focus requested: " + shadowOf(camera()).hasRequestedAutoFocus());
		MyCamera.tackPicture();
		print("tackPicture");
		BitmapFactory.Options picture = new BitmapFactory.Options();
		// inJustDecodeBounds fills only outWidth and outHeight from the JPEG header, with no
		// bitmap built.
		picture.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(ShadowMyCamera.mPictureFile, picture);
		System.out.println("  native layer got " + ShadowMyCamera.mPictureFile + ", "
				+ picture.outWidth + "x" + picture.outHeight);
		MyCamera.startRecordVideo();
		print("startRecordVideo");
		// The shadow is taken once, while MyCamera's field still holds the recorder, so the same
		// object can be reported after stopRecordVideo even if the field is cleared.
		ShadowMediaRecorder recorder = shadowOf(recorder());
		printRecorder(recorder);
		MyCamera.stopRecordVideo();
		print("stopRecordVideo");
		printRecorder(recorder);
		MyCamera.closeCamera();
		print("closeCamera");
	}

	private void print(String call) {
		// Draining first makes each report show the work posted by the call just made.
		idle();
		System.out.println(call);
		FrameLayout layout = activity.getFrameLayout();
		if (layout.getChildCount() == 0) {
			System.out.println("  no view");
		} else {
			// The cast assumes the child carries FrameLayout.LayoutParams; any other kind throws
			// ClassCastException.
			FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) layout.getChildAt(0).getLayoutParams();
			System.out.println("  view at " + p.leftMargin + "," + p.topMargin + " size " + p.width + "x" + p.height);
		}
		Camera camera = camera();
		if (camera == null) {
			System.out.println("  no camera");
		} else {
			Camera.Size size = camera.getParameters().getPictureSize();
			// getLastOpenedCameraId is Robolectric's record of the id last passed to Camera.open,
			// not a value read from this camera.
			System.out.println("  camera " + ShadowCamera.getLastOpenedCameraId() + ", previewing "
					+ shadowOf(camera).isPreviewing() + ", picture size " + size.width + "x" + size.height);
		}
	}

	private static void printRecorder(ShadowMediaRecorder recorder) {
		System.out.println("  recorder into " + recorder.getOutputPath() + ", recording "
				+ (recorder.getState() == ShadowMediaRecorder.STATE_RECORDING) + ", released "
				+ (recorder.getState() == ShadowMediaRecorder.STATE_RELEASED));
	}

	static void idle() {
		// Runs the tasks queued on the main looper that are due now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What Android does once the view is laid out; Robolectric fires none. */
	static void fireSurfaceCallbacks(SurfaceView view) {
		SurfaceHolder holder = view.getHolder();
		// Each callback on the fake holder gets surfaceCreated and then surfaceChanged at 320x480
		// RGBA_8888; calling this twice calls every callback twice, which MyCameraTest uses to
		// offer new picture sizes.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 480);
		}
	}

	static Camera camera() {
		// The private static fields are read by name, so renaming mCamera or mMediaRecorder breaks
		// these helpers only at run time.
		return ReflectionHelpers.getStaticField(MyCamera.class, "mCamera");
	}

	static MediaRecorder recorder() {
		return ReflectionHelpers.getStaticField(MyCamera.class, "mMediaRecorder");
	}
}
