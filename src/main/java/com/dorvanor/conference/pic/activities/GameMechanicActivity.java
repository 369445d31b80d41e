/*
 * Shows one fixed event document in a PDF viewer. onStart, or a permission result, starts a single
 * database read of the document's record. The record's key and file extension name a file in the
 * event's storage folder, which is downloaded into a temp file under the cache directory and
 * rendered from there. The storage and database references are built once in onCreate from the
 * application's current event, and eventDocuments carries the record from the read callback to the
 * download and render steps. The cache directory is emptied on create and on final destroy, so
 * downloaded copies do not pile up.
 */
package com.dorvanor.conference.pic.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.PermissionUtil;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.models.EventDocuments;
import com.dorvanor.conference.pic.themed.ThemedActivity;

import java.io.File;

public class GameMechanicActivity extends ThemedActivity {

    private static final String TAG = GameMechanicActivity.class.getSimpleName();

    public static final String DOCUMENT_OBJECT = "document_object";

    private PDFView pdfView;
    private TextView mToolbarNormalTitleTextView;
    private TextView mToolbarCenterTitleTextView;
    private Context mContext;
    private ProgressBar progressBar;

    /**
     * Storage folder holding the event's documents; downloadDocumentFile appends key plus
     * extension to it to name the remote file.
     */
    private StorageReference documentStorageReference;

    /**
     * The event's documents table; startDocumentQuery reads one fixed child of it.
     */
    private DatabaseReference eventDocumentsDatabaseReference;

    /**
     * Set by the query callback and then read by the download and render steps, so those steps
     * only run after a successful read.
     */
    private EventDocuments eventDocuments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);

        mContext = this;

        // Every later step needs the current event and both roots, so a missing one ends the
        // screen before any reference is built; without this check the getEventId calls below
        // would throw.
        if (ConferenceApplication.getInstance() == null || ConferenceApplication.getInstance().getEvent() == null ||
                ConferenceApplication.getInstance().getRootFirebaseStorage() == null || ConferenceApplication.getInstance().getRootFirebaseDatabaseReference() == null) {
            ToastUtil.makeToast(mContext, "An error has occurred while loading the document please try again");
            finish();
            return;
        }

        documentStorageReference = StorageHelper.getStorageRefForReadingDocuments(ConferenceApplication
                .getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());

        eventDocumentsDatabaseReference = DatabaseTablesHelper.getEventDocumentsDatabaseReference(ConferenceApplication
                .getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbarNormalTitleTextView = (TextView) findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = (TextView) findViewById(R.id.text_toolbar_center_title);
        // Starts with both title views empty.
        setToolbarTitle("", false);

        pdfView = (PDFView) findViewById(R.id.pdf_view);
        
        // Clears downloaded copies left in the cache, unless the activity is being rebuilt for a
        // configuration change.
        if (!isChangingConfigurations()) {
            deleteTempFiles(getCacheDir());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        PermissionUtil readPermissionUtil = new PermissionUtil(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil writePermissionUtil = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The query starts here only when both storage permissions are already held; otherwise it
        // waits for onRequestPermissionsResult.
        if (readPermissionUtil.isPermissionGranted() && writePermissionUtil.isPermissionGranted()) {
            startDocumentQuery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // For request code 2, a grant in the first result is not enough: the write permission
            // must also be held before the query starts.
            case 2: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil writePermissionUtil = new PermissionUtil(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (writePermissionUtil.isPermissionGranted()) {
                        startDocumentQuery();
                    }
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                return;
            }
            // Request code 3 starts the query as soon as its first result is a grant.
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDocumentQuery();
                } else {
                    ToastUtil.makeToast(mContext, "Sorry, user permission is denied");
                }
                return;
        }
    }

    private void startDocumentQuery() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // Reads a single fixed child key under the documents table, so the same record is shown on
        // every visit.
        Query query = eventDocumentsDatabaseReference.child("-KuTFtiX9697KU-96TzB");

        // Keeps this path cached locally, so the read can be answered from the local copy.
        query.keepSynced(true);

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing child gives a snapshot with a null value rather than an error, so that
                // case is caught here.
                if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                    ToastUtil.makeToast(mContext, "Game Mechanics Document Not Found");
                } else {
                    eventDocuments = new EventDocuments(dataSnapshot);

                    downloadDocumentFile();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Mechanics", databaseError.getMessage());
                Log.e("Mechanics", databaseError.getDetails());
                ToastUtil.makeToast(mContext, "Game Mechanics Document Not Found");
            }
        });
    }

    private void downloadDocumentFile() {
        try {
            final File file;

            // The record key is the temp file prefix, and a null suffix makes Java use ".tmp". A
            // key shorter than three characters makes createTempFile throw, and the catch below
            // only logs that.
            file = File.createTempFile(eventDocuments.getKey(), null, getCacheDir());

            if (!file.exists()) {
                return;
            }

            // The remote name is key plus extension; for example, key "abc" and extension ".pdf"
            // give "abc.pdf" inside the event folder.
            documentStorageReference.child(eventDocuments.getKey() + eventDocuments.getFileExtension())
                    .getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    Log.e("Documents", "Success In Loading");
                    if (file.exists()) {
                        // Points the record at the downloaded local copy, which setPdfView then
                        // opens.
                        eventDocuments.setDocumentUri(Uri.fromFile(file));
                    }

                    if (eventDocuments.getDocumentUri() != null) {
                        setPdfView();
                    } else {
                        ToastUtil.makeToast(mContext, "Error in viewing document");
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    Log.e("Documents", "Fail to download", exception);
                    ToastUtil.makeToast(mContext, "Error in viewing document");

                }
            });

        } catch (Exception ex) {
            Log.e("Documents", "IO Exception", ex);
        }
    }

    private void setPdfView() {
        // Uses vertical scrolling from the first page; the spinner is hidden on the UI thread once
        // the first pages are drawn.
        pdfView.fromUri(eventDocuments.getDocumentUri())
                .enableSwipe(true) // allows to block changing pages using swipe
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .onRender(new OnRenderListener() {
                    @Override
                    public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                })
                .enableAnnotationRendering(false) // render annotations (such as comments, colors or forms)
                .scrollHandle(null)
                .enableAntialiasing(true) // improve rendering a little bit on low-res screens
                // spacing between pages in dp. To define spacing color, set view background
                .spacing(0)
                .load();
    }

    /**
     * Only one of the two title views shows text; the other is cleared, so both never show at
     * once.
     */
    public void setToolbarTitle(String title, boolean isLogoImage) {
        if (isLogoImage) {
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            // Consumed with no action.
            case R.id.item_write_review:
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs the same cache cleanup as onCreate, skipped when the activity is only being
        // recreated for a configuration change.
        if (!isChangingConfigurations()) {
            deleteTempFiles(getCacheDir());
        }
    }

    /**
     * Deletes a directory's files depth first, then the given file or directory itself. The result
     * only reports that last delete, and failures on children are ignored. Called on
     * getCacheDir(), it empties the cache and then also tries to remove the cache directory.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        deleteTempFiles(f);
                    } else {
                        f.delete();
                    }
                }
            }
        }
        return file.delete();
    }
}
