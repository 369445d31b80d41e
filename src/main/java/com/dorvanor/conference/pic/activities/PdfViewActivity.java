/*
 * Downloads and shows one event document passed in by the launching intent. onCreate builds the
 * event's storage folder reference and takes the EventDocuments parcelable from the
 * DOCUMENT_OBJECT extra. If the parcelable is present, it starts the download and sets the toolbar
 * title to the document name. The download callback stores the local file's URI on the record and
 * hands it to setPdfView, and any download or file error ends the screen with a toast.
 */
package com.dorvanor.conference.pic.activities;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.helpers.SystemUtils;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.models.EventDocuments;

import java.io.File;
import java.io.IOException;

public class PdfViewActivity extends AppCompatActivity {

    private static final String TAG = PdfViewActivity.class.getSimpleName();

    /**
     * Extra key under which the caller puts the EventDocuments parcelable.
     */
    public static final String DOCUMENT_OBJECT = "document_object";

    private Toolbar mToolbar;

    private PDFView pdfView;
    private TextView mToolbarNormalTitleTextView;
    private TextView mToolbarCenterTitleTextView;
    private Context mContext;
    private ProgressBar progressBar;

    private StorageReference documentStorageReference;

    private EventDocuments eventDocuments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);

        mContext = this;

        // Requires the application instance and its current event to be set when the activity is
        // created.
        documentStorageReference = StorageHelper.getStorageRefForReadingDocuments(ConferenceApplication
                .getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbarNormalTitleTextView = (TextView) findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = (TextView) findViewById(R.id.text_toolbar_center_title);

        pdfView = (PDFView) findViewById(R.id.pdf_view);

        // Without extras, or without a parcelable under DOCUMENT_OBJECT, eventDocuments stays null
        // and the screen only logs.
        if (getIntent().getExtras() != null) {
            eventDocuments = getIntent().getExtras().getParcelable(DOCUMENT_OBJECT);
        }

        if (eventDocuments != null) {
            // The download runs asynchronously, so the title is set right after it starts, before
            // the file arrives.
            downloadDocumentFile();
            setToolbarTitle(eventDocuments.getName(), false);
        } else {
            Log.e(TAG, "No document found");
        }
    }

    private void downloadDocumentFile() {
        try {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.VISIBLE);
                }
            });

            // The file goes in the default temp directory, not getCacheDir(). Dropping the
            // extension's first character turns ".pdf" into the suffix "pdf", so a name "Agenda"
            // gives something like "Agenda - 123456pdf". The " - " keeps even a short name at the
            // three characters that createTempFile needs.
            final File file = File.createTempFile(eventDocuments.getName() + " - ", eventDocuments.getFileExtension().substring(1));
            // The remote name is key plus the full extension; for example, key "abc" and ".pdf"
            // give "abc.pdf" in the event folder. Unlike the local suffix, this keeps the dot.
            documentStorageReference.child(eventDocuments.getKey() + eventDocuments.getFileExtension()).getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {

                    if (file != null) {
                        eventDocuments.setDocumentUri(Uri.fromFile(file));
                    }

                    // Renders only once the record holds a URI; otherwise the user is told and the
                    // screen closes.
                    if (eventDocuments.getDocumentUri() != null) {
                        setPdfView();
                    } else {
                        ToastUtil.makeToast(mContext, "Error in viewing document");
                        finish();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    Log.e("Documents", "Fail to download", exception);
                    ToastUtil.makeToast(mContext, "Error in viewing document");
                    // A download failure closes the screen after the toast, as the IOException
                    // path below does.
                    finish();

                }
            });

        } catch (IOException ex) {
            Log.e("Documents", "IO Exception", ex);
            ToastUtil.makeToast(mContext, "Error in viewing document");
            finish();
        }
    }

    private void setPdfView() {
        // Uses vertical scrolling from the first page; the spinner is hidden once the whole
        // document has loaded, not after the first render.
        pdfView.fromUri(eventDocuments.getDocumentUri())
                .enableSwipe(true) // allows to block changing pages using swipe
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .onLoad(new OnLoadCompleteListener() {
                    @Override
                    public void loadComplete(int nbPages) {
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
     * Only one of the two title views holds text; the other is cleared.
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
        // Empties the cache directory when the activity finishes for good, not when it is
        // recreated for a configuration change.
        if (!isChangingConfigurations()) {
            deleteTempFiles(getCacheDir());
        }
    }

    /**
     * Deletes a directory's contents depth first, then the given file or directory itself; only
     * the result of that last delete is returned.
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
