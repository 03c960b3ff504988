precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D sTexture;
uniform sampler2D sTexture1;
// Skin smoothing: where the blurred frame is close to the original (flat skin), take more blur;
// edges, where they differ, keep the original.
void main() {
    vec4 original = texture2D(sTexture, textureCoordinate);
    vec4 blurred = texture2D(sTexture1, textureCoordinate);
    float keep = smoothstep(0.02, 0.15, distance(original.rgb, blurred.rgb));
    gl_FragColor = vec4(mix(blurred.rgb, original.rgb, keep * 0.6 + 0.4), 1.0);
}
