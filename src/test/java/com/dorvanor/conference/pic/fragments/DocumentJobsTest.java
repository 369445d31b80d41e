/*
 * Checks the Dashboard's two document screens, which ask for the storage permissions before
 * loading anything. storePdf uploads a small two-page PDF to the event's document storage and
 * listDocument adds an entry to the database; answerPermissionRequests plays the system permission
 * screen by answering each queued request in turn. The tests then follow the PDF render hiding the
 * progress bar, the list opening a downloaded file through the app's content provider, the PDF
 * screen on its own, and the toasts shown when permission is denied or a listed file has no stored
 * object.
 */
package com.dorvanor.conference.pic.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.activities.PdfViewActivity;
import com.dorvanor.conference.pic.helpers.StorageHelper;
import com.dorvanor.conference.pic.models.EventDocuments;
import com.google.firebase.storage.StorageMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** The game-mechanics PDF and the event's documents, both behind the storage permissions. */
public class DocumentJobsTest extends AppTest {

    /**
     * The key under which the game-mechanics test stores its PDF.
     */
    private static final String GAME_MECHANICS_KEY = "-KuTFtiX9697KU-96TzB";

    /** A two-page PDF, stored as the event document of the given key. */
    private static void storePdf(String key) {
        // A catalog, a page tree with a count of two and two 200x300 pages; having pages matters,
        // as the game-mechanics test waits for a first render.
        String pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >> endobj\n"
                + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 300] >> endobj\n"
                + "trailer << /Root 1 0 R >>\n%%EOF\n";
        // ISO-8859-1 maps each char to one byte, so the PDF text is stored byte for byte, and the
        // metadata marks it as a PDF.
        StorageHelper.getStorageRefForReadingDocuments(ConferenceApplication.getInstance().getRootFirebaseStorage(),
                EVENT_ID).child(key + ".pdf").putBytes(pdf.getBytes(StandardCharsets.ISO_8859_1),
                new StorageMetadata.Builder().setContentType("application/pdf").build());
        idle(100);
    }

    /** Lists a PDF of the given key and name among the event's documents. */
    private static void listDocument(String key, String name) {
        // Only name and file_extension are written and the key is the child name; no file is
        // uploaded here, so a listed entry can lack a stored object, as in the missing-file test.
        Map<String, Object> document = new HashMap<>();
        document.put("name", name);
        document.put("file_extension", ".pdf");
        root().child("event-documents").child(EVENT_ID).child(key).setValue(document);
    }

    /**
     * Answers the screen's permission requests one by one, as the system's permission screen does (its result
     * ends the request, so the next one can be made).
     */
    private static void answerPermissionRequests(DashboardActivity activity, boolean grant) {
        // Each call removes the request it returns, so the loop runs until none is queued,
        // including requests made in answer to an earlier one.
        for (ShadowActivity.IntentForResult request; (request = shadowOf(activity).getNextStartedActivityForResult())
                != null; ) {
            // The requested names are read from the request and echoed back in the result, as the
            // system does.
            String[] permissions = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            if (grant) {
                // Granting in the shadow application before delivering the result makes a later
                // permission check by the screen agree with the answer.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            }
            // The result code is RESULT_OK either way; only the results array carries the grant or
            // the denial.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                            new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
            // idle lets the screen act on the answer and perhaps make its next request before the
            // loop looks again.
            idle(1000);
        }
    }

    @Test
    public void gameMechanicsShowTheRulesDocumentOnceStorageIsAllowed() throws Exception {
        // Stored before the Dashboard opens, so the fragment can find it.
        storePdf(GAME_MECHANICS_KEY);
        DashboardActivity activity = dashboard();
        chooseDrawerItem(activity, "Game Mechanics");
        assertTrue(shownFragment(activity) instanceof GameMechanicsFragment);
        // Before permission is answered the progress bar is still showing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());

        answerPermissionRequests(activity, true);
        // The progress bar goes only when the PDF view, reading off the main thread, reports its first render (of a
        // document with pages).
        View progress = activity.findViewById(R.id.progress_bar);
        // At most 100 rounds of a 50 ms sleep plus idle, about 5 seconds, since the render happens
        // off the main thread and is seen only once its callback runs on the looper.
        for (int i = 0; i < 100 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            idle(10);
        }
        assertEquals(View.GONE, progress.getVisibility());
        // No toast means no error was reported during the load.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void documentsAreListedAndATapOpensTheDownloadedFileThroughTheProvider() {
        // Two PDFs are stored but only docQa is listed here; the Agenda and Game Mechanics rows
        // asserted below are not added by this test.
        storePdf("docAgenda");
        storePdf("docQa");
        listDocument("docQa", "QA");
        // As on a device, the public Downloads folder lies inside the external storage (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        DashboardActivity activity = dashboard();
        chooseDrawerItem(activity, "Documents");
        answerPermissionRequests(activity, true);

        RecyclerView list = activity.findViewById(R.id.recycler_view_documents);
        // Three rows: Agenda, Game Mechanics and the added QA, in that order.
        assertEquals(3, list.getChildCount());
        TextView first = list.getChildAt(0).findViewById(R.id.textview_file_name);
        assertEquals("Agenda", first.getText().toString());
        assertEquals("Game Mechanics",
                ((TextView) list.getChildAt(1).findViewById(R.id.textview_file_name)).getText().toString());

        // The tap downloads and opens the file; the view intent must carry a content URI from the
        // app's provider and a read grant so another app can open it.
        first.performClick();
        idle(1000);
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.dorvanor.conference.pic.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A name shorter than three characters downloads too.
        TextView qaName = list.getChildAt(2).findViewById(R.id.textview_file_name);
        assertEquals("QA", qaName.getText().toString());
        // The third row, QA, checks that a two-letter name still downloads and opens.
        qaName.performClick();
        idle(1000);
        assertEquals(Intent.ACTION_VIEW, nextStarted(activity).getAction());
    }

    @Test
    public void thePdfScreenShowsADocumentWithAShortName() {
        storePdf("docQa");
        dashboard();
        // Built by hand with the key of the PDF stored above and passed as the screen's extra.
        EventDocuments document = new EventDocuments();
        document.setKey("docQa");
        document.setName("QA");
        document.setFileExtension(".pdf");
        PdfViewActivity pdf = Robolectric.buildActivity(PdfViewActivity.class, new Intent()
                .putExtra(PdfViewActivity.DOCUMENT_OBJECT, document)).setup().get();
        idle(1000);

        assertEquals(0, ShadowToast.shownToastCount());
        // The screen must neither toast nor finish, showing the short name did not stop the load.
        assertFalse(pdf.isFinishing());
    }

    @Test
    public void documentsRefuseWithoutPermissionAndReportAMissingFile() {
        // Listed without a stored object, so its download has to fail.
        listDocument("docNoFile", "Venue map");
        DashboardActivity activity = dashboard();
        chooseDrawerItem(activity, "Documents");
        // Every request is denied: a toast reports it and the list stays empty.
        answerPermissionRequests(activity, false);
        assertEquals("Sorry, user permission is denied", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recycler_view_documents)).getChildCount());

        // Granted directly this time, so reopening the screen needs no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseDrawerItem(activity, "Documents");
        RecyclerView list = activity.findViewById(R.id.recycler_view_documents);
        // Index 2 is the third row, after the two rows this test does not add.
        View venueMap = list.getChildAt(2).findViewById(R.id.textview_file_name);
        // Two taps in a row: the second lands while the first download is running and gets the
        // still-downloading toast, and the failed download then reports its error.
        venueMap.performClick();
        venueMap.performClick();
        idle(1000);
        assertTrue(ShadowToast.showedToast("A file is still being downloaded, please try again once it's finished"));
        assertTrue(ShadowToast.showedToast("Error in downloading document"));
    }
}
