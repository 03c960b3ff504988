package com.uc.vadda.ui.ugc.im.service;

import io.a.c_2;
import io.a.e_2;
import io.a.f_2;
import io.a.g_2;

public class RxSchedulers {
    /**
     * Wraps f with the shared transformer so every caller gets the same scheduler chain.
     */
    public static <T> c_2<T> schedule(e_2<T> f) {
        return c_2.a(f)
                .a(defaultTransformer());
    }

    /**
     * A new transformer instance is built on each call.
     */
    public static <T> g_2<T, T> defaultTransformer() {
        return new g_2<T, T>() {
            @Override
            public f_2<T> a(c_2<T> source) {
                return source.b(io.a.g.a.a())
                        .c(io.a.g.a.a())
                        .a(io.a.a.b.a.a());
            }
        };
    }
}
