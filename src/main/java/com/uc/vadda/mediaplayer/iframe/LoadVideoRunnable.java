/*
 * When run, asks the player's WebViewHost to call the page's loadVideo with the player's escaped
 * videoId and a start of 0. It does nothing while the id is null or empty.
 */
package com.uc.vadda.mediaplayer.iframe;

import android.text.TextUtils;

    class LoadVideoRunnable implements Runnable {
        final YTIFramePlayer player;

        LoadVideoRunnable(YTIFramePlayer ytIFramePlayer) {
            this.player = ytIFramePlayer;
        }

        public void run() {
            if (!TextUtils.isEmpty(player.videoId)) {
                player.webView.loadUrl("javascript:loadVideo('" + escapeJsString(player.videoId) + "',0)");
            }
        }

        private static String escapeJsString(String value) {
            StringBuilder sb = new StringBuilder(value.length());
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if ((c < 128 && Character.isLetterOrDigit(c)) || c == '-' || c == '_') {
                    sb.append(c);
                } else {
                    sb.append(String.format("\\u%04x", (int) c));
                }
            }
            return sb.toString();
        }
    }
