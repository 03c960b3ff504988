package com.uc.vadda.ui.ugc.videodetail.interaction;

/**
 * Gesture and playback events; isLoading is the only member that returns a value.
 */
public interface InteractionEventListener {

    void onVisibilityChanged(boolean visibility);

    void onTouchMove(float yMove, float rawY);

    void bindData(InteractionData interactionData);

    void onPageSelected(int position);

    void onBack();

    void onProgress(int progress);

    void onStart();

    void onResume();

    void onPause();

    void onComplete();

    void onError();

    boolean isLoading();

}
