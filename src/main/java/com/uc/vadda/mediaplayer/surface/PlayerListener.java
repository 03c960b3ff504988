/*
 * Callbacks and lookups through which a player wrapper reports preparation, errors, buffering,
 * seeking, completion and first rendering to its owner. It also pulls int, float and string
 * options and the current state from the owner, and that state decides when the wrapper counts as
 * ready.
 */
package com.uc.vadda.mediaplayer.surface;

import com.uc.vadda.mediaplayer.output.Player;

import java.util.HashMap;

public interface PlayerListener {

  void onSurfaceReady();

  int getIntOption(int key, String option);

  void onSeekRequested(int msec, boolean wasPlaying, boolean userSeek);

  void onPrepared(Player mp);

  boolean onErrorOccurred(Player mp, int what, int extra);

  boolean uploadStatistics(HashMap<String, String> statistics);

  float getFloatOption(int key, String option);

  void onCompletion(Player mp);

  String getStringOption(int key, String option);

  void onSeekComplete(Player mp);

  void onBufferingUpdate(int percent);

  int getCurrState();

  void onBufferingStart();

  void onBufferingEnd();

  void onLongBuffering();

  void onRenderingStart();
}
