/*
 * Static helpers only. refer is one process-wide value that each campaign activity overwrites, and
 * the message helpers fill what and obj of a pooled Message.
 */
package com.uc.vadda.ui.ugc.propaganda.base;

import android.os.Message;

/**
 * The campaign pages' shared refer and the messages their models post to their views.
 */
public class PropagandaKeys {
    /** Where the campaign pages were opened from; set by their activities from the "refer" extra. */
    public static String refer;

    public static Message obtainMessage(int what) {
        return obtainMessage(what, null);
    }

    public static Message obtainMessage(int what, Object obj) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = obj;
        return message;
    }

    /**
     * Same as obtainMessage: the Message still comes from the pool rather than a new allocation.
     */
    public static Message createMessage(int what) {
        return obtainMessage(what, null);
    }

    public static Message createMessage(int what, Object obj) {
        return obtainMessage(what, obj);
    }
}
