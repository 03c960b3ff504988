/*
 * Every method returns at once, and onError discards its code. A host can subclass this and supply
 * only the callbacks it cares about.
 */
package com.garbeto.media.controller;

/**
 * An IRecordListener that ignores every report; override the ones needed.
 */
public class SimpleRecordListener implements IRecordListener {
    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onFirstAudio() {
    }

    @Override
    public void onFirstVideo() {
    }

    @Override
    public void onAudioFormat() {
    }

    @Override
    public void onVideoFormat() {
    }

    @Override
    public void onError(int code) {
    }
}
