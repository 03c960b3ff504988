precision mediump float;
varying vec2 frameCoordinate;
varying vec2 maskCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
uniform float alpha;
// The mask image laid over the face by its own alpha.
void main() {
    vec4 face = texture2D(inputImageTexture, frameCoordinate);
    vec4 mask = texture2D(inputImageTexture2, maskCoordinate);
    gl_FragColor = vec4(mix(face.rgb, mask.rgb, mask.a * (1.0 - alpha)), 1.0);
}
