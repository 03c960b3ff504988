/*
 * Asynchronous list result: either the loaded items or the exception that stopped loading.
 */
package com.uc.vadda.ui.ugc.comment;

import java.util.List;

public interface ListCallback<T> {
    void onSuccess(List<T> list);
    void onError(Exception e);
}
