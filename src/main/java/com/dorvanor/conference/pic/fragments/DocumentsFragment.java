/*
 * Shows the current event's documents as a list fed by a ViewModel, and downloads a tapped
 * document into the public Downloads folder before opening it. onCreate gets the ViewModel and
 * initialises it with a repository for the stored event id. onCreateView builds the Firebase
 * database and storage references and the adapter. onStart starts observing the document list only
 * when both storage permissions are already granted, and the permission result handler starts it
 * after a grant. Each emitted list replaces the shown entries in name order, and
 * isDownloadingDocument allows one download at a time.
 */
package com.dorvanor.conference.pic.fragments;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.adapters.recycleradapters.DocumentsAdapter;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.dorvanor.conference.pic.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.pic.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.pic.helpers.PermissionUtil;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.dorvanor.conference.pic.models.EventDocuments;
import com.dorvanor.conference.pic.repositories.EventDocumentsRepository;
import com.dorvanor.conference.pic.themed.ThemedFragment;
import com.dorvanor.conference.pic.viewmodels.EventDocumentsViewModel;
import com.dorvanor.conference.pic.viewmodels.ViewModelHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

public class DocumentsFragment extends ThemedFragment implements DocumentsAdapter.DocumentsCallbacks {

    private final static String TAG = DocumentsFragment.class.getSimpleName();

    private RecyclerView recyclerViewDocumentsList;
    private ProgressBar progressBar;
    private TextView emptyTextView;
    private DatabaseReference eventDocumentsDatabaseReference;
    private StorageReference documentStorageReference;

    private ArrayList<EventDocuments> eventDocumentsArrayList;
    private DocumentsAdapter documentsAdapter;
    private Query getDocumentsQuery;
    private Activity mActivity;
    private EventDocumentsViewModel eventDocumentsViewModel;
    private LifecycleOwner lifecycleOwner;

    /**
     * Set to true when a download starts, and back to false on success, on failure or on an
     * IOException. While it is true, further requests only show a toast.
     */
    private boolean isDownloadingDocument = false;

