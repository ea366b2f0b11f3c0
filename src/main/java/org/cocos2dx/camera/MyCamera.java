/*
 * Drives the Android camera for a cocos2d-x activity: it shows a preview in a SurfaceView, takes
 * stamped JPEG photos, records 3GP video and switches between cameras. Static entry points only
 * post a tagged Message to CameraHandler, and that handler does the camera work on the looper of
 * the thread that built the MyCamera. All state is static: camera, surface view, holder, recorder
 * and camera id. A MyCamera must be constructed before any entry point is called, and openCamera
 * must come first, since most other messages do nothing until a surface view exists. Surface
 * callbacks open the camera and start the preview, and each photo's path is handed to native code
 * on the GL thread.
 */
package org.cocos2dx.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.ImageHandler;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * One instance serves as the SurfaceHolder callback and the recorder listener, while everything
 * else is static so that the static entry points reach the same camera.
 */
@SuppressLint("NewApi")
public class MyCamera implements SurfaceHolder.Callback,Camera.PreviewCallback,MediaRecorder.OnInfoListener,MediaRecorder.OnErrorListener {

	/**
	 * Message codes sent by the entry points and switched on in CameraHandler.handleMessage, so
	 * each value must be distinct.
	 */
	private static final int mTagOpenCamera = 0;
	private static final int mTagCloseCamera = 1;
	private static final int mTagTackPicture = 2;
	private static final int mTagSetSize = 3;
	private static final int mTagStartVideo = 4;
	private static final int mTagStopVideo = 5;
	private static final int mTagChangeCamera = 6;
	private static final int mTagAutoFocus = 7;
	
	private static final String TAG = "MyCamera";
	/**
	 * Camera id for Camera.open. changeCamera replaces it, and the picture callback rotates by 90
	 * for id 0 and by -90 for any other id.
	 */
	private static int cameraPosition = 0; 
	/**
	 * Set by a start-video message, and cleared again by stop-video, close, take-picture or a
	 * failed start.
	 */
	private static MediaRecorder mMediaRecorder;
	/**
	 * Recording folder, where every recording overwrites video.3gp.
	 */
	private static File mRecVideoPath;  
	
	public static AppActivity mActivity;
	public static MyCamera mMyCamera;

	private static SurfaceView mSurfaceView;
	private static SurfaceHolder mSurfaceHolder;
	private static Camera mCamera;

	/**
	 * Null until the constructor runs, so an entry point called before then fails with a
	 * NullPointerException.
	 */
	static CameraHandler mCameraHandler;

	public MyCamera(AppActivity activity) throws IOException {
		mMyCamera = this;
		// The no-argument Handler binds to the current thread's looper, so every camera message
		// runs on the thread that ran this constructor.
		mCameraHandler = new CameraHandler();
		mActivity = activity;

		mRecVideoPath = new File(Environment.getExternalStorageDirectory()  
		        .getAbsolutePath()+"/video/");  
		    if (!mRecVideoPath.exists()) {  
		       mRecVideoPath.mkdirs();  
		    }  
	}

	/**
	 * The preview restarts only when both a surface and a camera exist, so a camera released by
	 * onDestroy stays closed here.
	 */
	public void onResume() {

		if (mSurfaceView != null) {
			if(mCamera != null)
			{
				mCamera.startPreview();
			}
		}
	}

	public void onPause() {

		if(mCamera != null)
		{
			mCamera.stopPreview();
		}
	}

