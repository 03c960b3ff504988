package com.uc.falcon.base;

public interface Transformer<I, O> {
    O apply(I input);
}
