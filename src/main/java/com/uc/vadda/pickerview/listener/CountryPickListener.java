/*
 * A single callback, invoked with an argument when the country picker is dismissed.
 */
package com.uc.vadda.pickerview.listener;

/**
 * Told when the country picker has closed.
 */
public interface CountryPickListener {
    void onCountryPickerDismissed(Object o);
}
