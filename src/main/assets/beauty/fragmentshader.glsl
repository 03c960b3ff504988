precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D sTexture;
uniform int enableLookup;
void main() {
    vec4 c = texture2D(sTexture, textureCoordinate);
    gl_FragColor = enableLookup == 1 ? c : vec4(c.rgb, 1.0);
}
