/*
 * Plays a video inside a WebViewHost page by loading javascript: URLs such as loadVideo and
 * onSeekTo, and learns what the page does through JSBridge methods that the page's script calls
 * back. JSBridge turns state strings into PlayerState values and fires the listeners inherited
 * from BaseIFramePlayer. The ready flag gates seeking and starts the first load, and prepared
 * makes onPrepared fire once. YTWebViewClient sends page-load failures into JSBridge.onError and
 * lets YTResourceInterceptor answer requests.
 */
package com.uc.vadda.mediaplayer.iframe;

import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.uc.vadda.mediaplayer.webview.WebViewHost;
import com.uc.vadda.util.log.Logger;
import com.uc.webview.export.WebResourceResponse;

import java.lang.ref.WeakReference;

public class YTIFramePlayer extends WebViewIFramePlayer {

    private static final String TAG = YTIFramePlayer.class.getSimpleName();
    /**
     * Package-visible so LoadVideoRunnable can read it; a null or empty id turns each load request
     * into a no-op.
     */
    String videoId;
    private boolean available;
    private YTIFramePlayer.JSBridge jsBridge = new JSBridge();
    private boolean errorReported;
    /**
     * Last state mapped in onStateChange; any unrecognised string maps to NONE.
     */
    private PlayerState state;
    /**
     * Set by the first onReady; until then seekTo drops its calls instead of queuing them.
     */
    private boolean ready;
    /**
     * Turned on by the first onStateChange of any kind, so onPrepared is delivered at most once.
     */
    private boolean prepared;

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

    /**
     * The value reaches onSeekTo unchanged, in milliseconds, while currentSeconds reports progress
     * in seconds.
     */
    public void seekTo(int millis) {
        Logger.logObject(TAG, "seekTo position = " + millis);
        if (ready) {
            webView.loadUrl("javascript:onSeekTo(" + millis + ")");
        }
    }

    /**
     * Reaches the player only through a WeakReference and checks get() in each callback, because
     * the referent can be cleared at any time.
     */
    private class YTWebViewClient extends WebViewHost.ClientCallbacks {

        private WeakReference<YTIFramePlayer> mPlayerReference;

        public YTWebViewClient(YTIFramePlayer player) {
            mPlayerReference = new WeakReference<YTIFramePlayer>(player);
        }

