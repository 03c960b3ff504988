precision mediump float;
varying vec2 targetCoordinate;
varying vec2 sourceCoordinate;
varying vec2 blurCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
uniform sampler2D inputImageTexture3;
uniform float alpha;
// The other face's pixels moved onto this face, with the colour shifted by the difference of the
// two faces' blurred tones so skin colours match.
void main() {
    vec4 source = texture2D(inputImageTexture, sourceCoordinate);
    vec4 blurTarget = texture2D(inputImageTexture3, targetCoordinate);
    vec4 blurSource = texture2D(inputImageTexture3, blurCoordinate);
    vec3 colour = clamp(source.rgb + blurTarget.rgb - blurSource.rgb, 0.0, 1.0);
    gl_FragColor = vec4(mix(colour, texture2D(inputImageTexture2, targetCoordinate).rgb, alpha), 1.0);
}
