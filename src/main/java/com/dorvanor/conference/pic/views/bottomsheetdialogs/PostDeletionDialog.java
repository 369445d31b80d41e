/*
 * Shows a bottom sheet with delete and cancel buttons and forwards each press to its listener,
 * taken from the parent fragment or else the context. setupDialog inflates the content, sets it on
 * the dialog, wires both buttons and installs a callback that dismisses the fragment when the
 * sheet is hidden. Neither button closes the sheet itself.
 */
package com.dorvanor.conference.pic.views.bottomsheetdialogs;

import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.pic.R;

public class PostDeletionDialog extends BottomSheetDialogFragment {

    private PostDeletionDialogCallbacks mListener;
    private static final String TAG = PostDeletionDialog.class.getSimpleName();

    /**
     * Implemented by the parent fragment or the hosting context. Both methods run with the sheet
     * still showing, so the host must dismiss it if it should close.
     */
    public interface PostDeletionDialogCallbacks {
        void onDeletePressed();
        void onCancelPressed();
    }

    TextView deletePostButton;
    TextView cancelPostButton;

    /**
     * The content is set on the dialog first, because the parent lookup at the end works only once
     * setContentView has attached it.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.bottomsheet_dialog_post_delete, null);
        dialog.setContentView(contentView);

        try {
            // Handles if class is inflated from a fragment or an activity
            if (getParentFragment() != null) {
                Log.d(TAG, "Dialog's being called from fragment");
                mListener = (PostDeletionDialogCallbacks) getParentFragment();
            } else {
                Log.d(TAG, "Dialog's being called from activity");
                mListener = (PostDeletionDialogCallbacks) getContext();
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Class doesn't implement interface", e);
            throw new RuntimeException(getContext().getClass().toString()
                    + " must implement NegativeCustomDialogCallbacks");
        }

        deletePostButton = contentView.findViewById(R.id.textview_post_delete_button);
        cancelPostButton = contentView.findViewById(R.id.textview_post_delete_cancel_button);

        deletePostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onDeletePressed();
            }
        });
        cancelPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onCancelPressed();
            }
        });


        // The callback is attached only when the content's parent is managed by a
        // BottomSheetBehavior. Otherwise hiding the sheet does not reach
        // mBottomSheetBehaviorCallback.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
    }

    /**
     * Initialized with the instance, before setupDialog runs. On STATE_HIDDEN, for example after
     * the user swipes the sheet away, it dismisses the fragment. Slide offsets are ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                PostDeletionDialog.this.dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };
}
