/*
 * Extends the default program with a second sampler and an intensity uniform, and replaces the
 * fragment shader with one that maps each pixel's colour through the lookup table.
 */
package com.uc.falcon.graphics.shader;

/**
 * Colour lookup program: uTexture is the frame, uTexture1 a 512x512 lookup table of 8x8 tiles of
 * 64x64, uIntensity mixes the mapped colour over the original.
 */
public class DefaultProgram2 extends DefaultProgram {
	@Override
	protected void onLink(int programId) {
		// The parent registers its own uniforms first; the lookup table and intensity are added
		// after.
		super.onLink(programId);
		uniforms.register(programId, "uTexture1");
		uniforms.register(programId, "uIntensity");
	}

	@Override
	protected String fragmentSource() {
		StringBuilder f = new StringBuilder();
		f.append("precision highp float;\n");
		f.append("varying vec2 vTextureCo;\n");
		f.append("uniform sampler2D uTexture;\n");
		f.append("uniform sampler2D uTexture1;\n");
		f.append("uniform float uIntensity;\n\n");
		f.append("void main() {\n");
		f.append("    vec4 color = texture2D(uTexture, vTextureCo);\n");
		// Blue picks one of 64 tiles. Example: b = 0.5 gives 31.5, so tile 31 at (7, 3) and tile
		// 32 at (0, 4) are sampled and then mixed half and half.
		f.append("    float blue = color.b * 63.0;\n");
		f.append("    vec2 q1 = vec2(mod(floor(blue), 8.0), floor(floor(blue) / 8.0));\n");
		f.append("    vec2 q2 = vec2(mod(ceil(blue), 8.0), floor(ceil(blue) / 8.0));\n");
		// Red and green index within a tile: 0 maps to the centre of the tile's first texel and 1
		// to 0.125 - 0.5/512, the centre of its last, so samples never reach into a neighbouring
		// tile.
		f.append("    vec2 rg = 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * color.rg;\n");
		f.append("    vec4 c1 = texture2D(uTexture1, q1 * 0.125 + rg);\n");
		f.append("    vec4 c2 = texture2D(uTexture1, q2 * 0.125 + rg);\n");
		f.append("    vec4 mapped = mix(c1, c2, fract(blue));\n");
		// uIntensity 0 returns the frame and 1 returns the mapped colour; alpha always stays the
		// frame's own.
		f.append("    gl_FragColor = mix(color, vec4(mapped.rgb, color.a), uIntensity);\n");
		f.append("}");
		return f.toString();
	}
}
