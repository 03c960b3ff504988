/*
 * Reports each rating dialog outcome as an analytics event under category rating and key result:
 * shown, star, suggestion or close.
 */
package com.uc.vadda.rating;

import com.uc.vadda.common.Analytics;

class RatingStats {

    static void logShow() {
        Analytics.getInstance().logEvent("rating", "result", "show");
    }

    static void logStar() {
        Analytics.getInstance().logEvent("rating", "result", "star");
    }

    static void logSuggest() {
        Analytics.getInstance().logEvent("rating", "result", "sug");
    }

    static void logClose() {
        Analytics.getInstance().logEvent("rating", "result", "close");
    }

}
