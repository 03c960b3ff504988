/*
 * Wraps the native soundtouch library, which is loaded when the class is initialized, to change
 * the tempo, pitch and rate of PCM byte arrays. An instance keeps its parameters and a handle and
 * passes them to static native methods. The constructor only stores values, and initialize() sends
 * them to the native setup. Samples go in through feed or feedLimited, and processed samples come
 * out through receive. The native methods are static synchronized, so calls from every instance
 * share one class lock.
 */
package com.garbeto.media.shortvideo.audio;

public class SoundTouch {

    static {
        System.loadLibrary("soundtouch");
    }

    private int handle;
    private int sampleRate;
    private int channels;
    private int sampleFormat;
    private float tempo;
    private float pitchSemitones;
    private float playbackRate;

    public SoundTouch(int handle, int numChannels, int sampleRate, int sampleFormat,
                      float tempo, float pitchSemitones) {
        channels = numChannels;
        this.sampleRate = sampleRate;
        this.sampleFormat = sampleFormat;
        this.tempo = tempo;
        this.pitchSemitones = pitchSemitones;
        // The handle is passed unchanged to every native call.
        this.handle = handle;
        playbackRate = 1;
    }

    public void initialize() {
        setup(handle, channels, sampleRate, sampleFormat, tempo, pitchSemitones);
    }

    public void changePitch(float pitchSemitones) {
        this.pitchSemitones = pitchSemitones;
        setPitchSemi(handle, pitchSemitones);
    }

    public void changeTempo(float tempo) {
        this.tempo = tempo;
        setTempo(handle, tempo);
    }

    public void changeRate(float newRate) {
        // Store new rate parameter value
        playbackRate = newRate;

        setRate(handle, newRate);
    }

    public void clear() {
        clearBytes(handle);
    }

    public void feed(byte[] data) {
        putBytes(handle, data, data.length);
    }

    public void feedLimited(byte[] data, int maxLen) {
        // Feeds at most the array length: maxLen 5000 on a 4096-byte array feeds 4096 bytes.
        int len = maxLen > data.length ? data.length : maxLen;

        putBytes(handle, data, len);
    }

    public int receive(byte[] data) {
        // Asks for at most data.length bytes and returns the count the native side reports.
        return getBytes(handle, data, data.length);
    }

    public void flush() {
        // Passes 2048 as the maximum length to the native finish call.
        finish(handle, 2048);
    }

    private static final synchronized native void setup(int handle, int nChannels, int nSampleRate, int nSampleFormat, float tempo, float pitch);

    private static final synchronized native void setTempo(int handle, float tempo);

    private static final synchronized native void setPitchSemi(int handle, float pitchSemitone);

    private static final synchronized native void setRate(int handle, float rate);

    private static final synchronized native void finish(int handle, int maxlen);

    private static final synchronized native void clearBytes(int handle);

    private static final synchronized native void putBytes(int handle, byte[] data, int len);

    private static final synchronized native int getBytes(int handle, byte[] data, int maxlen);
}
