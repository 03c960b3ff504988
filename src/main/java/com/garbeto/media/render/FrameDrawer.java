package com.garbeto.media.render;

import com.garbeto.media.gl.GlFilter;
import com.garbeto.media.gl.TextureMatrix;

/**
 * Draws a texture with a {@link GlFilter}.
 * <p>
 * Encapsulates the transformation matrix lifecycle: when preview size, output
 * size, or rotation changes, the matrix is recalculated and optionally flipped
 * via {@link TextureMatrix}. The matrix is passed to the filter's {@link GlFilter#draw draw()}
 * on each frame.
 *
 * @see GlFilter The filter used for drawing
 * @see EglFrameDrawer Subclass that draws for a surface encoder
 * @see TextureMatrix Transform matrix utility
 */
public class FrameDrawer {
	protected GlFilter filter;
	private int previewWidth;
	private int previewHeight;
	private int outputWidth;
	private int outputHeight;
	private int rotation;
	/**
	 * Stays the identity until a size, rotation or flip change triggers a recompute.
	 */
	protected float matrix[] = TextureMatrix.identity();
	private boolean flipped;

	/**
	 * @param filter GL filter for rendering
	 */
	public FrameDrawer(GlFilter filter) {
		this.filter = filter;
	}

	/**
	 * Sets the camera preview dimensions.
	 * Triggers matrix recalculation if changed.
	 */
	public void setPreviewSize(int width, int height) {
		// Recomputes only on change. All sizes start at 0, so the first non-zero size always
		// updates the matrix.
		if (width != previewWidth || height != previewHeight) {
			previewHeight = height;
			previewWidth = width;
			updateMatrix();
		}
	}

	/**
	 * Sets the output surface dimensions.
	 * Triggers matrix recalculation if changed.
	 */
	public void setOutputSize(int width, int height) {
		if (width != outputWidth || height != outputHeight) {
			outputHeight = height;
			outputWidth = width;
			updateMatrix();
		}
	}

	/**
	 * Sets the rotation.
	 * Triggers matrix recalculation if changed.
	 */
	public void setRotation(int rotation) {
		// Rotation starts at 0, so a first call with 0 leaves the identity matrix in place.
		if (rotation != this.rotation) {
			this.rotation = rotation;
			updateMatrix();
		}
	}

	/** Recalculates the texture matrix and applies the flip if enabled. */
	private void updateMatrix() {
		TextureMatrix.update(matrix, rotation, previewWidth, previewHeight, outputWidth,
				outputHeight);
		// The flip is applied after each recompute, so every size or rotation change reapplies it.
		if (flipped) {
			TextureMatrix.setFlip(matrix, true, false);
		}
	}

	/** Enables or disables flipping of the matrix. */
	public void setFlipped(boolean flipped) {
		// Always recomputes, even when the value is unchanged.
		this.flipped = flipped;
		updateMatrix();
	}

	/**
	 * Draws a processed texture to the configured size.
	 *
	 * @param texture source 2D texture to draw
	 */
	public void draw(int texture) {
		// With a null filter, draw does nothing.
		if (filter != null) {
			filter.draw(outputWidth, outputHeight, texture, matrix);
		}
	}
}