    public static DocumentsFragment newInstance() {

        Bundle args = new Bundle();

        DocumentsFragment fragment = new DocumentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewModelProvider.Factory factory = null;
        eventDocumentsViewModel = ViewModelHelper.getViewModelProvider(getActivity(), factory)
                .get(EventDocumentsViewModel.class);
        // The repository takes its event id from preferences, while initializeDatabaseReference
        // takes the event from ConferenceApplication, so the two ids come from different sources.
        eventDocumentsViewModel.init(new EventDocumentsRepository(ConstantsHelper.getPrefsEventId(getActivity())));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();

        // The fragment itself is the observer owner, so observers added in startDocumentQuery are
        // tied to the fragment's lifecycle and not to its view.
        lifecycleOwner = this;
        View rootView = inflater.inflate(R.layout.fragment_documents, container, false);
        // A failure here is only logged. documentStorageReference then stays unset, and a later
        // download reaches the general Exception catch, which restarts the fragment.
        try {
            initializeDatabaseReference();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error initializing database reference", e);
        }

        // This list is handed to the adapter, and startDocumentQuery clears and refills the same
        // list object.
        eventDocumentsArrayList = new ArrayList<>();
        documentsAdapter = new DocumentsAdapter(mActivity, eventDocumentsArrayList, this);

        recyclerViewDocumentsList = rootView.findViewById(R.id.recycler_view_documents);
        emptyTextView = rootView.findViewById(R.id.textview_empty_state_text);
        progressBar = rootView.findViewById(R.id.progress_bar);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mActivity);
        recyclerViewDocumentsList.setLayoutManager(layoutManager);
        recyclerViewDocumentsList.setAdapter(documentsAdapter);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_documents), false);

        return rootView;
    }

    private void initializeDatabaseReference() throws IllegalArgumentException {
        eventDocumentsDatabaseReference = DatabaseTablesHelper.getEventDocumentsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId());

        documentStorageReference = StorageHelper.getStorageRefForReadingDocuments(ConferenceApplication.getInstance().getRootFirebaseStorage(),
                ConferenceApplication.getInstance().getEvent().getEventId());


    }

    /**
     * Shows an error toast. Only when the host is a DashboardActivity does it swap in a new
     * instance of this fragment under TAG. With no activity, it does nothing.
     */
    private void restartFragment() {


        if (mActivity != null) {
            Toast.makeText(mActivity, "An error occurred while downloading the document. Please try again.", Toast.LENGTH_SHORT)
                    .show();

            if (mActivity instanceof DashboardActivity) {
                Log.d(TAG, "Restarting fragment");
                ((DashboardActivity) mActivity).changeFragment(DocumentsFragment.newInstance(), TAG, false);
            }

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Codes 2 and 3 both start the query after a grant. Code 2 also checks
        // WRITE_EXTERNAL_STORAGE again before starting it.
        switch (requestCode) {
            case 2: {
                // Only the first result is checked. An empty array, which Android sends when the
                // request is interrupted, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionUtil readDocumentsPermission = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (readDocumentsPermission.isPermissionGranted()) {
                        startDocumentQuery();
                    }
                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                return;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDocumentQuery();
                } else {
                    ToastUtil.makeToast(mActivity, "Sorry, user permission is denied");
                }
                return;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        PermissionUtil readDocumentsPermission = new PermissionUtil(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionUtil writeDocumentsPermission = new PermissionUtil(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without both permissions the query is not started here, so the list stays as it was
        // until a grant arrives through onRequestPermissionsResult.
        if (readDocumentsPermission.isPermissionGranted() && writeDocumentsPermission.isPermissionGranted()) {
            startDocumentQuery();
        }

    }

    /**
     * Runs on each onStart and on each grant, so it first clears the list and the adapter and
     * removes the owner's observers. Without that, each call would add another observer and the
     * rows would be filled more than once.
     */
    private void startDocumentQuery() {
        try {
            if (eventDocumentsArrayList!=null){
                eventDocumentsArrayList.clear();
            }

            if (documentsAdapter != null) {
                documentsAdapter.clearData();
            }

            if (eventDocumentsViewModel != null) {

                eventDocumentsViewModel.removeAllObservers(lifecycleOwner);

                eventDocumentsViewModel.getEventDocumentList().observe(lifecycleOwner, new Observer<List<EventDocuments>>() {
                    @Override
                    public void onChanged(@Nullable List<EventDocuments> eventDocumentsList) {

                        // A null emission is treated like an empty list: the progress bar is
                        // hidden and the empty-state text is shown.
                        if (eventDocumentsList != null) {

                            // Each emission carries the full list, so the entries are replaced.
                            eventDocumentsArrayList.clear();
                            for (EventDocuments eventDocument : eventDocumentsList) {
                                eventDocumentsArrayList.add(eventDocument);
                            }

                            if (eventDocumentsArrayList.size() > 0) {
                                progressBar.setVisibility(View.GONE);
                                emptyTextView.setVisibility(View.GONE);
                                // Sorting happens before setData, so the adapter receives the list
                                // already in name order.
                                sortAlphabetically();
                                documentsAdapter.setData(eventDocumentsArrayList);
                            } else {
                                progressBar.setVisibility(View.GONE);
                                emptyTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            emptyTextView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive by lowercasing with the default locale, so "agenda" sorts before "Budget".
     * Null documents or names sort after all named documents.
     */
    private void sortAlphabetically() {

        try {
            Collections.sort(eventDocumentsArrayList, new Comparator<EventDocuments>() {
                @Override
                public int compare(EventDocuments a, EventDocuments b) {

                    // Trace: for [null, "b", "A"], null against "b" returns 1, and "A" against "b"
                    // compares "a" with "b", so the result is ["A", "b", null].
                    if (a == null || a.getName() == null) {
                        return (b == null || b.getName() == null) ? 0 : 1;
                    }

                    if (b == null || b.getName() == null) {
                        return -1;
                    }

                    // Names that differ only in case compare as equal, and Collections.sort is
                    // stable, so such names keep their incoming order.
                    return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file name is the document name, " - ", random digits, then the extension, e.g. "Agenda"
     * + ".pdf" gives something like "Agenda - 123456.pdf". The " - " keeps even a short name at
     * the three characters that File.createTempFile needs. It throws IOException if the file
     * cannot be created.
     */
    public File createDownloadFile(EventDocuments eventDocument) throws IOException {

        // Temp file in the public Downloads directory
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
        // If mkdirs fails, createTempFile throws IOException, which onDocumentDownloadRequested
        // handles by resetting the flag and showing a toast.
        if (!storageDir.exists()) {
            storageDir.mkdirs();
            Log.d("MSG", "Created Directory");
        } else {
            Log.d("MSG", "Directory Exists");
        }

        // Each call creates a new file with a unique random part, so downloading the same document
        // again leaves the earlier copy in place. A null extension makes createTempFile use
        // ".tmp".
        File image = File.createTempFile(eventDocument.getName() + " - ", eventDocument.getFileExtension(), storageDir);
        return image;
    }

    @Override
    public void onDocumentDownloadRequested(final EventDocuments eventDocument) {

        // Requests made while a download is running are rejected with a toast, not queued.
        if (!isDownloadingDocument) {

            isDownloadingDocument = true;

            try {

                // runOnUiThread runs the action at once when already on the main thread and posts
                // it otherwise, so the progress bar shows in either case.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });

                // The file is created before the request, because getFile needs an existing
                // destination to write into.
                final File file = createDownloadFile(eventDocument);
                // The stored object is named by the document key plus its extension under the
                // event's documents reference, e.g. key "k1" and ".pdf" give the child "k1.pdf".
                documentStorageReference.child(eventDocument.getKey() + eventDocument.getFileExtension())
                        .getFile(file)
                        .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                progressBar.setVisibility(View.GONE);
                                isDownloadingDocument = false;

                                if (file != null) {
                                    Log.d(TAG, "File successfully downloaded");
                                    // The authority is the package name plus ".provider".
                                    // getUriForFile throws IllegalArgumentException if no
                                    // FileProvider with that authority covers the Downloads
                                    // directory.
                                    Uri uri = FileProvider.getUriForFile(mActivity, mActivity.getApplicationContext().getPackageName() + ".provider", file);
                                    eventDocument.setDocumentUri(uri);
                                }


                                if (eventDocument.getDocumentUri() != null) {

                                    Log.d(TAG, "BEFORE URI: " + eventDocument.getDocumentUri());

                                    Intent docViewIntent = new Intent(Intent.ACTION_VIEW);
                                    Log.d(TAG, eventDocument.toString());
                                    Log.d(TAG, "AFTER URI: " + eventDocument.getDocumentUri());
                                    docViewIntent.setData(eventDocument.getDocumentUri());
                                    // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read
                                    // the content URI. Without it, the viewer could not open a
                                    // FileProvider URI.
                                    docViewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);


                                    try {
                                        mActivity.startActivity(docViewIntent);
                                    } catch (ActivityNotFoundException e) {


                                        // The fallback is ACTION_SEND with the URI in
                                        // EXTRA_STREAM, so an app that shares or receives files
                                        // can take the document. No MIME type is set on either
                                        // intent.
                                        try {
                                            Intent docIntent = new Intent(Intent.ACTION_SEND);
                                            docIntent.setData(eventDocument.getDocumentUri());
                                            docIntent.putExtra(Intent.EXTRA_STREAM, eventDocument.getDocumentUri());
                                            docIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            mActivity.startActivity(docIntent);

                                        } catch (ActivityNotFoundException er) {


                                            // Reached only when neither the view intent nor the
                                            // send intent has a handler.
                                            Toast.makeText(mActivity, "No handler for this type of file.", Toast.LENGTH_LONG).show();
                                        }

                                    }
                                } else {
                                    ToastUtil.makeToast(mActivity, "Error in downloading document");
                                    progressBar.setVisibility(View.GONE);
                                }

                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Resetting the flag on failure lets the user request the download again.
                        isDownloadingDocument = false;
                        Log.e(TAG, "Failed to download document", e);
                        ToastUtil.makeToast(mActivity, "Error in downloading document");
                        progressBar.setVisibility(View.GONE);
                    }
                });

            } catch (IOException e) {
                isDownloadingDocument = false;
                Log.e("Documents", "IO Exception", e);
                progressBar.setVisibility(View.GONE);
                ToastUtil.makeToast(mActivity, "Error in downloading document");
            } catch (Exception e) {
                Log.e(TAG, "Error downloading documents");
                restartFragment();
            }
        } else {
            ToastUtil.makeToast(mActivity, "A file is still being downloaded, please try again once it's finished");
        }
    }

}
