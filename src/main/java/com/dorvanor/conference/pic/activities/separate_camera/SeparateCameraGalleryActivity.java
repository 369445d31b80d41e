/*
 * Shows the picture whose path was saved in preferences, scaled into one image view, and closes on
 * the toolbar's up button. onCreate reads the path and has Picasso load the file. If no path is
 * stored, nothing is loaded and only a warning is logged.
 */
package com.dorvanor.conference.pic.activities.separate_camera;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;

import java.io.File;

/**
 * Shows the photo that SeparateCameraFragment saved with its filter. The file path comes through
 * the "filePath" preference, not the Intent.
 */
public class SeparateCameraGalleryActivity extends AppCompatActivity {

    private static final String TAG = SeparateCameraGalleryActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_separate_camera_gallery);
        SystemUtils.setupToolbar(this, true);

        ImageView imageView = (ImageView) findViewById(R.id.image_view_canvas);
        // The path is read from preferences, so whichever photo was saved last is shown.
        String filePath = ConstantsHelper.getPrefsTempFilePath(this);
        if (filePath != null) {
            // fit() waits until the view has been measured and then resizes the picture to its
            // bounds. centerInside() keeps the aspect ratio, so the whole photo stays visible.
            ConferenceApplication.sPicasso.load(new File(filePath)).fit().centerInside().into(imageView);
        } else {
            // The image view keeps whatever the layout puts in it.
            Log.w(TAG, "No saved photo path");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button arrives as android.R.id.home.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
