/*
 * Adds a hook that sees the share parameters before sharing and can return a replacement of the
 * same ShareParams subtype.
 */
package com.valtano.share.open;

import com.valtano.share.bean.ShareParams;

/**
 * A share listener may replace the share parameters before the share starts; null keeps them.
 */
public interface OnShareActionListener<T extends ShareParams> extends OnActionListener {
    T onPreShareAction(String platformName, T params);
}
