/*
 * Shows one fixed event document as a PDF. onCreateView gets the event's storage and database
 * references from the application singleton. Once both storage permissions are held, onStart runs
 * startDocumentQuery, which calls downloadDocumentFile, which calls setPdfView. The database
 * record supplies the file's key and extension, and the file is downloaded to a temp file in the
 * cache directory whose Uri goes to the PDF view. The shared eventDocuments field carries the
 * record between these steps, and onDetach later uses it to find and delete that temp file.
 */
package com.dorvanor.conference.pic.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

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
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.PermissionUtil;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.models.EventDocuments;

import java.io.File;
import java.io.IOException;

public class GameMechanicsFragment extends Fragment {
    private EventDocuments eventDocuments;
    private StorageReference documentStorageReference;
    private DatabaseReference eventDocumentsDatabaseReference;
    private PDFView pdfView;
    private ProgressBar progressBar;
    private Activity mActivity;
    /**
     * Child key of the record under the event's documents node; startDocumentQuery reads only this
     * one record.
     */
    private final String GAME_MECHANICS_ID = "-KuTFtiX9697KU-96TzB";

    public static GameMechanicsFragment newInstance() {
        GameMechanicsFragment fragment = new GameMechanicsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    public GameMechanicsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mActivity = getActivity();
        View view = inflater.inflate(R.layout.fragment_game_mechanics, container, false);

        // All four singleton values must be present. Otherwise the references, progress bar and
        // PDF view stay null, and startDocumentQuery returns at its first check, so nothing loads
        // after the toast.
        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null &&
                ConferenceApplication.getInstance().getRootFirebaseStorage() != null && ConferenceApplication.getInstance().getRootFirebaseDatabaseReference() != null) {
            try {
                documentStorageReference = StorageHelper.getStorageRefForReadingDocuments(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConstantsHelper.getPrefsEventId(mActivity));
                eventDocumentsDatabaseReference = DatabaseTablesHelper.getEventDocumentsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));
            } catch (Exception e) {
                // A helper failure is only printed, so the reference that failed stays null and
                // later steps skip the load.
                e.printStackTrace();
            }

            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            pdfView = (PDFView) view.findViewById(R.id.pdf_view);
            FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_game_mechanics), false);
        } else {
            ToastUtil.makeToast(mActivity, "An error has occurred while loading the document please try again");
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both permissions must already be held for the load to start here; if either is missing,
        // onStart does nothing and loading depends on onRequestPermissionsResult. Each onStart
        // runs a fresh query and download.
        PermissionUtil permissionUtil1 = new PermissionUtil(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil permissionUtil2 = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionUtil1.isPermissionGranted() && permissionUtil2.isPermissionGranted()) {
            startDocumentQuery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 still checks the write permission before loading, while code 3 loads on its own
        // first grant result; any other code is ignored.
        switch (requestCode) {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Read permission granted; the write permission is still needed to load the document.
                    PermissionUtil permissionUtil = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionUtil.isPermissionGranted()) {
                        startDocumentQuery();
                    }

                } else {

                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                return;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startDocumentQuery();

                } else {

                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                return;
        }
    }


    private void startDocumentQuery() {
        // Guards against the state left by an onCreateView that could not set these fields.
        if (progressBar == null || eventDocumentsDatabaseReference == null) {
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });


        Query eventDocumentsQuery = eventDocumentsDatabaseReference.child(GAME_MECHANICS_ID);
        // keepSynced asks the Firebase client to keep this node fresh in its local cache. The
        // single-value listener fires once and then detaches itself.
        eventDocumentsQuery.keepSynced(true);
        eventDocumentsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node gives a snapshot whose value is null, which is reported as not
                // found instead of being parsed into a record.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    eventDocuments = new EventDocuments(dataSnapshot);
                    downloadDocumentFile();
                } else {
                    ToastUtil.makeToast(mActivity, "Game Mechanics Document Not Found");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Mechanics", databaseError.getMessage());
                Log.e("Mechanics", databaseError.getDetails());
                ToastUtil.makeToast(mActivity, "Game Mechanics Document Not Found");

            }
        });
    }

    private void downloadDocumentFile() {

        try {
            // With a null suffix, createTempFile adds random digits after the key prefix and
            // appends ".tmp", giving a name such as key12345.tmp. onDetach finds the file by
            // exactly this prefix and suffix. The prefix must be at least three characters long.
            final File file = File.createTempFile(eventDocuments.getKey(), (String) null, mActivity.getCacheDir());

            // The remote object name is the key and the extension joined with no separator added,
            // so the extension value itself decides whether a dot appears.
            StorageReference storageReference = documentStorageReference.child(eventDocuments.getKey() + eventDocuments.getFileExtension());
            // With no executor given, the Firebase task API calls these listeners on the main
            // thread, so they can touch views and show toasts directly.
            storageReference.getFile(file).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    Log.e("Documents", "Success In Loading");
                    if (file != null) {
                        eventDocuments.setDocumentUri(Uri.fromFile(file));
                    }

                    if (eventDocuments.getDocumentUri() != null) {
                        setPdfView();
                    } else {
                        ToastUtil.makeToast(mActivity, "Error in viewing document");
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // Handle failed download
                    Log.e("Documents", "Fail to download", exception);
                    ToastUtil.makeToast(mActivity, "Error in viewing document");

                }
            });

        } catch (IOException e) {
            // A failure to create the temp file is only logged, and no download is started.
            Log.e("Documents", "IO Exception", e);
        }

    }


    private void setPdfView() {
        // Pages scroll vertically, starting at page index 0, the first page. The progress bar
        // shown in startDocumentQuery is hidden only once the first render completes.
        pdfView.fromUri(eventDocuments.getDocumentUri())
                .enableSwipe(true) // allows to block changing pages using swipe
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .defaultPage(0)
                .onRender(new OnRenderListener() {
                    @Override
                    public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
                        mActivity.runOnUiThread(new Runnable() {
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


    @Override
    public void onDetach() {
        super.onDetach();
        // isChangingConfigurations is true while the activity is recreated, for example on
        // rotation. The cache is therefore kept across that and cleared only on a real detach. Only
        // this fragment's temp file is deleted, not the rest of the cache directory.
        if (mActivity != null && !mActivity.isChangingConfigurations()) {
            //When Fragment Detaches
            File[] cachedFiles = mActivity.getCacheDir().listFiles();
            // eventDocuments is set only after a record was read, so when no document was loaded
            // nothing is deleted.
            if (cachedFiles != null && eventDocuments != null) {
                for (File cachedFile : cachedFiles) {
                    if (cachedFile.getName().startsWith(eventDocuments.getKey()) && cachedFile.getName().endsWith(".tmp")) {
                        deleteTempFiles(cachedFile);
                    }
                }
            }
        }
    }


    /**
     * Deletes a file, or a directory after emptying it depth-first, since File.delete fails on a
     * non-empty directory. Returns whether the top-level delete succeeded; child delete results
     * are not checked, and onDetach ignores the return value.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if(files != null) {
                for (File childFile : files) {
                    if (childFile.isDirectory()) {
                        deleteTempFiles(childFile);
                    } else {
                        childFile.delete();
                    }
                }
            }
        }

        return file.delete();
    }

}
