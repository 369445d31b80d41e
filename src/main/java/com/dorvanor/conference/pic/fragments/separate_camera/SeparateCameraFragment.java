/*
 * Shows a live camera preview under a swipeable overlay of the current event's filters, which are
 * read from Firebase, and turns a shutter press into a saved image that opens in a gallery screen.
 * Setup runs only once camera permission is held. setUpCamera wires the buttons, then the Firebase
 * read calls initializeGlobalVariables to build the ViewPager and a horizontal thumbnail strip
 * that move each other. A capture decodes the camera bytes into cameraImage, snapshots the
 * ViewPager's drawing cache and hands both to a StickerSaver. Its callbacks store the file path,
 * clear the spinner and the capture guard, and start SeparateCameraGalleryActivity.
 */
package com.dorvanor.conference.pic.fragments.separate_camera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.renrerio.CameraKitView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.activities.separate_camera.SeparateCameraGalleryActivity;
import com.dorvanor.conference.pic.camera.Filter;
import com.dorvanor.conference.pic.camera.FilterClickListener;
import com.dorvanor.conference.pic.camera.filteradapters.FilterForegroundRecyclerAdapter;
import com.dorvanor.conference.pic.camera.filteradapters.FilterPagerAdapter;
import com.dorvanor.conference.pic.fragments.separate_camera.cameraUtils.FileUtils;
import com.dorvanor.conference.pic.fragments.separate_camera.cameraUtils.ImageUtils;
import com.dorvanor.conference.pic.fragments.separate_camera.cameraUtils.StickerSaver;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.PermissionUtil;
import com.dorvanor.conference.pic.themed.ThemedFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Taps on thumbnails arrive through clicked and swipes through swiped, and both move the pager.
 * The saver reports back through onImageFileSaved and onStickerProcessingFinished.
 */
