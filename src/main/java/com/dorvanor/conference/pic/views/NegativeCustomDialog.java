/*
 * Builds a non-cancelable dialog from the dialog_negative_custom layout, showing a title, a
 * message and up to two text buttons taken from the four strings given to newInstance.
 * onCreateDialog resolves the listener, taking the parent fragment if there is one and otherwise
 * the context. It then inflates the body, copies the argument bundle into fields, attaches click
 * handlers and fills or hides each view. Each button press goes to the listener first, and the
 * dialog is dismissed afterwards.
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

public class NegativeCustomDialog extends DialogFragment {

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

    private static final String TAG = NegativeCustomDialog.class.getSimpleName();

    /**
     * Implemented by the parent fragment or, when there is none, by the hosting context. Each
     * button press calls one of these while the dialog is still showing.
     */
    public interface NegativeCustomDialogCallbacks {
        void onNegativePressed();
        void onPositivePressed();
    }

    private NegativeCustomDialogCallbacks mListener;

    /**
     * The negative label is passed before the positive label. A null label hides that button, and
     * if both are null nothing in this class closes the dialog, since back presses and outside
     * taps are disabled.
     */
    public static NegativeCustomDialog newInstance(String title, String message, String negativeButtonMessage, String positiveButtonMessage) {
        NegativeCustomDialog negativeCustomDialog =  new NegativeCustomDialog();

        negativeCustomDialog.setCancelable(false); // Cannot be canceled by tapping out

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_NEGATIVE_BUTTON_MESSAGE, negativeButtonMessage);
        args.putString(ARG_POSITIVE_BUTTON_MESSAGE, positiveButtonMessage);
        negativeCustomDialog.setArguments(args);

        return negativeCustomDialog;
    }

    /**
     * A failed cast becomes a RuntimeException, so a host without the interface fails at creation
     * time rather than on the first click. initializeVariables must run before setOnClickListeners
     * and updateUi, which read the fields it fills.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogBody = LayoutInflater.from(getContext()).inflate(R.layout.dialog_negative_custom, null); // custom layout for body

        try {
            // Handles if class is inflated from a fragment or an activity
            if (getParentFragment() != null) {
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (NegativeCustomDialogCallbacks) getParentFragment();
            } else {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (NegativeCustomDialogCallbacks) getContext();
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
     * getArguments() is used unchecked, so the dialog must be created through newInstance.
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
     * Notifying before dismissing lets the host act while the dialog is attached.
     * dismissAllowingStateLoss does not throw when the host's state has already been saved.
     */
    private void setOnClickListeners() {
        mNegativeButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onNegativePressed();
                NegativeCustomDialog.this.dismissAllowingStateLoss();
            }
        });
        mPositiveButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onPositivePressed();
                NegativeCustomDialog.this.dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Views are hidden only for null strings: a title of "" leaves a blank but visible title view.
     * The message view stays visible whatever the message is.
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
