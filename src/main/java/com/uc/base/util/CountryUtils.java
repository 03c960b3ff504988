/*
 * Maps country codes to English display names through Locale.
 */
package com.uc.base.util;

import java.util.Locale;

public class CountryUtils {

    /**
     * English name of an ISO 3166 country code, such as "India" for "IN"; an unknown code comes
     * back as given.
     */
    public static String getCountryName(String countryCode) {
        // The language is left empty, so only the region is named.
        return new Locale("", countryCode).getDisplayCountry(Locale.ENGLISH);
    }
}
