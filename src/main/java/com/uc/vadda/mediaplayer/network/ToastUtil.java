/*
 * Shows short and long toasts through one lazily created static Toast, so each message reuses the
 * same instance. Each method returns the shared toast when it shows. It returns null when called
 * off the main thread, when no context has ever been given, when the text is blank or the id is 0,
 * or when anything throws.
 */
package com.uc.vadda.mediaplayer.network;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtil {
    /**
     * Built from the application context of the first non-null context passed in; later contexts
     * are ignored.
     */
    private static Toast toast;

    private static boolean ensureToast(Context context) {
        if (toast == null && context != null) {
            toast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
        }
        return toast != null;
    }

    private static boolean isMainThread() {
        boolean result = false;

        // Comparing loopers also answers false on a thread with no Looper, where myLooper() is
        // null.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            result = true;
        }

        return result;
    }

    public static Toast showShortToast(Context ctx, String text) {
        try {
            if (isMainThread()) {
                if (ensureToast(ctx) == false) {
                    return null;
                }

                if (isBlank(text) == false) {
                    toast.setText(text);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    return null;
                }
            } else {
                return null;
            }

            // The caller gets the shared instance, which the next call will change.
            return toast;
        } catch (Exception ex) {
        }
        return null;
    }

    public static Toast showShortToast(Context context, int stringId) {
        try {
            if (isMainThread()) {
                if (ensureToast(context) == false) {
                    return null;
                }

                // Zero is treated as no resource; an unknown id throws inside setText and is
                // caught, returning null.
                if (stringId != 0) {
                    ensureToast(context);
                    toast.setText(stringId);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    return null;
                }
            } else {
                return null;
            }

            return toast;
        } catch (Exception ex) {
        }
        return null;
    }

    public static Toast showLongToast(Context ctx, String text) {
        try {
            if (isMainThread()) {
                if (ensureToast(ctx) == false) {
                    return null;
                }

                if (isBlank(text) == false) {
                    ensureToast(ctx);
                    toast.setText(text);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    return null;
                }
            } else {
                return null;
            }

            return toast;
        } catch (Exception ex) {
        }
        return null;
    }

    public static Toast showLongToast(Context context, int stringId) {
        try {
            if (isMainThread()) {
                if (ensureToast(context) == false) {
                    return null;
                }

                if (stringId != 0) {
                    ensureToast(context);
                    toast.setText(stringId);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    return null;
                }
            } else {
                return null;
            }

            return toast;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Only empty or whitespace text counts as blank: "  " trims to "" and gives true, while null
     * gives false.
     */
    private static boolean isBlank(String string) {
        return string != null ? TextUtils.isEmpty(string.trim()) : false;
    }
}