public class SeparateCameraFragment extends ThemedFragment implements FilterClickListener, FilterForegroundRecyclerAdapter.OnSwipe,
        FileUtils.FileUtilsCallbacks, StickerSaver.stickerSaverCallback {
    private final static String TAG = "SeparateCameraFragment";
    private FilterPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private FilterForegroundRecyclerAdapter foreGroundFilter;
    private RecyclerView recyclerViewFilterFilter;
    /**
     * Mirrors the visibility of the thumbnail strip; it starts false because the strip starts
     * hidden, and only the show-filters button toggles it.
     */
    private boolean isLayoutFiltersShown = false;
    private int currentFilter = 0;
    private CameraKitView cameraView;
    private ImageButton takePhotoButton, changeCameraButton, showCameraFiltersButton;
    private ImageUtils imageUtils;
    private FileUtils fileUtils;
    /**
     * Decode options reused for every capture: mutable ARGB_8888 at 4 bytes per pixel, so a
     * 4000x3000 photo needs 4000*3000*4 = 48,000,000 bytes, which is why decoding guards against
     * OutOfMemoryError.
     */
    private BitmapFactory.Options options;
    /**
     * Bitmap of the latest capture, shared by the capture callback, the saver, writeTemporaryFile
     * and onImageFileSaved; it is recycled and set to null once a save completes.
     */
    private Bitmap cameraImage;
    private View view, progressBar;
    /**
     * Null until the Firebase read returns; both adapters receive this same list, so pager page i
     * and thumbnail i show the same filter.
     */
    private List<Filter> filterList;
    private FragmentActivity fragmentActivity;
    /**
     * Only the most recent saver is referenced; starting a capture cancels the previous one before
     * replacing it.
     */
    private StickerSaver stickerSaver;
    /**
     * Blocks a second capture while one is in flight. It is cleared in onImageFileSaved, when the
     * saver finishes (saved or not) or after an OutOfMemoryError in the click handler.
     */
    private boolean isTakingPhoto = false;

    public SeparateCameraFragment() {
    }

    /**
     * Attaches an empty argument bundle, so getArguments on the new fragment returns a bundle
     * rather than null.
     */
    public static SeparateCameraFragment newInstance() {
        SeparateCameraFragment fragment = new SeparateCameraFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps the inflated root in the view field because onRequestPermissionsResult needs it later
     * to finish a setup that was deferred here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_separate_camera, container, false);
        fragmentActivity = getActivity();
        fileUtils = new FileUtils(fragmentActivity, this);
        imageUtils = new ImageUtils(fragmentActivity);
        options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        progressBar = view.findViewById(R.id.layout_progress_bar);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_camera), false);
        // From API 23 on, camera permission is granted at runtime; without it, neither camera nor
        // filters are set up here, and the code 1 branch of onRequestPermissionsResult does it
        // after a grant. Below API 23, setup runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtil permissionUtil = new PermissionUtil(fragmentActivity, Manifest.permission.CAMERA);
            if (permissionUtil.isPermissionGranted()) {
                setUpCamera(view);
                getFiltersFromFirebase(view);
            }
        } else {
            setUpCamera(view);
            getFiltersFromFirebase(view);
        }
        return view;
    }

    /**
     * Only looks up views and attaches listeners; viewPager and the thumbnail strip stay null
     * until the filters arrive, which is why the listeners check them.
     */
    private void setUpCamera(final View view) {
        showCameraFiltersButton = view.findViewById(R.id.btn_show_filters);
        cameraView = view.findViewById(R.id.camera_view);
        takePhotoButton = view.findViewById(R.id.btn_take_photo);
        changeCameraButton = view.findViewById(R.id.btn_change_camera);

        //Buttons OnClickListeners
        showCameraFiltersButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The strip does not exist before the filters have loaded, so taps made before
                // then do nothing.
                if (recyclerViewFilterFilter != null) {
                    if (isLayoutFiltersShown) {
                        isLayoutFiltersShown = false;
                        recyclerViewFilterFilter.setVisibility(View.GONE);
                    } else {
                        isLayoutFiltersShown = true;
                        recyclerViewFilterFilter.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        changeCameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraView != null) {
                    cameraView.toggleFacing();
                }
            }
        });

        takePhotoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A capture needs a free slot and a built pager, because the overlay image is
                // taken from the pager's drawing cache.
                if (!isTakingPhoto && viewPager != null) {
                    isTakingPhoto = true;
                    try {
                        //Take Photo
                        if (cameraView != null) {
                            // Destroying and then rebuilding the cache forces a fresh snapshot of
                            // the page now showing, instead of a stale bitmap of a page shown
                            // earlier.
                            viewPager.destroyDrawingCache();
                            viewPager.buildDrawingCache();
                            cameraView.captureImage(new CameraKitView.ImageCallback() {
                                @Override
                                public void onImage(CameraKitView cameraKitView, final byte[] photo) {
                                    fragmentActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    //Load camera image into bitmap
                                    try {
                                        // If decoding fails with OutOfMemoryError, the method
                                        // returns before any saver is created, so no save callback
                                        // will clear the guard; the posted runnable does it
                                        // instead.
                                        cameraImage = BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
                                    } catch (OutOfMemoryError error) {
                                        Log.e(TAG, "Out of memory", error);
                                        fragmentActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                                // Replaces this fragment with a fresh instance, and
                                                // the guard is released after the replacement is
                                                // requested.
                                                restartFragment();
                                                isTakingPhoto = false;
                                            }
                                        });
                                        return;
                                    }
                                    // Cancels a pending or running saver with interruption; both
                                    // branches then build the same new saver from the latest
                                    // bitmap and the fresh pager snapshot.
                                    if (stickerSaver != null) {
                                        stickerSaver.cancel(true);
                                        stickerSaver = null;
                                        stickerSaver = new StickerSaver(SeparateCameraFragment.this, imageUtils, fileUtils,
                                                cameraImage, viewPager.getDrawingCache());
                                    } else {
                                        stickerSaver = new StickerSaver(SeparateCameraFragment.this, imageUtils, fileUtils,
                                                cameraImage, viewPager.getDrawingCache());
                                    }
                                    // SERIAL_EXECUTOR runs queued saves one at a time, in the
                                    // order they were submitted.
                                    stickerSaver.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                }
                            });
                        }
                    } catch (OutOfMemoryError error) {
                        // Catches an OutOfMemoryError thrown synchronously while the drawing cache
                        // is built or the capture is started, before any camera callback runs.
                        Log.e(TAG, "Out of memory", error);
                        restartFragment();
                        isTakingPhoto = false;
                    }
                }
            }
        });
    }

    /**
     * Always shows the toast, but swaps in a new fragment only when the host is DashboardActivity;
     * under any other host this fragment stays as it is.
     */
    private void restartFragment() {
        Toast.makeText(fragmentActivity, "An error occurred while processing the photo. Please try again.", Toast.LENGTH_SHORT).show();
        SeparateCameraFragment fragment = SeparateCameraFragment.newInstance();
        if (fragmentActivity instanceof DashboardActivity) {
            DashboardActivity activity = (DashboardActivity) fragmentActivity;
            activity.changeFragment(fragment, fragment.getTag(), false);
        }
    }

    /**
     * Scales each axis on its own, so the aspect ratio can change: 4000x3000 to 1000x1000 gives
     * scaleWidth 0.25 and scaleHeight about 0.333. The input bitmap is recycled, so callers must
     * not use it afterwards.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) throws OutOfMemoryError {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bitmap, 0, 0, width, height, matrix, false);
        bitmap.recycle();
        return resizedBitmap;
    }

    /**
     * Does nothing unless both storage permissions are granted. It writes the bitmap as JPEG at
     * quality 100 into a temporary file in the app cache directory, stores its absolute path in
     * preferences and opens the gallery screen. An IOException is only logged, and then neither
     * the path is stored nor the gallery started.
     */
    private void writeTemporaryFile(Bitmap camImage) {
        PermissionUtil permissionReadim = new PermissionUtil(fragmentActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil permissionWrite = new PermissionUtil(fragmentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionReadim.isPermissionGranted() && permissionWrite.isPermissionGranted()) {
            String path = "";
            try {
                File file = File.createTempFile("tempBMP", "jpeg", fragmentActivity.getCacheDir());
                FileOutputStream fos = new FileOutputStream(file);
                camImage.compress(CompressFormat.JPEG, 100, fos);
                fos.close();
                // Recycles the field rather than the parameter; both callers pass cameraImage, so
                // this is the bitmap just compressed.
                cameraImage.recycle();
                cameraImage = null;
                fragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
                path = file.getAbsolutePath();
                ConstantsHelper.setPrefsTempFilePath(fragmentActivity, path);
                startActivity(new Intent(fragmentActivity, SeparateCameraGalleryActivity.class));
            } catch (FileNotFoundException e) {
                Log.e("TAG", "FFE", e);
            } catch (IOException e) {
                Log.e("TAG", "IO", e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 handles the camera, and codes 2 and 3 handle storage. An empty
        // grantResults array does nothing for code 1 but falls into the denial branch for codes 2
        // and 3. After a denial, a false rationale result leads to the settings dialog; otherwise
        // PermissionUtil checks again and its result is ignored.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Finishes the setup that onCreateView skipped while the camera permission was
                    // missing.
                    setUpCamera(view);
                    getFiltersFromFirebase(view);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        showAlertDialog();
                    } else {
                        PermissionUtil permissionUtil = new PermissionUtil(fragmentActivity, Manifest.permission.CAMERA);
                        permissionUtil.isPermissionGranted();
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A granted first result still needs the write permission before the file can
                    // be written.
                    PermissionUtil permissionReadim = new PermissionUtil(fragmentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionReadim.isPermissionGranted()) {
                        writeTemporaryFile(cameraImage);
                    }
                } else {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showAlertDialog();
                    } else {
                        PermissionUtil permissionUtil = new PermissionUtil(fragmentActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
                        permissionUtil.isPermissionGranted();
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    writeTemporaryFile(cameraImage);
                } else {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showAlertDialog();
                    } else {
                        PermissionUtil permissionUtil = new PermissionUtil(fragmentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        permissionUtil.isPermissionGranted();
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the lifecycle to the preview; the null check covers the case where the
        // permission never arrived and setUpCamera did not run.
        if (cameraView != null) {
            cameraView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraView != null) {
            cameraView.onPause();
        }
    }

    /**
     * Reads the event's filter node once. keepSynced(true) keeps a local copy of that node in
     * sync, so later reads can be answered from the device.
     */
    private void getFiltersFromFirebase(final View view) {
        DatabaseReference eventCameraFilters = DatabaseTablesHelper
                .getEventCameraFilters(FirebaseDatabase.getInstance().getReference(),
                        ConferenceApplication.getInstance().getEvent().getEventId());
        eventCameraFilters.keepSynced(true);
        eventCameraFilters.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    filterList = new ArrayList<>();
                    int i = 1;
                    // Only children that have a "url" child and map to a Filter are kept, and
                    // numbering counts only kept filters: children A (url), B (no url), C (url)
                    // become "Filter: 1" and "Filter: 2".
                    for (DataSnapshot filter : dataSnapshot.getChildren()) {
                        if (filter.hasChild("url")) {
                            Filter newFilter = filter.getValue(Filter.class);
                            if (newFilter != null) {
                                newFilter.setName("Filter: " + i);
                                i++;
                                filterList.add(newFilter);
                            }
                        }
                    }
                    Log.e("TAG", "Firebase Filters Size: " + filterList.size());
                    // Runs at most once per read, since the listener is for a single value event.
                    initializeGlobalVariables(view);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // After a failed read the pager stays null, so the shutter and the filter button
                // do nothing.
                Log.e(TAG, "DB Error", databaseError.toException());
            }
        });
    }

    /**
     * The pager and the thumbnail strip share filterList. Selecting a page calls
     * foreGroundFilter.swipe so the strip follows the pager, and foreGroundFilter is assigned by
     * setUpFilters at the end of this method.
     */
    private void initializeGlobalVariables(View view) {
        viewPager = view.findViewById(R.id.viewPager);
        pagerAdapter = new FilterPagerAdapter(fragmentActivity, getChildFragmentManager(), filterList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                foreGroundFilter.swipe(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        recyclerViewFilterFilter = view.findViewById(R.id.recycler_view_filters_foreground);
        recyclerViewFilterFilter.setLayoutManager(new LinearLayoutManager(fragmentActivity,
                LinearLayoutManager.HORIZONTAL, false));
        setUpFilters();
    }

    /**
     * Passes this fragment as the adapter's listener, so thumbnail taps and swipes come back
     * through clicked and swiped.
     */
    private void setUpFilters() {
        foreGroundFilter = new FilterForegroundRecyclerAdapter(fragmentActivity, this, filterList);
        recyclerViewFilterFilter.setAdapter(foreGroundFilter);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void clicked(int position) {
        // Assumes initializeGlobalVariables has run; the strip that calls this exists only after
        // the pager is built.
        viewPager.setCurrentItem(position);
    }

    @Override
    public void swiped(int position) {
        // Passes true to ask the pager for a smooth scroll to the chosen filter.
        viewPager.setCurrentItem(position, true);
    }

    /**
     * Used after camera and storage denials alike. Nothing is shown when the fragment is detached,
     * and the button opens the system app-details settings page for the package named in the URI.
     */
    public void showAlertDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setMessage("You seem to have denied this permission. In order to use this" +
                    " feature you must enable it, please go to the Settings page and enable the" +
                    " Camera permission.");
            alertBuilder.setPositiveButton("Go to Settings", new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent appIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            appIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            appIntent.setData(Uri.parse("package:com.dorvanor.conference.pic"));
                            startActivity(appIntent);
                        }
                    });
            AlertDialog alert = alertBuilder.create();
            alert.show();
        }
    }

    /**
     * The steps keep this order: store the path, recycle the bitmap, post the UI updates, start
     * the gallery, and only then release the capture guard. Pager and spinner changes are posted
     * through runOnUiThread, so they run on the main thread.
     */
    @Override
    public void onImageFileSaved(String filePath) {
        ConstantsHelper.setPrefsTempFilePath(fragmentActivity, filePath);
        cameraImage.recycle();
        cameraImage = null;
        fragmentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPager.destroyDrawingCache();
                progressBar.setVisibility(View.GONE);
            }
        });
        startActivity(new Intent(fragmentActivity, SeparateCameraGalleryActivity.class));
        isTakingPhoto = false;
    }

    @Override
    public void onStickerProcessingFinished() {
        // A failed save reports no path: the spinner and the shutter are released here too.
        progressBar.setVisibility(View.GONE);
        isTakingPhoto = false;
    }
}
