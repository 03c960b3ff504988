/*
 * Receives one loaded page with its load type and next page, or a failure for a load type.
 */
package com.uc.vadda.ui.ugc;

public interface UgcLoadCallback {

    void onLoaded(UgcPageResult result, int loadType, int nextPage);

    void onError(int loadType);

}
