// Stand-in for the game engine's GL view, which no registry serves: with no GL thread here, queued
// events run at once on the caller's thread.
package org.cocos2dx.lib;

public class Cocos2dxGLSurfaceView {

	private static final Cocos2dxGLSurfaceView mInstance = new Cocos2dxGLSurfaceView();

	public static Cocos2dxGLSurfaceView getInstance() {
		return mInstance;
	}

	public void queueEvent(Runnable event) {
		event.run();
	}
}
