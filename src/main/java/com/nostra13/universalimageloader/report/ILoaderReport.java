/*
 * Declares a hook that is told the URL of each download call.
 */
package com.nostra13.universalimageloader.report;

public interface ILoaderReport {

    void onCallDownload(String url);
}
