attribute vec4 position;
attribute vec2 inputTextureCoordinate;
attribute vec2 inputTextureCoordinate2;
attribute vec2 inputTextureCoordinate3;
varying vec2 targetCoordinate;
varying vec2 sourceCoordinate;
varying vec2 blurCoordinate;
void main() {
    gl_Position = position;
    targetCoordinate = inputTextureCoordinate;
    sourceCoordinate = inputTextureCoordinate2;
    blurCoordinate = inputTextureCoordinate3;
}
