/*
 * Builds the layout before MyCamera, so the layout already exists when MyCamera is made, and
 * passes resume, pause and destroy on to that one MyCamera instance.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.io.IOException;

import org.cocos2dx.camera.MyCamera;

/**
 * The app's start: a FrameLayout as content, into which MyCamera places its preview, and the app's
 * one MyCamera, which receives the activity's lifecycle.
 */
public class AppActivity extends Activity {

	private FrameLayout mFrameLayout;
	private MyCamera mMyCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFrameLayout = new FrameLayout(this);
		setContentView(mFrameLayout);
		// If the MyCamera constructor throws IOException, only the trace is printed and mMyCamera
		// stays null, so the later onResume, onPause and onDestroy calls would throw
		// NullPointerException.
		try {
			mMyCamera = new MyCamera(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public FrameLayout getFrameLayout() {
		return mFrameLayout;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMyCamera.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMyCamera.onPause();
	}

	@Override
	protected void onDestroy() {
		// MyCamera is torn down before the activity's own onDestroy, the reverse of resume and
		// pause, where super runs first.
		mMyCamera.onDestroy();
		super.onDestroy();
	}
}
