/*
 * Image-loader downloader built on BaseImageDownloader with the application context. Network loads
 * first notify the static loader report, if one is set, and then use the base download. URIs the
 * base class does not handle, such as android.resource, are opened through the context's
 * ContentResolver.
 */
package com.uc.vadda.util;

import android.content.Context;
import android.net.Uri;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.report.ILoaderReport;

import java.io.IOException;
import java.io.InputStream;

/**
 * The image loader's downloader for this app: network, file, content, asset and drawable URIs,
 * and android.resource URIs (the chat list's own icons), read with the application context.
 * Each network fetch is told to the loader report.
 */
public class ContextImageDownloader extends BaseImageDownloader {

    /**
     * Static and volatile, so one report is shared by every instance and a change made on one
     * thread is seen by the loader threads.
     */
    private static volatile ILoaderReport loaderReport;

    public ContextImageDownloader(Context context) {
        // The application context is held, so an Activity passed in is not kept alive by the
        // loader.
        super(context.getApplicationContext());
    }

    public static void setLoaderReport(ILoaderReport report) {
        loaderReport = report;
    }

    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        // Read once into a local so a concurrent setLoaderReport(null) cannot clear it between the
        // null check and the call.
        ILoaderReport report = loaderReport;
        if (report != null) {
            report.onCallDownload(imageUri);
        }
        return super.getStreamFromNetwork(imageUri, extra);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        // Uri.parse of an android.resource URI lets the ContentResolver open the resource stream.
        return context.getContentResolver().openInputStream(Uri.parse(imageUri));
    }
}
