package com.garbeto.media.facade.b;

/**
 * Holds the analytics receiver that the app registers at start (a().a(receiver)).
 */
public class c {
    private static final c instance = new c();
    private volatile b receiver;

    public static c a() {
        return instance;
    }

    public void a(b receiver) {
        this.receiver = receiver;
    }

    public b b() {
        return receiver;
    }
}
