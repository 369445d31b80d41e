/*
 * Shows a bottom sheet with three text buttons for choosing an image source. setupDialog inflates
 * the content into the dialog, resolves the listener from the parent fragment or else the context,
 * and wires the buttons. It also registers a sheet callback that dismisses the fragment once the
 * sheet is hidden. The take-photo and camera-roll buttons only notify the listener and leave the
 * sheet open, while cancel dismisses without notifying.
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

public class ImageSelectionDialog extends BottomSheetDialogFragment {

    private PostDeletionDialogCallbacks mListener;
    private static final String TAG = ImageSelectionDialog.class.getSimpleName();

    /**
     * Implemented by the parent fragment or, when there is none, by the hosting context. Neither
     * call is followed by a dismissal here, so the host closes the sheet if needed.
     */
    public interface PostDeletionDialogCallbacks {
        void onTakePhotoPressed();
        void onCameraRollPressed();
    }

    TextView takePhotoButton;
    TextView cancelPostButton;
    TextView cameraRollButton;

    /**
     * setContentView must come before the layout-params lookup at the end, because only then does
     * contentView have the sheet container as its parent.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.bottomsheet_dialog_image_options, null);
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

        takePhotoButton = contentView.findViewById(R.id.textview_take_photo_button);
        cancelPostButton = contentView.findViewById(R.id.textview_cancel_button);
        cameraRollButton = contentView.findViewById(R.id.textview_open_camera_roll_button);

        // Cancel closes the sheet directly, and the listener gets no call.
        cancelPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onTakePhotoPressed();
            }
        });
        cameraRollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onCameraRollPressed();
            }
        });


        // The callback is attached only when the content's parent is laid out by a
        // BottomSheetBehavior. Otherwise a hidden sheet does not reach
        // mBottomSheetBehaviorCallback.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
    }

    /**
     * As a field initializer it exists before setupDialog registers it. On STATE_HIDDEN, for
     * example after the sheet is swiped down, it dismisses the fragment. Slide offsets are
     * ignored.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                ImageSelectionDialog.this.dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };
}
