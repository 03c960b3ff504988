/*
 * Single-method contract for releasing resources explicitly.
 */
package com.uc.falcon.base;

/**
 * Something holding GL or native resources that must be freed explicitly.
 */
public interface Disposable {
    void dispose();
}
