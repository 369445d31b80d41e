/*
 * Builds a non-cancelable dialog with a title, a message and up to two text buttons from the four
 * strings passed to newInstance. onCreateDialog binds the listener, taking the parent fragment
 * first and otherwise the context. It then inflates the body, copies the argument bundle into
 * fields, attaches the click handlers and fills or hides each view. Each button reports its press
 * to the listener and then dismisses the dialog.
 */
package com.dorvanor.conference.pic.views;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;

public class CustomDialog extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE_BUTTON_MESSAGE = "positiveButtonMessage";
    private static final String ARG_NEGATIVE_BUTTON_MESSAGE = "negativeButtonMessage";
    private String mTitle;
    private String mMessage;
    private String mPositiveButtonMessage;
    private String mNegativeButtonMessage;

    private TextView mTitleText;
    private TextView mMessageText;
    private TextView mPositiveButtonText;
    private TextView mNegativeButtonText;

    private static final String TAG = CustomDialog.class.getSimpleName();

    /**
     * Implemented by the parent fragment or, when there is none, by the hosting context. Each
     * button press calls one of these before the dialog is dismissed.
     */
    public interface CustomDialogCallbacks {
        void onNegativePressed();
        void onPositivePressed();
    }

    private CustomDialogCallbacks mListener;

    /**
     * The negative label comes before the positive label. A null label hides that button, and with
     * both null nothing in this class can close the dialog, because setCancelable(false) blocks
     * back presses and outside taps.
     */
    public static CustomDialog newInstance(String title, String message, String negativeButtonMessage, String positiveButtonMessage) {
        CustomDialog customDialog =  new CustomDialog();

        customDialog.setCancelable(false); // Cannot be canceled by tapping out

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_NEGATIVE_BUTTON_MESSAGE, negativeButtonMessage);
        args.putString(ARG_POSITIVE_BUTTON_MESSAGE, positiveButtonMessage);
        customDialog.setArguments(args);

        return customDialog;
    }

    /**
     * A failed cast is rethrown as RuntimeException, so a host that lacks the interface fails when
     * the dialog is created, not at the first click. initializeVariables must run first because
     * the next two calls use the views and strings it sets.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogBody = LayoutInflater.from(getContext()).inflate(R.layout.dialog_neutral_custom, null); // custom layout for body

        try {
            // Handles if class is inflated from a fragment or an activity
            if (getParentFragment() != null) {
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (CustomDialogCallbacks) getParentFragment();
            } else {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (CustomDialogCallbacks) getContext();
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Class doesn't implement interface", e);
            throw new RuntimeException(getContext().getClass().toString()
                    + " must implement NegativeCustomDialogCallbacks");
        }

        initializeVariables(dialogBody);
        setOnClickListeners();
        updateUi();

        builder.setView(dialogBody);

        return builder.create();
    }

    /**
     * getArguments() is read without a null check, so instances must come from newInstance.
     */
    private void initializeVariables(View view) {
        Bundle args = getArguments();
        mTitle = args.getString(ARG_TITLE);
        mMessage = args.getString(ARG_MESSAGE);
        mPositiveButtonMessage = args.getString(ARG_POSITIVE_BUTTON_MESSAGE);
        mNegativeButtonMessage = args.getString(ARG_NEGATIVE_BUTTON_MESSAGE);

        mTitleText = view.findViewById(R.id.text_title);
        mMessageText = view.findViewById(R.id.text_message);
        mPositiveButtonText = view.findViewById(R.id.text_button_positive);
        mNegativeButtonText = view.findViewById(R.id.text_button_negative);
    }

    /**
     * The listener runs before dismissal, so the host handles the choice while the dialog is still
     * attached. dismissAllowingStateLoss does not throw if the host's state was already saved.
     */
    private void setOnClickListeners() {
        mNegativeButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onNegativePressed();
                CustomDialog.this.dismissAllowingStateLoss();
            }
        });
        mPositiveButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onPositivePressed();
                CustomDialog.this.dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Only null hides a view here: an empty title "" still leaves a visible, blank title view. The
     * message view is never hidden.
     */
    private void updateUi() {
        if (mTitle != null) {
            mTitleText.setText(mTitle);
        } else {
            mTitleText.setVisibility(View.GONE);
        }
        mMessageText.setText(mMessage);
        if (mPositiveButtonMessage != null) {
            mPositiveButtonText.setText(mPositiveButtonMessage);
        } else {
            mPositiveButtonText.setVisibility(View.GONE);
        }
        if (mNegativeButtonMessage != null) {
            mNegativeButtonText.setText(mNegativeButtonMessage);
        } else {
            mNegativeButtonText.setVisibility(View.GONE);
        }
    }

}
