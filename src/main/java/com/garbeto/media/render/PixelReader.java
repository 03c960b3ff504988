package com.garbeto.media.render;

import com.garbeto.media.gl.EffectRenderer;
import com.garbeto.media.gl.WatermarkRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads processed GL frames back through a {@link WatermarkRenderer} and
 * hands the pixel data to a {@link YuvEncoder}.
 * <p>
 * The byte order of each 32-bit pixel is reversed before submission.
 *
 * @see YuvEncoder The encoder that receives the frames
 * @see WatermarkRenderer GL drawing + pixel readback
 */
public class PixelReader {
	private final YuvEncoder encoder;
	private WatermarkRenderer reader;

	/**
	 * @param textureId texture id passed to the renderer
	 * @param encoder encoder to receive the frames
	 */
	public PixelReader(int textureId, YuvEncoder encoder) {
		this.encoder = encoder;
		// The id given here is not used per frame. GlRenderer passes -1 and supplies the texture
		// through draw.
		reader = new WatermarkRenderer(textureId);
		reader.setReadbackEnabled(true);
	}

	/** Draws the texture of the next frame. */
	public void draw(int textureId) {
		// This draws immediately, so it must be called before readFrame for each frame.
		reader.draw(textureId);
	}

	/** Sets the input frame dimensions. */
	public void setSize(int width, int height) {
		reader.setSize(width, height);
	}

	/** Sets the output (readback) dimensions. */
	public void setOutputSize(int width, int height) {
		reader.setOutputSize(width, height);
	}

	/** Toggles flipping of the output. */
	public void setFlipped(boolean flipped) {
		reader.setFlipped(flipped);
	}

	/** Sets an overlay renderer. */
	public void setOverlay(EffectRenderer overlay) {
		reader.setOverlay(overlay);
	}

	/** Releases the renderer. */
	public void release() {
		if (reader != null) {
			reader.release();
		}
	}

	/**
	 * Reads the current frame: triggers pixel readback via WatermarkRenderer,
	 * reverses the byte order of each pixel, and queues the frame to the encoder.
	 */
	public void readFrame() {
		// prepareRead is called only when start() returns true.
		if (encoder.start()) {
			reader.prepareRead();
		}
		reader.readPixels();
		if (reader.hasPixels()) {
			ByteBuffer glPixels = reader.getBuffer();
			// A new buffer is allocated for each frame, so the array handed to queueFrame is never
			// reused by this class.
			ByteBuffer frame = ByteBuffer.allocate(glPixels.capacity());
			// glPixels is read as little-endian ints and written into a big-endian buffer, which
			// reverses each 4-byte pixel: bytes 1,2,3,4 become 4,3,2,1. This also leaves glPixels
			// set to little-endian.
			frame.asIntBuffer().put(glPixels.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer());
			encoder.queueFrame(frame.array(), reader.getWidth(), reader.getHeight());
		}
	}
}
