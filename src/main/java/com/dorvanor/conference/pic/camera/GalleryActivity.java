/*
 * Lets the user lay a filter overlay over a photo and hands the merged result back as JPEG bytes.
 * When the CAMERA_BYTES extra is true, the photo comes from the camera through the static
 * WritePostActivity.temporaryByte buffer; otherwise it comes from the system image picker. Once
 * Picasso shows the photo, the event's filters are read from Firebase. They feed a ViewPager of
 * overlays and a horizontal strip that stay in step through FilterClickListener, OnSwipe and the
 * page-change listener. Saving draws the chosen overlay onto the canvas view's drawing cache,
 * writes the JPEG back into the same static buffer and finishes with RESULT_OK.
 */
package com.dorvanor.conference.pic.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.newsfeed.WritePostActivity;
import com.dorvanor.conference.pic.camera.filteradapters.FilterForegroundRecyclerAdapter;
import com.dorvanor.conference.pic.camera.filteradapters.FilterPagerAdapter;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.ExifUtil;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.UiUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends AppCompatActivity implements FilterClickListener, FilterForegroundRecyclerAdapter.OnSwipe {
    /**
     * Intent extra, read as a boolean, that marks a launch from the camera; despite its name it
     * carries no bytes.
     */
    public static final String CAMERA_BYTES = "camera_bytes";
    /**
     * Request code for the image picker started by goToGallery and matched in onActivityResult.
     */
    public static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 2;
    private static final String TAG = GalleryActivity.class.getSimpleName();
    private RecyclerView recyclerViewFilterFilter;
    private boolean mIsLayoutFilters = false;
    private Context mContext;
    private Toolbar mToolbar;
    private TextView mToolbarNormalTitleTextView;
    private TextView mToolbarCenterTitleTextView;
    private byte[] photoByteArray;
    private ImageView imageViewCanvas;

    private Bitmap selectedImageBitmap;
    private BitmapFactory.Options options;
    private ViewPager viewPager;
    private FilterPagerAdapter pagerAdapter;
    private FrameLayout frameLayout;
    private FilterForegroundRecyclerAdapter foreGroundFilter;
    private int currentFilter = 0;
    /**
     * True when launched from the camera; it decides where the photo comes from, how loadImage
     * lays it out and what back does.
     */
    private Boolean isFromCamera = false;
    private ProgressBar progressBar;
    /**
     * Shared by reference with both adapters, so getFiltersFromFirebase must fill the new list
     * before initializeGlobalVariables builds them.
     */
    private List<Filter> filterList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        mContext = this;

        imageViewCanvas = findViewById(R.id.image_view_canvas);
        frameLayout = findViewById(R.id.frame_layout);
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbarNormalTitleTextView = (TextView) findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = (TextView) findViewById(R.id.text_toolbar_center_title);
        progressBar = findViewById(R.id.progress_bar);

        setToolbarTitle("", false);


        if (getIntent() != null)
            isFromCamera = getIntent().getBooleanExtra(CAMERA_BYTES, false);

        if (isFromCamera) {
            try {
                // The camera buffer is copied into photoByteArray and the static field is cleared,
                // so a later launch cannot pick up this photo again. A null or empty buffer skips
                // loadImage, which leaves the screen with no photo and no filters.
                if (WritePostActivity.temporaryByte != null && WritePostActivity.temporaryByte.length > 0) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream(WritePostActivity.temporaryByte.length);
                    stream.write(WritePostActivity.temporaryByte);
                    photoByteArray = stream.toByteArray();
                    WritePostActivity.temporaryByte = null;

                    // Decoding to a mutable ARGB_8888 bitmap gives a full-colour image that can be
                    // drawn on.
                    options = new BitmapFactory.Options();
                    options.inMutable = true;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    Bitmap bitmap = BitmapFactory.decodeByteArray(photoByteArray, 0, photoByteArray.length, options);
                    loadImage(mContext, bitmap, imageViewCanvas);
                }
            } catch (IOException e) {
                // OutputStream.write(byte[]) declares IOException, but a byte-array stream writes
                // to memory and does not throw it.
                e.printStackTrace();
            }
        } else {
            // In gallery mode the photo arrives later, in onActivityResult.
            Log.e(TAG, "Going to Gallery");
            goToGallery();
        }
    }

    /**
     * Resize the passed in bitmap to the given dimensions.
     *
     * @param bitmapToResize The bitmap that will be resized; it is recycled afterwards.
     * @param height         The width the passed in bitmap should be resized to.
     * @param width          The height the passed in bitmap should be resized to.
     * @return Returns a new bitmap that is the same as the passed in that has new height and
     * width values.
     */
    public Bitmap getResizedBitmap(Bitmap bitmapToResize, int height, int width) {
        // The second argument divides into the source width and the third into the source height,
        // so they set the target width and height in that order. For example, a 1080x1920 cache
        // with arguments 540 and 960 scales by 0.5 on both axes and yields a 540x960 bitmap.
        int bitmapWidth = bitmapToResize.getWidth();
        int bitmapHeight = bitmapToResize.getHeight();
        float scaleWidth = ((float) height) / bitmapWidth;
        float scaleHeight = ((float) width) / bitmapHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmapToResize, 0, 0, bitmapWidth, bitmapHeight, matrix, false);

        // The source is recycled, so callers must not draw it again; here it is the pager's
        // drawing cache, which is released right after.
        bitmapToResize.recycle();

        return resizedBitmap;
    }

    /**
     * Stamps the pager's current page over the photo. The pager's cache is built, scaled to the
     * canvas cache's size and drawn at the origin, and the merged canvas cache then goes to
     * returnToPrevActivity. The caller must build imageViewCanvas's drawing cache first, as
     * onOptionsItemSelected does.
     */
    private void combineImageWithFilter() {
        if (viewPager != null) {
            currentFilter = viewPager.getCurrentItem();
            // The canvas draws straight into the image view's cached bitmap, so the overlay
            // becomes part of what returnToPrevActivity later compresses.
            Canvas comboImage = new Canvas(imageViewCanvas.getDrawingCache());

            //Reduce the scale of the image to be the same as the canvas dimensions
            viewPager.buildDrawingCache();
            Bitmap bitmapFilter = getResizedBitmap(viewPager.getDrawingCache(), imageViewCanvas.getDrawingCache().getWidth(), imageViewCanvas.getDrawingCache().getHeight());

            // Add the combine second image as a new layer
            comboImage.drawBitmap(bitmapFilter, 0f, 0f, new Paint());

            comboImage.save();

            // Frees the pager cache, since the scaled copy already holds the overlay.
            viewPager.destroyDrawingCache();
            returnToPrevActivity();

        }
    }

    /**
     * Compresses the canvas view's drawing cache as a quality-100 JPEG into the static
     * WritePostActivity buffer, frees the cache and closes with RESULT_OK. The caller gets the
     * photo through that buffer; the result Intent carries no extras.
     */
    private void returnToPrevActivity() {
        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        // Relies on buildDrawingCache having run on imageViewCanvas, which the save menu action
        // does before either path.
        Bitmap bitmapFinal = imageViewCanvas.getDrawingCache();
        bitmapFinal.compress(Bitmap.CompressFormat.JPEG, 100, outstr);

        WritePostActivity.temporaryByte = outstr.toByteArray();

        imageViewCanvas.destroyDrawingCache();

        Intent intent = new Intent(mContext, WritePostActivity.class);
        setResult(AppCompatActivity.RESULT_OK, intent);

        finish();
    }

    /**
     * Shows the title in one of the two toolbar text views and blanks the other, so only one title
     * is visible.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int viewId = item.getItemId();
        switch (viewId) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.item_save_gallery:
                imageViewCanvas.buildDrawingCache();
                // Page index 0 saves the photo as shown, while any later page is composited first.
                // A null pager means the filters have not loaded yet, so the photo alone is saved.
                if (viewPager != null && viewPager.getCurrentItem() > 0) {
                    combineImageWithFilter();
                } else {
                    returnToPrevActivity();
                }
                return true;
            default:
                Log.w(TAG, "No implementation yet for menu item: " + viewId);
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        // From the camera, back returns RESULT_CANCELED with the go_to_camera extra set to true
        // for the caller to read. In gallery mode it uses the default back behaviour.
        if (isFromCamera) {
            Intent intent = new Intent(mContext, NewCameraActivity.class);
            intent.putExtra("go_to_camera", true);
            setResult(AppCompatActivity.RESULT_CANCELED, intent);
            finish();
            return;
        }

        super.onBackPressed();
    }

    /**
     * Shows the photo in three steps: UiUtil saves the bitmap to a temporary image URI, Picasso
     * loads that URI, and the URI is removed on success or failure. A successful load calls
     * getFiltersFromFirebase, while a failure leaves the screen without filters. The context
     * argument serves the URI helpers, and mContext drives the UI-thread posts.
     */
    public void loadImage(final Context context, Bitmap bitmap, ImageView imageview) {
        Log.e(TAG, "Loading Photo");
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        final Uri uri = UiUtil.getImageUri(context, bitmap);

        if (isFromCamera) {
            // Camera photos fill the whole parent and are center-cropped to fit; picked photos in
            // the else branch load without resizing.
            imageview.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            ConferenceApplication.sPicasso.load(uri)
                    .placeholder(R.drawable.img_transparent_placeholder)
                    .fit()
                    .centerCrop()
                    .into(imageview, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "Image loading successful");
                            UiUtil.removeSaveUri(context, uri);
                            // The decoded photo is on screen now, so the raw camera bytes are
                            // dropped.
                            photoByteArray = null;
                            getFiltersFromFirebase();
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onError(Exception ex) {
                            Log.d(TAG, "Image loading failed");
                            UiUtil.removeSaveUri(context, uri);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        } else {
            ConferenceApplication.sPicasso.load(uri)
                    .into(imageview, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "Image loading successful");
                            UiUtil.removeSaveUri(context, uri);
                            // Filters are fetched once the photo is shown; the pager is built
                            // when they arrive.
                            getFiltersFromFirebase();
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onError(Exception ex) {
                            Log.d(TAG, "Image loading failed");
                            UiUtil.removeSaveUri(context, uri);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
        }

    }

    private void goToGallery() {
        Intent intent;
        // Opens a chooser over the picker for shared-storage images; the answer comes back in
        // onActivityResult under REQUEST_CODE_READ_EXTERNAL_STORAGE.
        intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.label_choose_profile_photo)), REQUEST_CODE_READ_EXTERNAL_STORAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a dismissed picker, only logs and leaves an
        // empty screen.
        if (resultCode == AppCompatActivity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_READ_EXTERNAL_STORAGE:
                    try {
                        Log.e(TAG, "Got from external storage");
                        Bitmap bitmap;
                        Uri resultUri = data.getData();
                        // The stream is opened for every scheme, though only the non-file branch
                        // reads it; it is closed after either branch.
                        InputStream imageStream = getContentResolver().openInputStream(resultUri);

                        if (resultUri.toString() != null) {
                            Log.e(TAG, resultUri.toString());
                            // URIs with the "file" scheme are loaded straight from disk. Others are
                            // decoded from the stream and rotated from their EXIF data.
                            if ("file".equals(resultUri.getScheme())) {
                                Log.d(TAG, "Loading file: " + resultUri.getEncodedPath());
                                loadImageFile(resultUri);
                            } else {
                                bitmap = BitmapFactory.decodeStream(imageStream);
                                bitmap = ExifUtil.rotateBitmap(mContext, resultUri, bitmap);

                                loadImage(mContext, bitmap, imageViewCanvas);
                            }
                        }
                        imageStream.close();
                    } catch (FileNotFoundException e) {
                        // When the URI cannot be opened, loading is skipped and nothing is shown.
                        Log.e(TAG, "Error in retrieving photo", e);
                    } catch (IOException e) {
                        Log.w(TAG, "Could not close photo stream", e);
                    }
                    break;

            }
        } else {
            Log.w(TAG, "User cancelled request");
        }
    }

    /**
     * Loads a file-scheme photo straight from disk, resized to the frame layout's current size and
     * stretched with FIT_XY, then fetches filters on success. The frame's width and height are
     * read at the moment this runs.
     */
    private void loadImageFile(Uri resultUri) {
        progressBar.setVisibility(View.VISIBLE);
        File myFile = new File(resultUri.getPath());

        imageViewCanvas.setScaleType(ImageView.ScaleType.FIT_XY);
        ConferenceApplication.getInstance().sPicasso
                .load(myFile)
                .resize(frameLayout.getWidth(), frameLayout.getHeight())
                .into(imageViewCanvas, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        Log.d(TAG, "File loading success");
                        getFiltersFromFirebase();
                    }

                    @Override
                    public void onError(Exception ex) {
                        Log.e(TAG, "File loading error");
                        progressBar.setVisibility(View.GONE);
                    }

                });
    }

    /**
     * Reads the current event's filter node once from Firebase. Each child that maps to a Filter
     * is kept and numbered from 1 in arrival order, and skipped children take no number: children
     * A, null, B become "Filter: 1" and "Filter: 2". The list is then replaced and the pager and
     * strip are rebuilt. A cancelled read only logs, which leaves the spinner showing.
     */
    private void getFiltersFromFirebase() {
        progressBar.setVisibility(View.VISIBLE);
        DatabaseReference mRef = FirebaseDatabase.getInstance().getReference();
        DatabaseReference mEventCameraRef = DatabaseTablesHelper.getEventCameraFilters(mRef, ConferenceApplication.getInstance().getEvent().getEventId());
        mEventCameraRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    filterList = new ArrayList<>();
                    int count = 1;
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                        Filter filter = snapshot.getValue(Filter.class);
                        if (filter != null) {
                            filter.setName("Filter: " + count);
                            count++;
                            filterList.add(filter);
                        }
                    }
                    progressBar.setVisibility(View.GONE);
                    initializeGlobalVariables();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "DB Error", error.toException());
            }
        });
    }

    /**
     * Wires the pager and the horizontal filter strip to the same filterList. Page changes call
     * foreGroundFilter.swipe, which setUpFilters assigns at the end of this method, so that order
     * must stay. Each call adds another page-change listener to the same ViewPager.
     */
    private void initializeGlobalVariables() {
        mContext = this;

        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new FilterPagerAdapter(this, getSupportFragmentManager(), filterList);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                foreGroundFilter.swipe(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Filters
        recyclerViewFilterFilter = findViewById(R.id.recycler_view_filters_foreground);
        recyclerViewFilterFilter.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        setUpFilters();
    }

    private void setUpFilters() {
        foreGroundFilter = new FilterForegroundRecyclerAdapter(this, this, filterList);
        recyclerViewFilterFilter.setAdapter(foreGroundFilter);
    }

    /**
     * A tap in the filter strip moves the pager to the same index, and onPageSelected then reports
     * that index back to the strip.
     */
    @Override
    public void clicked(int position) {
        viewPager.setCurrentItem(position);
    }

    /**
     * A swipe reported by the strip scrolls the pager smoothly to that index.
     */
    @Override
    public void swiped(int position) {
        viewPager.setCurrentItem(position, true);
    }
}
