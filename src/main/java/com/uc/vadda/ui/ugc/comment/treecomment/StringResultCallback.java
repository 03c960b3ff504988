/*
 * Delivers a single string result or the exception that prevented it.
 */
package com.uc.vadda.ui.ugc.comment.treecomment;

public interface StringResultCallback {
    void onResult(String result);
    void onError(Exception e);
}
