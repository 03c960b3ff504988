/*
 * An empty base class with no members, extended by TouchGestureController.
 */
package com.uc.vadda.mediaplayer.control;

public class ControlBase {
}
