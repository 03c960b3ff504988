/*
 * Callbacks a recorder's host implements to follow start, stop, pause and resume, the first audio
 * and video data, format readiness, and errors by code.
 */
package com.garbeto.media.controller;

/**
 * Recording state as the stream controller reports it, on the main thread.
 */
public interface IRecordListener {
    void onStart();

    void onStop();

    void onPause();

    void onResume();

    void onFirstAudio();

    void onFirstVideo();

    void onAudioFormat();

    void onVideoFormat();

    void onError(int code);
}
