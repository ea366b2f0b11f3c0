/*
 * Robolectric tests of MyCamera's static API, each on a fresh AppActivity held by an
 * ActivityController so that lifecycle steps can be driven. They reuse CameraExample's helpers to
 * drain the looper, fire surface callbacks and read MyCamera's static camera and recorder. They
 * depend on the ShadowJpegCamera, ShadowFileMediaRecorder and ShadowMyCamera stubs for real JPEG
 * frames, a recorder that fails like a device and the native path callback. MyCamera's state is
 * static and outlives each activity, so every test ends in close.
 */
package org.cocos2dx.camera;

import static org.junit.Assert.*;
import static org.cocos2dx.camera.CameraExample.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.File;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.stubs.ShadowJpegCamera;
import org.cocos2dx.stubs.ShadowMyCamera;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyCameraTest {

	private ActivityController<AppActivity> controller;
	private AppActivity activity;

	@Before
	public void start() {
		// setup runs create, start, resume and visible; the controller is kept so
		// lifecycleReachesTheCamera can pause, resume and destroy this same activity.
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void close() {
		// Each test ends back on camera 0 and closed, since the static state would otherwise reach
		// the next test.
		MyCamera.changeCamera(0);
		MyCamera.closeCamera();
		idle();
	}

	@Test
	public void openCameraPreviewsOnTheAddedView() {
		openPreview();
		ShadowCamera camera = shadowOf(camera());
		assertTrue(camera.isPreviewing());
		assertSame(view().getHolder(), camera.getPreviewDisplay());
		// With Robolectric's default sizes and the display unrotated, a picture size of 800x600
		// and a display orientation of 90 are expected.
		assertSize(800, 600, camera().getParameters().getPictureSize());
		assertEquals(90, camera.getDisplayOrientation());
	}

	@Test
	public void surfaceChangedPicksPictureSizeAndOrientation() {
		openPreview();
		// With the display at 270 and four sizes offered, 960x960 and orientation 180 are
		// expected; a second list holding neither 960x960 nor a 4:3 size is expected to leave the
		// size at 960x960.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		offerSizes("1920x1080,1280x960,960x960,1280x720");
		assertSize(960, 960, camera().getParameters().getPictureSize());
		assertEquals(180, shadowOf(camera()).getDisplayOrientation());
		offerSizes("1920x1080,1080x1920");
		assertSize(960, 960, camera().getParameters().getPictureSize());
	}

	@Test
	public void setRectPlacesTheView() {
		openPreview();
		MyCamera.SetRect(10, 20, 300, 400);
		idle();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view().getLayoutParams();
		assertArrayEquals(new int[] {10, 20, 300, 400},
				new int[] {params.leftMargin, params.topMargin, params.width, params.height});
	}

	@Test
	public void changeCameraSwitchesOnlyAnOpenCamera() {
		MyCamera.openCamera();
		idle();
		// The switch comes before any surface exists: camera() is still null, and the later
		// callbacks are expected to open camera 0, so a switch with nothing open is dropped.
		MyCamera.changeCamera(1);
		idle();
		assertNull(camera());
		fireSurfaceCallbacks();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		Camera first = camera();
		MyCamera.changeCamera(1);
		idle();
		// A switch on an open camera must release the old one and preview on camera 1 with no new
		// surface callbacks.
		assertTrue(shadowOf(first).isReleased());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void autoFocusAsksTheOpenCamera() {
		openPreview();
		MyCamera.autoFocus();
		idle();
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
	}

	@Test
	public void closeCameraReleasesAndRemovesTheView() {
		openPreview();
		Camera camera = camera();
		MyCamera.closeCamera();
		idle();
		assertTrue(shadowOf(camera).isReleased());
		// The view is removed on close, so the next openPreview fires callbacks on a new view.
		assertEquals(0, activity.getFrameLayout().getChildCount());
		openPreview();
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void lifecycleReachesTheCamera() {
		openPreview();
		Camera camera = camera();
		// pause must stop the preview and resume restart it on the same Camera object; destroy
		// must release it.
		controller.pause();
		assertFalse(shadowOf(camera).isPreviewing());
		controller.resume();
		assertTrue(shadowOf(camera).isPreviewing());
		controller.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void pictureIsTurnedStampedSavedAndHandedOn() {
		openPreview();
		Bitmap picture = takePicture();
		// 600x800 from an 800x600 frame shows the saved picture turned a quarter turn.
		assertArrayEquals(new int[] {600, 800}, new int[] {picture.getWidth(), picture.getHeight()});
		// The frame's top-left mark is expected near the top-right (590, 10) on camera 0, with a
		// green pixel at 536, 736.
		assertColor(ShadowJpegCamera.CORNER, picture, 600 - 10, 10);
		assertColor(Color.GREEN, picture, 600 - 64, 800 - 64);
		// A second shot must also work, though ShadowJpegCamera stops the preview on every shot
		// and throws when none is running.
		assertNotNull(takePicture());
		MyCamera.changeCamera(1);
		idle();
		// On camera 1 the mark is expected at the bottom-left (10, 790), a turn the other way.
		assertColor(ShadowJpegCamera.CORNER, takePicture(), 10, 800 - 10);
	}

	@Test
	public void pictureWithNoCameraOpensOne() {
		// No surface callbacks are fired, so there is no previewing camera; the shot is expected
		// to open one, turn the picture and leave it previewing.
		MyCamera.openCamera();
		idle();
		Bitmap picture = takePicture();
		assertEquals(camera().getParameters().getPictureSize().height, picture.getWidth());
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void pictureThatCannotBeWrittenShowsAToast() throws Exception {
		openPreview();
		// A plain file named Car blocks that folder, so nothing is saved and takePicture returns
		// null; its check still expects the path to reach the native layer.
		File blocker = new File(Environment.getExternalStorageDirectory(), "DCIM/Car");
		blocker.getParentFile().mkdirs();
		blocker.createNewFile();
		assertNull(takePicture());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("capture: file does not exist"));
		// Removing the blocker lets later pictures be written.
		blocker.delete();
	}

	@Test
	public void recordingGoesIntoTheVideoFolderUntilStopped() throws Exception {
		openPreview();
		MyCamera.startRecordVideo();
		idle();
		ShadowMediaRecorder recorder = shadowOf(recorder());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertSame(camera(), recorder.getCamera());
		assertEquals(Environment.getExternalStorageDirectory() + "/video/video.3gp", recorder.getOutputPath());
		MyCamera.stopRecordVideo();
		idle();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertNull(recorder());
		// A recording that can't be written leaves no recorder for stop or close to trip on.
		File file = new File(recorder.getOutputPath());
		// Putting a plain file named video where the folder was makes the output unwritable, so
		// ShadowFileMediaRecorder's prepare throws.
		file.delete();
		file.getParentFile().delete();
		file.getParentFile().createNewFile();
		MyCamera.startRecordVideo();
		idle();
		assertNull(recorder());
		// stop, start and close then run with no recorder and must not throw.
		MyCamera.stopRecordVideo();
		MyCamera.startRecordVideo();
		MyCamera.closeCamera();
		idle();
		file.getParentFile().delete();
	}

	@Test
	public void pictureOrCloseEndsARecording() {
		openPreview();
		MyCamera.startRecordVideo();
		idle();
		ShadowMediaRecorder recorder = shadowOf(recorder());
		// Taking a picture while recording must release the recorder.
		assertNotNull(takePicture());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		MyCamera.startRecordVideo();
		idle();
		recorder = shadowOf(recorder());
		Camera camera = camera();
		// Closing while recording must release both the recorder and the camera.
		MyCamera.closeCamera();
		idle();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertTrue(shadowOf(camera).isReleased());
	}

	private void openPreview() {
		MyCamera.openCamera();
		idle();
		fireSurfaceCallbacks();
	}

	private void fireSurfaceCallbacks() {
		CameraExample.fireSurfaceCallbacks(view());
	}

	private void offerSizes(String sizes) {
		// Replaces the parameters' picture-size-values entry, then fires the callbacks again so
		// that surfaceChanged sees the new list.
		camera().getParameters().set("picture-size-values", sizes);
		fireSurfaceCallbacks();
	}

	private SurfaceView view() {
		return (SurfaceView) activity.getFrameLayout().getChildAt(0);
	}

	/** Takes a picture and returns the saved file, checking that the native layer got its path. */
	private static Bitmap takePicture() {
		String path = Environment.getExternalStorageDirectory() + "/DCIM/Car/CameraPicture.jpg";
		// Deleting the old file and clearing the stored path first means both the path check and
		// the decode reflect only this shot.
		new File(path).delete();
		ShadowMyCamera.mPictureFile = null;
		MyCamera.tackPicture();
		idle();
		assertEquals(path, ShadowMyCamera.mPictureFile);
		return BitmapFactory.decodeFile(path);
	}

	private static void assertSize(int width, int height, Camera.Size size) {
		assertArrayEquals(new int[] {width, height}, new int[] {size.width, size.height});
	}

	/** JPEG shifts colours a little. */
	private static void assertColor(int expected, Bitmap picture, int x, int y) {
		int actual = picture.getPixel(x, y);
		// Compares blue, green and red, one byte each, to within 48; alpha is not checked. For
		// example, red 0xFFFF0000 against 0xFFF80A05 passes, since 255 - 248 = 7.
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 48);
		}
	}
}
