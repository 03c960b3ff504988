precision mediump float;
varying vec2 textureCoordinate;
uniform sampler2D sTexture;
uniform sampler2D sTexture1;
uniform sampler2D sTexture2;
uniform int enableLookup;
// Brightens through the beauty table (512x512, 8x8 tiles of 64x64) at half strength.
void main() {
    vec4 c = texture2D(sTexture, textureCoordinate);
    if (enableLookup == 0) {
        gl_FragColor = c;
        return;
    }
    float b = c.b * 63.0;
    vec2 q1 = vec2(mod(floor(b), 8.0), floor(floor(b) / 8.0));
    vec2 q2 = vec2(mod(ceil(b), 8.0), floor(ceil(b) / 8.0));
    vec2 rg = 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * c.rg;
    vec4 m = mix(texture2D(sTexture2, q1 * 0.125 + rg), texture2D(sTexture2, q2 * 0.125 + rg), fract(b));
    gl_FragColor = vec4(mix(c.rgb, m.rgb, 0.5), 1.0);
}
