precision mediump float;
uniform sampler2D sTexture;
uniform float distanceNormalizationFactor;
varying vec2 blurCoordinates[9];
// Bilateral blur along one axis: neighbours that differ much from the centre weigh less, so edges
// stay sharp.
void main() {
    vec4 centre = texture2D(sTexture, blurCoordinates[4]);
    vec3 sum = vec3(0.0);
    float total = 0.0;
    for (int i = 0; i < 9; i++) {
        vec4 s = texture2D(sTexture, blurCoordinates[i]);
        float w = (1.0 - abs(float(i - 4)) / 5.0)
                * (1.0 - min(distance(centre.rgb, s.rgb) * distanceNormalizationFactor, 1.0));
        sum += s.rgb * w;
        total += w;
    }
    gl_FragColor = vec4(sum / total, centre.a);
}
