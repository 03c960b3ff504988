/*
 * Generic loader contract, with one implementation for each resource type.
 */
package com.uc.falcon.base;

import com.uc.falcon.base.model.Input;

/**
 * Turns an Input (stream, file or string) into one type of resource.
 */
public interface InputTransformer<T> {
    T load(Input input);
}
