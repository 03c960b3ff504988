package com.uc.vadda.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * The image loader's downloader for this app: network, file, content, asset and drawable URIs,
 * read with the application context.
 */
public class ContextImageDownloader extends BaseImageDownloader {

    public ContextImageDownloader(Context context) {
        super(context.getApplicationContext());
    }
}
