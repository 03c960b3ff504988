/*
 * Implementations supply the one label an options picker displays for an entry.
 */
package com.uc.vadda.pickerview.data;

/**
 * An entry of an options picker: the text shown for it.
 */
public interface PickerViewData {
    String getPickerViewText();
}
