attribute vec4 position;
attribute vec2 inputTextureCoordinate;
attribute vec2 inputTextureCoordinate2;
varying vec2 frameCoordinate;
varying vec2 maskCoordinate;
void main() {
    gl_Position = position;
    frameCoordinate = inputTextureCoordinate;
    maskCoordinate = inputTextureCoordinate2;
}