        @Override
        public void onReceivedError(View webView, int errorCode, String description, String failingUrl) {
            Logger.logObject(TAG, "onReceivedError s: " + description);
            if (mPlayerReference != null && mPlayerReference.get() != null && mPlayerReference.get().jsBridge != null) {
                mPlayerReference.get().jsBridge.onError(description);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(View view, String url) {
            // Only this exact failure URL is reported as an error, yet the method returns true for
            // every URL.
            if (!TextUtils.isEmpty(url) && "ytplayer://onYouTubeIframeAPIFailedToLoad".equals(url)) {
                Logger.logObject(TAG, "shouldOverrideUrlLoading error s: " + url);
                if (mPlayerReference != null && mPlayerReference.get() != null && mPlayerReference.get().jsBridge != null) {
                    mPlayerReference.get().jsBridge.onError(url);
                }
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(View view, String url) {
            // A null from the interceptor falls back to the superclass's handling.
            WebResourceResponse webResourceResponse = YTResourceInterceptor.getInstance().interceptRequest(url);
            return webResourceResponse == null ? super.shouldInterceptRequest(view, url) : webResourceResponse;
        }

    }

    private class JSBridge {

        @JavascriptInterface
        @com.uc.webview.export.JavascriptInterface
        public void onReady(String empty) {
            // Only the first onReady with a live view posts the load to the view's thread. ready
            // is set even when the view was null, so in that case no load happens.
            if (!ready && webView != null && webView.getView() != null) {
                webView.getView().post(new Runnable() {
                    @Override
                    public void run() {
                        // The id is read again when the posted task runs, so an id changed after
                        // posting is the one loaded.
                        if (webView != null && !TextUtils.isEmpty(videoId)) {
                            webView.loadUrl("javascript:loadVideo('" + escapeJsString(videoId) + "',0)");
                        }
                    }
                });
            }
            ready = true;
            Logger.logObject(TAG, "onReady: " + empty);
        }

        @JavascriptInterface
        @com.uc.webview.export.JavascriptInterface
        public void onStateChange(final String state) {
            Logger.logObject(TAG, "onStateChange: " + state);
            if (stateListener != null) {
                // Fired for every state report before any other callback, with PLAYING and
                // BUFFERING matched case-sensitively, so "playing" gives false for both.
                stateListener.onStateChanged(YTIFramePlayer.this, "PLAYING".equals(state), "BUFFERING".equals(state));
            }
            if (!prepared) {
                Logger.logObject(TAG, "onStateChange: onPrepared");
                prepared = true;
                if (preparedListener != null) {
                    preparedListener.onPrepared(YTIFramePlayer.this);
                }
            }
            // Only UNSTARTED is compared ignoring case; the other names must match exactly or the
            // state becomes NONE.
            if ("UNSTARTED".equalsIgnoreCase(state)) {
                YTIFramePlayer.this.state = PlayerState.UNSTARTED;
            } else if ("PLAYING".equals(state)) {
                YTIFramePlayer.this.state = PlayerState.PLAYING;
                if (YTIFramePlayer.this.stateListener != null) {
                    YTIFramePlayer.this.stateListener.onPlaying(YTIFramePlayer.this);
                }
            } else if ("BUFFERING".equals(state)) {
                YTIFramePlayer.this.state = PlayerState.BUFFERING;
                // For example, duration 200 with currentPosition 200 posts seekTo(0), which
                // reaches the page only once ready is true.
                if (duration <= currentPosition) { // playback reached the end: reset progress to 0
                    webView.getView().post(new Runnable() {
                        @Override
                        public void run() {
                            seekTo(0);
                        }
                    });
                }
                if (bufferingListener != null) {
                    // The state string carries no percentage, so -1 is passed.
                    bufferingListener.onBuffering(YTIFramePlayer.this, -1);
                }
            } else if ("PAUSED".equals(state)) {
                YTIFramePlayer.this.state = PlayerState.PAUSED;
                if (YTIFramePlayer.this.stateListener != null) {
                    YTIFramePlayer.this.stateListener.onPaused(YTIFramePlayer.this);
                }
            } else if ("ENDED".equals(state)) {
                YTIFramePlayer.this.state = PlayerState.ENDED;
                // Fires on each ENDED report.
                if (completionListener != null) {
                    completionListener.onCompletion(YTIFramePlayer.this);
                }
            } else if ("CUED".equals(state)) {
                YTIFramePlayer.this.state = PlayerState.CUED;
            } else {
                YTIFramePlayer.this.state = PlayerState.NONE;
            }
        }

        @JavascriptInterface
        @com.uc.webview.export.JavascriptInterface
        public void onPlaybackQualityChange(String quality) {
            Logger.logObject(TAG, "onPlaybackQualityChange: " + quality);
            if (qualityListener != null) {
                qualityListener.onPlaybackQualityChanged(quality);
            }
        }

        @JavascriptInterface
        @com.uc.webview.export.JavascriptInterface
        public void onError(String error) {
            Logger.logWarning(TAG, "onError: " + error);
            // An error before onReady clears available; after it, available is left as it was.
            if (!ready) {
                available = false;
            }
            // While errorReported is false, listeners first see a not-playing, not-buffering
            // state, then onError with what 1002 and the message as extra.
            if (!errorReported) {
                if (stateListener != null) {
                    stateListener.onStateChanged(YTIFramePlayer.this, false, false);
                }
                Logger.logWarning(TAG, "onError2: " + error);
                if (errorListener != null) {
                    errorListener.onError(YTIFramePlayer.this, 1002, error);
                }
            }
        }

        @JavascriptInterface
        @com.uc.webview.export.JavascriptInterface
        public void currentSeconds(int currentSeconds) {
            // Stored in seconds and compared against duration when BUFFERING arrives.
            currentPosition = currentSeconds;
            if (progressListener != null) {
                progressListener.onProgress(YTIFramePlayer.this, currentSeconds);
            }
        }

        @JavascriptInterface
        @com.uc.webview.export.JavascriptInterface
        public void duration(int duration) {
            YTIFramePlayer.this.duration = duration;
            Logger.logObject(TAG, "duration: " + duration);
        }

        @JavascriptInterface
        @com.uc.webview.export.JavascriptInterface
        public void logs(String content) {
            Logger.logObject(TAG, "logs: " + content);
        }
    }
}
