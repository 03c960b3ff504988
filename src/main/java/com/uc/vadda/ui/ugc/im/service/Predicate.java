/*
 * Single-method test on a value, returning true when it matches.
 */
package com.uc.vadda.ui.ugc.im.service;

public interface Predicate<T> {
    boolean matches(T t);
}
