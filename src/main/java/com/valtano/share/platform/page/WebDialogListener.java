package com.valtano.share.platform.page;

/**
 * Result of a platform web dialog: onComplete with a null exception carries the success values.
 */
public interface WebDialogListener extends WebPageCallback {
}
