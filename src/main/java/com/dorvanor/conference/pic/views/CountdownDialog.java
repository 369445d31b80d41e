/*
 * Shows a non-cancelable dialog with a title and message from its arguments, then closes itself
 * and tells its host after a fixed delay. newInstance stores the strings in the argument bundle.
 * onCreateDialog resolves the listener, inflates the body, copies the arguments into fields and
 * fills the views. onResume arms the Handler, whose runnable dismisses the dialog and then calls
 * onCountdownFinish.
 */
package com.dorvanor.conference.pic.views;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;

public class CountdownDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private String mTitle;
    private String mMessage;
    private TextView mTitleText;
    private TextView mMessageText;

    private static final String TAG = CountdownDialog.class.getSimpleName();

    /**
     * Implemented by the parent fragment or, when there is none, by the hosting context. The call
     * comes only after the timer has dismissed the dialog.
     */
    public interface CountdownDialogCallbacks {
        void onCountdownFinish();
    }

    private CountdownDialogCallbacks mListener;

    private final Handler mHandler = new Handler();

    /**
     * Use this rather than the constructor: initializeVariables reads getArguments() without a
     * null check. Since the dialog is not cancelable, back presses and outside taps cannot close
     * it, so the timer is how it closes.
     */
    public static CountdownDialog newInstance(String title, String message) {
        CountdownDialog countdownDialog =  new CountdownDialog();

        countdownDialog.setCancelable(false);

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        countdownDialog.setArguments(args);

        return countdownDialog;
    }

    /**
     * initializeVariables must run before updateUi, which reads the views and strings it sets.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogBody = LayoutInflater.from(getContext()).inflate(R.layout.dialog_countdown, null); // custom layout for body

        try {
            // Handles if class is inflated from a fragment or an activity
            if (getParentFragment() != null) {
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (CountdownDialogCallbacks) getParentFragment();
            } else {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (CountdownDialogCallbacks) getContext();
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Class doesn't implement interface", e);
            throw new RuntimeException(getContext().getClass().toString()
                    + " must implement CountdownDialogCallbacks");
        }

        initializeVariables(dialogBody);
        setOnClickListeners();
        updateUi();

        builder.setView(dialogBody);

        return builder.create();
    }

    @Override
    public void onResume() {
        // Clearing the pending messages before posting keeps only one dismissal queued. If the
        // dialog is resumed again 2000 ms after the first resume, the earlier runnable is dropped
        // and the dialog closes 3000 ms after the second resume.
        super.onResume();

        // Dismisses dialog after 3 seconds
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog is dismissed before the host is told. A NullPointerException from
                    // either call is printed and swallowed.
                    CountdownDialog.this.dismissAllowingStateLoss();
                    mListener.onCountdownFinish();
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }, 3000);
    }

    private void initializeVariables(View view) {
        Bundle args = getArguments();
        mTitle = args.getString(ARG_TITLE);
        mMessage = args.getString(ARG_MESSAGE);

        mTitleText = view.findViewById(R.id.text_title);
        mMessageText = view.findViewById(R.id.text_message);
    }

    private void setOnClickListeners() {

    }

    private void updateUi() {
        // The title is shown only when it has non-whitespace text: "  " trims to "" and hides the
        // title view. The message is set whatever its value.
        if (mTitleText != null && mTitle != null && !mTitle.trim().isEmpty()) {
            mTitleText.setText(mTitle);
        } else {
            mTitleText.setVisibility(View.GONE);
        }
        mMessageText.setText(mMessage);
    }

}
