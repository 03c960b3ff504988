/*
 * Lets callers pass a plain string instead of an Input: each string is wrapped in a new Input and
 * handed to an InputLoader backed by the default registry.
 */
package com.uc.falcon.source;

import android.content.Context;

import com.uc.falcon.base.Resolver;
import com.uc.falcon.base.model.Input;

public class StringInputSource implements Resolver<String> {

    private InputLoader inputSource;


    public StringInputSource(Context context) {
        inputSource = new InputLoader(context);
    }

    @Override
    public <T> T load(String s, Class<T> tClass) {
        return inputSource.load(new Input(s), tClass);
    }
}
