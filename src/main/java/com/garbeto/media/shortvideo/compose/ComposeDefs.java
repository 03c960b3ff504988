/*
 * Shared types for composing. AudioComposer moves from INIT through PREPARED to RUNNING, and ends
 * in ERROR, INTERRUPT or FINISHED, reporting through ComposeListener.
 */
package com.garbeto.media.shortvideo.compose;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

@TargetApi(18)
public class ComposeDefs {
	public interface ComposeListener {
		void onEncoded(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo);
		void onProgress(float progress);
		void onFinished(boolean isInterrupted);
		void onFormatChanged(MediaFormat format);
	}

	public enum ComposeState {
		INIT,
		PREPARED,
		RUNNING,
		ERROR,
		INTERRUPT,
		FINISHED
	}
}
