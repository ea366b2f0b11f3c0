// Stand-in for the device's recorder: Robolectric's recorder takes any call in any state, so this
// one, like a device, fails prepare when its output file can't be written and stop when it isn't
// recording.
package org.cocos2dx.stubs;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowFileMediaRecorder extends ShadowMediaRecorder {

	@Implementation
	protected void prepare() {
		try {
			new FileOutputStream(getOutputPath()).close();
		} catch (IOException e) {
			// A catch of IOException won't catch this, unlike the device's prepare, which itself
			// throws IOException when the file can't be opened.
			throw new UncheckedIOException(e);
		}
		super.prepare();
	}

	@Implementation
	protected void stop() {
		if (getState() != STATE_RECORDING) {
			throw new IllegalStateException("stop called while not recording");
		}
		super.stop();
	}
}
