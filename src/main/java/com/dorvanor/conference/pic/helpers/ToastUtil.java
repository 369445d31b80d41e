package com.dorvanor.conference.pic.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts that may be requested from any thread, e.g. from database callbacks.
 */
public class ToastUtil {

    /**
     * The toast is posted to the main looper. A null context skips the toast silently.
     */
    public static void makeToast(final Context context, final String message) {
        if (context == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
