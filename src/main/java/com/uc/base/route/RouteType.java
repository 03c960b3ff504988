/*
 * Route kinds that Router accepts, each paired with the string callers pass as the route type.
 */
package com.uc.base.route;

public enum  RouteType {
    webview("webview"),
    hashtagCreate("hashtag_create"),
    hashtag("hashtag"),
    activity("activity"),
    operation("operation"),
    mytopic("mytopic"),
    personal("personal"),
    record("ugc_record"),
    video("ugc_video");

    RouteType(String value) {
        this.value = value;
    }
    public String value;
}
