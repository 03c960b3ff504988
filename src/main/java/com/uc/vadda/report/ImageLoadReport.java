/*
 * Plugs into the image loader's report interface; download calls receive the URL and do nothing
 * with it.
 */
package com.uc.vadda.report;

import com.nostra13.universalimageloader.report.ILoaderReport;

/**
 * image-loader 上报
 */
public class ImageLoadReport implements ILoaderReport {

    @Override
    public void onCallDownload(String url) {
    }
}
