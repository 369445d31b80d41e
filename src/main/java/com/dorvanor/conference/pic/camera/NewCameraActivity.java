/*
 * Full-screen camera that captures one photo and returns it to its caller through the static
 * WritePostActivity.temporaryByte buffer. The CameraKitView follows the activity's onResume and
 * onPause. A button switches the camera's facing, and a capture stores the bytes and finishes with
 * RESULT_OK. Closing from the toolbar sets RESULT_CANCELED and leaves through AnimationUtil's
 * slide-to-bottom transition.
 */
package com.dorvanor.conference.pic.camera;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renrerio.CameraKitView;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.newsfeed.WritePostActivity;
import com.dorvanor.conference.pic.camera.filteradapters.FilterForegroundRecyclerAdapter;
import com.dorvanor.conference.pic.camera.filteradapters.FilterPagerAdapter;
import com.dorvanor.conference.pic.helpers.AnimationUtil;
import com.dorvanor.conference.pic.helpers.SystemUtils;

public class NewCameraActivity extends AppCompatActivity{
    private CameraKitView cameraView;
    private ImageButton takePhotoButton;
    private ImageButton changeCameraButton;
    private boolean mIsLayoutFilters = false;
    private Context mContext;
    private Toolbar mToolbar;
    private RecyclerView recyclerViewFilterFilter;
    private byte[] photoByte;
    private int currentFilter = 0;
    private BitmapFactory.Options options;
    private ViewPager viewPager;
    private FilterPagerAdapter pagerAdapter;
    private FilterForegroundRecyclerAdapter foreGroundFilter;
    private TextView mToolbarNormalTitleTextView;
    private TextView mToolbarCenterTitleTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        mContext = this;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        cameraView = findViewById(R.id.camera_view);
        takePhotoButton = findViewById(R.id.btn_take_photo);
        changeCameraButton = findViewById(R.id.btn_change_camera);

        mToolbar = SystemUtils.setupToolbar(this, true);
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_close_primary_24dp));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon marks the result as cancelled before the usual back path, so the
                // caller receives RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });
        mToolbarNormalTitleTextView = findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = findViewById(R.id.text_toolbar_center_title);

        setToolbarTitle("Take Photo", false);

        changeCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggleFacing switches the live camera between its facing directions.
                if (cameraView != null) {
                    cameraView.toggleFacing();
                }
            }
        });

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraView != null) {
                    cameraView.captureImage(new CameraKitView.ImageCallback() {
                        // Runs when the camera delivers the encoded photo. The bytes go into the
                        // shared static buffer, which GalleryActivity copies and then clears in
                        // camera mode, and the activity closes with RESULT_OK and no result data.
                        @Override
                        public void onImage(CameraKitView cameraKitView, byte[] bytes) {
                            // Hand the captured photo over through the shared buffer
                            WritePostActivity.temporaryByte = bytes;
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            }
        });

        // The camera is started from onResume, and onPause pauses it.
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int viewId = item.getItemId();
        switch (viewId) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        // Other items are left unhandled, since this activity inflates no menu items.
        return false;
    }

    @Override
    public void onBackPressed() {
        // AnimationUtil's slide-to-bottom transition runs after the default back handling, which
        // finishes this activity.
        super.onBackPressed();
        AnimationUtil.slideToBottomTransition(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle call is forwarded to CameraKitView, and onPause below mirrors this one.
        if (cameraView != null)
            cameraView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraView != null)
            cameraView.onPause();
    }

    /**
     * Returns true without inflating any items, so no options entries appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Uses the same two-view title switch as GalleryActivity: one view gets the title and the
     * other is cleared.
     */
    public void setToolbarTitle(String title, boolean isCenterTitle) {
        if (isCenterTitle) {
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

}
