/*
 * Builds the feedback address once, when the class loads, from the configured API host plus
 * /feedback; later config changes do not alter it.
 */
package com.uc.vadda.manager;

import com.uc.vadda.network.ApiUrls;

/**
 * Where the feedback web page lives: on the configured API host.
 */
public class FeedbackManager {

    public static final String FEEDBACK_URL = ApiUrls.buildConfiguredUrl("/feedback");
}