	/**
	 * Releases only the camera; the surface view and any recorder are left in place.
	 */
	public void onDestroy() {
		
		if(mCamera != null)
		{
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
	
	/**
	 * createBitmap with the matrix sizes the result to the rotated bounds, so a 640x480 capture
	 * turned by 90 comes back as 480x640; the true flag filters the resample.
	 */
	public static Bitmap rotateBitmap(int angle, Bitmap bitmap){
        //旋转图片 动作
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        System.out.println("angle2=" + angle);
        // 创建新的图片
        return Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
}
	
	public static String getPhotoDirectory(Context context) {

		return Environment.getExternalStorageDirectory().getPath() + "/DCIM/Car";
	}

	/**
	 * Opens the camera with the current id and binds it to the holder, but only if none is open;
	 * the preview itself starts in surfaceChanged.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		
		Log.i(MyCamera.TAG, "surfaceCreated...");
		if (mCamera == null){
			mCamera = Camera.open(cameraPosition);   
			try {
				mCamera.setPreviewDisplay(mSurfaceHolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Needs mCamera and mActivity set. It picks the supported picture size with the greatest
	 * height not over 1000.
	 */
	public static void setCameraParameters(){
	
		Camera.Parameters parameters = mCamera.getParameters();
		{
			Log.d(TAG, "surface: get sizes:");
			List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
			Camera.Size size = null;
			if (sizes.size() > 0) {
				for(int i = 0; i< sizes.size(); i++) {
					Camera.Size s = sizes.get(i);
					if (s.height > 1000) {
						continue;
					}
					// Because the test is <=, a later size of equal height wins. For sizes
					// 1920x1080, 1280x960 and 640x480, 1080 is skipped and 1280x960 is chosen; if
					// every height exceeds 1000, the picture size stays unchanged.
					if (size == null || size.height <= s.height) {
						size = s;
					}
				}
			}
			if (size != null) {
			  Log.d(TAG, " USE size: "+size.width+" "+size.height);
			  parameters.setPictureSize(size.width, size.height);
			}
            Log.d(TAG, "surface: setParameters:");
		}
		
	    Display display = ((WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    
        // Rotation 0 gives a display orientation of 90 and rotation 270 gives 180, while rotations
        // 90 and 180 leave whatever orientation the camera already has.
        if (display.getRotation() == Surface.ROTATION_0) {  
            mCamera.setDisplayOrientation(90);  
        }  
          
        switch (display.getRotation()) {
	        case Surface.ROTATION_270: {
	            mCamera.setDisplayOrientation(180);  
	            break;
	        }
	        
	        default:
	            break;
        }  
          
        mCamera.setParameters(parameters);
	}
	
	/**
	 * The preview is stopped first, so the display and parameters are applied to an idle camera
	 * before it restarts.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.i(MyCamera.TAG, "surfaceChanged...");
		if (mCamera == null)
			return;
		
		mCamera.stopPreview();
		try {
			mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setCameraParameters();
		mCamera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		
		Log.d(MyCamera.TAG, "onPreviewFrame");
	}

	/**
	 * Runs after takePicture. It rotates and stamps the image, writes it to a fixed file that each
	 * capture overwrites, and sends the path to native code.
	 */
	@SuppressLint("ShowToast")
	static Camera.PictureCallback mPictureCallback = new Camera.PictureCallback() {

		public void onPictureTaken(byte[] data, Camera camera) {
			// The capture stopped the preview; it runs again for the next picture.
			camera.startPreview();
			
			String fname = MyCamera.getPhotoDirectory(mActivity);

			File path = new File(fname);
			if (!path.exists()) {
				path.mkdirs();
			}
			fname = fname + "/" +  "CameraPicture.jpg";

			
			// If the stream cannot be opened it stays null: the bitmap is still built but not
			// written, the toast below fires, and the path is still sent on.
			FileOutputStream outStream = null;
            try {//得到输出流
            	outStream = new FileOutputStream(fname);
			} catch (FileNotFoundException e) {
	
				e.printStackTrace();
			}
            
			Bitmap bitmap =BitmapFactory.decodeByteArray(data, 0, data.length);
			
			
			 Bitmap rotatingImage;
			// Camera id 0 gets +90 degrees and any other id gets -90.
			if(cameraPosition == 0)
			{
				rotatingImage = rotateBitmap(90, bitmap);
			}
			else
			{
				rotatingImage = rotateBitmap(-90, bitmap);
			}
		
			Bitmap copyImage = ImageHandler.getImageFromAssetsFile("icon.png");
			
			// The position given to putImageToImage is 100 pixels in from the right and bottom
			// edges, so a 480x640 image gets (380, 540), and the result replaces the rotated
			// bitmap.
			rotatingImage = ImageHandler.putImageToImage(rotatingImage, copyImage, 
					rotatingImage.getWidth()-100, rotatingImage.getHeight()-100);
			if (outStream != null) {
				// This quality of 100 applies to the re-encoded file; the jpeg-quality of 85 set
				// on the camera only affects the raw capture bytes.
				rotatingImage.compress (Bitmap.CompressFormat.JPEG, 100, outStream);
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(!new File(fname).exists()) 
            	Toast.makeText(mActivity, "capture: file does not exist " + fname + " ", Toast.LENGTH_LONG).show(); 
           
			final String myFileName = fname;
            // queueEvent runs the native call on the GL thread instead of this handler's thread.
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
    			
    			public void run() {
    				
    		        getPictureFile(myFileName);
    		       
    		    }    
    		});
		}
	};

	/**
	 * The focus result is ignored.
	 */
	Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback(){
		public void onAutoFocus(boolean success, Camera camera) {
			
		}
	};
	
	public void onInfo(MediaRecorder mr, int what, int extra) {
		Log.e(TAG, "onInfo: what: " + what + "extra: " + extra);
	}
	
	public void onError(MediaRecorder mr, int what, int extra) {
		Log.e(TAG, "onError: what: " + what + "extra: " + extra);
	}
	static class CameraHandler extends Handler {
		
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case mTagOpenCamera:

				// This case only adds the view, and only once. The camera opens later in
				// surfaceCreated, once the surface exists.
				if (mSurfaceView == null) {
					mSurfaceView = new SurfaceView(mActivity);// 新建一个SurfaceView

					mSurfaceHolder = mSurfaceView.getHolder();// 获得SurfaceView的SurfaceHolder
					// Fixes the surface buffer at 320x480, whatever layout size SetRect later
					// gives the view.
					mSurfaceHolder.setFixedSize(320,480);
					mSurfaceHolder.addCallback(MyCamera.mMyCamera);// 添加surfaceHolder的回调
					mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);// 设置SurfaceView的类型
					mActivity.getFrameLayout().addView(mSurfaceView);
				}

				break;
			case mTagCloseCamera:

				if (mSurfaceView != null) {

					if(mCamera != null)
					{
						mCamera.stopPreview();
						mCamera.release();
						mCamera = null;
					}
					if(mMediaRecorder != null)
					{
						mMediaRecorder.stop();
						mMediaRecorder.release();
						mMediaRecorder = null;
					}

					// Nulling the view and holder lets a later open message build a fresh view.
					mSurfaceView.setActivated(false);
					mActivity.getFrameLayout().removeView(mSurfaceView);
					mSurfaceView.destroyDrawingCache();
					mSurfaceHolder = null;
					mSurfaceView = null;
				}

				break;

			case mTagTackPicture:

				if (mSurfaceView != null) {
					
					// Any recording is ended before the photo. The try keeps a failed stop from
					// skipping the capture.
					if(mMediaRecorder != null)
					{
						try{
							mMediaRecorder.stop();
							mMediaRecorder.release();
							mMediaRecorder = null;
						}catch (Exception e)
						{
							e.printStackTrace();
						}
					}

					// Reached when the camera was released, for example by onDestroy. It reopens
					// with a 5 fps preview and JPEG output, then starts the preview that
					// takePicture needs.
					if (mCamera == null) {
						
						mCamera = Camera.open(cameraPosition);
						Camera.Parameters parameters = mCamera.getParameters();
						parameters.setPreviewFrameRate(5);//每秒5帧  
						parameters.setPictureFormat(PixelFormat.JPEG);//设置照片的输出格式:jpg  
						parameters.set("jpeg-quality", 85);//照片质量  
					
						mCamera.setParameters(parameters);  
							
						try {
							mCamera.setPreviewDisplay(mSurfaceHolder);
						} catch (IOException e) {
							e.printStackTrace();
						}
						mCamera.startPreview();
					}
						
					if(mCamera != null)
					{
						mCamera.takePicture(null, null, mPictureCallback);
					}
				}
				break;
			case mTagSetSize:

				if (mSurfaceView != null) {
					// SetRect(10, 20, 300, 400) arrives as Rect(10, 20, 310, 420), which becomes
					// margins of 10 and 20 and a size of 300x400.
					Rect rect = (Rect)msg.obj;					

					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					
					layoutParams.leftMargin = rect.left;
					layoutParams.topMargin = rect.top;
					layoutParams.width = rect.width();
					layoutParams.height = rect.height();
					layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

					mSurfaceView.setLayoutParams(layoutParams);
				}

				break;

			case mTagStartVideo:
				
				// Needs an open camera and a holder, so openCamera must come first. reset returns
				// a reused recorder to its initial state.
				if (mMediaRecorder == null) {
					mMediaRecorder = new MediaRecorder();
				}
				
				mMediaRecorder.reset();
			    mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
			    // The camera is unlocked so the recorder can take it over, and the sources are set
			    // before the output format, which in turn comes before the encoders, frame rate
			    // and output file, as MediaRecorder requires.
			    mCamera.unlock();
			    mMediaRecorder.setCamera(mCamera);
			    mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA); //从照相机采集视频  
			    mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); //从麦克采集音频信息  
			    mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);  
			    mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);//视频编码  
			    mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);  
			    mMediaRecorder.setVideoFrameRate(15);  
			    mMediaRecorder.setOutputFile(mRecVideoPath.getPath() + "/video.3gp");
				mMediaRecorder.setOnInfoListener(mMyCamera);
				mMediaRecorder.setOnErrorListener(mMyCamera);
			    
			    try {  
			    	mMediaRecorder.prepare();
			    	mMediaRecorder.start();
			    } catch (Exception e)
			    {
			    	e.printStackTrace();
			    	// A recorder that didn't start is let go, and the camera taken back.
			    	mMediaRecorder.release();
			    	mMediaRecorder = null;
			    	mCamera.lock();
			    }
				break;
			case mTagStopVideo:
			{
				if(mMediaRecorder != null)
				{
					mMediaRecorder.stop();
					mMediaRecorder.release();
					mMediaRecorder = null;
				}
				break;
			}
			// Runs only while a camera is open. The new id replaces cameraPosition, so later opens
			// and the photo rotation follow it, and parameters are applied before the display is
			// rebound.
			case mTagChangeCamera:
				if(mCamera != null)
				{
					mCamera.stopPreview();
					mCamera.release();
					mCamera = null;

					cameraPosition = msg.arg1;
					mCamera = Camera.open(msg.arg1);

					setCameraParameters();
						
					try {
						mCamera.setPreviewDisplay(mSurfaceHolder);
					} catch (IOException e) {
						e.printStackTrace();
					}
					mCamera.startPreview();
				}
				break;
			// The callback is reached through the single instance, because this nested class is
			// static.
			case mTagAutoFocus:
				if(mCamera != null)
				{
					mCamera.autoFocus(mMyCamera.mAutoFocusCallback);
				}
				break;
			default:

				break;
			}
		}
	}


	/*
	 * 打开照相机
	 */
	public static void openCamera() {
		
		// Each entry point only posts a message and returns at once, so the camera work runs later
		// on the handler's thread, whichever thread called it.
		Message msg = new Message();
		msg.what = mTagOpenCamera;
		mCameraHandler.sendMessage(msg);
	}

	/*
	 * 关闭照相机
	 */
	public static void closeCamera() {
		
		Message msg = new Message();
		msg.what = mTagCloseCamera;
		mCameraHandler.sendMessage(msg);
	}

	/*
	 * 将照片文件路径传给原生层
	 */
	public native static void getPictureFile(String fileName);

	/*
	 * 拍照
	 */
	public static void tackPicture() {
		
		Message msg = new Message();
		msg.what = mTagTackPicture;
		mCameraHandler.sendMessage(msg);
	}

	/**
	 * position is a camera id for Camera.open, and the message is ignored if no camera is open.
	 */
	public static void changeCamera(int position) {
		
		Message msg = new Message();
		msg.what = mTagChangeCamera;
		msg.arg1 = position;
		mCameraHandler.sendMessage(msg);
	}
	

	public static void autoFocus() {
		
		Message msg = new Message();
		msg.what = mTagAutoFocus;
		mCameraHandler.sendMessage(msg);
	}
	/*
	 * 设置相机位置
	 */
	public static void SetRect(int x, int y, int w, int h) {
		
		Log.i("SetRect", x + ", " + y + ", " + w + ", " + h);
		Message msg = new Message();
		msg.what = mTagSetSize;
		// The width and height become right and bottom edges, x+w and y+h, which the handler turns
		// back into a size.
		msg.obj = new Rect(x, y, x + w, y + h);
		mCameraHandler.sendMessage(msg);
	}

	/*
	 * 启动视频录制
	 */
	public static void startRecordVideo() {

		Message msg = new Message();
		msg.what = mTagStartVideo;
		mCameraHandler.sendMessage(msg);
	}

	/*
	 * 停止视频录制
	 */
	public static void stopRecordVideo() {

		Message msg = new Message();
		msg.what = mTagStopVideo;
		mCameraHandler.sendMessage(msg);
	}

	
}
