package com.dorvanor.conference.pic.helpers;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

public class ErrorHandlerUtil {

    /**
     * Shows the error message in a dialog with an "Ok" button that closes it.
     */
    public static void showMessageDialogError(String message, Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Error")
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .show();
    }
}
