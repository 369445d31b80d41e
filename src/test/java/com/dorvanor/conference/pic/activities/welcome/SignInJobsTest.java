/*
 * Covers the sign-in screen: signInWith fills the e-mail and access code and taps sign in, and the
 * tests then check the stored preferences, the push-token entry, field errors, dialogs, toasts and
 * which screen is started. Routing depends on how many events the user is in and on the
 * skip-welcome preference, so routesByTheNumberOfEvents signs out between cases. started is also
 * used by the profile-setup tests to read the next screen.
 */
package com.dorvanor.conference.pic.activities.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.helpers.ConstantsHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign in with e-mail and access code, routing by the user's events, and the forgotten access code. */
public class SignInJobsTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The screen of this app the activity started next (a permission request is skipped), or null. */
    static String started(Activity activity) {
        Intent intent = nextStarted(activity);
        // Each nextStarted call takes the next queued intent, so the loop consumes the skipped
        // ones and a later call sees only what follows.
        while (intent != null && intent.getComponent() == null) {
            intent = nextStarted(activity);
        }
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static SignInActivity signInWith(String email, String accessCode) {
        // idle(100) runs before typing and idle(1000) after the click, giving the sign-in and the
        // reads it causes time to finish.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        idle(100);
        ((TextView) signIn.findViewById(R.id.edit_text_email)).setText(email);
        ((TextView) signIn.findViewById(R.id.edit_text_access_code)).setText(accessCode);
        signIn.findViewById(R.id.button_sign_in).performClick();
        idle(1000);
        return signIn;
    }

    private static void signOut() {
        // Both the Firebase session and the application's cached user are cleared, so the next
        // sign-in starts with no user on either side.
        FirebaseAuth.getInstance().signOut();
        ConferenceApplication.getInstance().setFirebaseUser(null);
    }

    @Test
    public void signInStoresTheCredentialsWritesThePushTokenAndOpensTheProfileSetup() {
        // Granted because the token path ends with Build.getSerial(), which needs
        // READ_PHONE_STATE.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SignInActivity signIn = signInWith(EMAIL, ACCESS_CODE);

        assertEquals(ProfileGeneralDetailsSetupActivity.class.getName(), started(signIn));
        assertEquals(EMAIL, ConstantsHelper.getPrefsUserEmail(app));
        assertEquals(ACCESS_CODE, ConstantsHelper.getPrefsUserAccessCode(app));
        // The path Dashboard's and EditProfile's sign-out delete.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), valueAt("user-company-registration-tokens/" + UID
                + "/LLLqj60KfDOEKDj9rrKIuySfmS72/" + Build.getSerial()));
    }

    @Test
    public void emptyFieldsAndWrongCredentialsAreRefused() {
        // With both fields empty the e-mail fails first and gets the field error, and a toast asks
        // for all fields.
        SignInActivity signIn = signInWith("", "");
        EditText email = signIn.findViewById(R.id.edit_text_email);
        EditText accessCode = signIn.findViewById(R.id.edit_text_access_code);
        assertEquals("Please input a valid e-mail", String.valueOf(email.getError()));
        assertEquals("Please answer all the necessary fields", ShadowToast.getTextOfLatestToast());

        // Once the e-mail is valid its error clears and the error moves to the access code.
        email.setText(EMAIL);
        signIn.findViewById(R.id.button_sign_in).performClick();
        assertNull(email.getError());
        assertEquals("Please input a valid access code", String.valueOf(accessCode.getError()));

        // Well-formed but wrong credentials reach Firebase; its message shows in a dialog, no user
        // is signed in and no screen starts.
        accessCode.setText("WRONG1");
        signIn.findViewById(R.id.button_sign_in).performClick();
        idle(1000);
        assertEquals("The password is invalid or the user does not have a password.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(started(signIn));
    }

    @Test
    public void routesByTheNumberOfEvents() {
        // Several events, the welcome already skipped, no event chosen yet: the events list.
        ConstantsHelper.setPrefsSkipWelcomePage(app, true);
        // Even with the welcome skipped, a user in several events with none chosen goes to the
        // events list and the single-event flag is false.
        SignInActivity signIn = signInWith("maria@example.com", "XYZ789");
        assertEquals(EventsListActivity.class.getName(), started(signIn));
        assertFalse(ConstantsHelper.getPrefsSingleEventOnly(app));

        // One event: its id is kept and, with the welcome skipped, the Dashboard opens.
        signOut();
        // The skip-welcome flag set above still holds, so the single-event user goes straight to
        // the Dashboard with that event's id stored.
        signIn = signInWith(EMAIL, ACCESS_CODE);
        assertEquals(DashboardActivity.class.getName(), started(signIn));
        assertTrue(ConstantsHelper.getPrefsSingleEventOnly(app));
        assertEquals(EVENT_ID, ConstantsHelper.getPrefsEventId(app));

        // No event: the code's message, and the user stays here.
        signOut();
        // Removing the user's user-events entry leaves the user in no event.
        root().child("user-events").child(UID).setValue(null);
        signIn = signInWith(EMAIL, ACCESS_CODE);
        assertEquals("Sorry, user is not a participant of the event", ShadowToast.getTextOfLatestToast());
        // The last dialog shown must be dismissed after the refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(started(signIn));
    }

    @Test
    public void forgotAccessCodeChecksTheAddressAndAsksForAReset() {
        // Built directly rather than through signInWith, since only the forgotten-code dialog is
        // used.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        idle(100);
        signIn.findViewById(R.id.text_view_forgot_access_code).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.edittext_email_dialog);
        // A malformed address is refused within the dialog: the field shows an error and the
        // dialog stays open.
        email.setText("not-an-address");
        dialog.findViewById(R.id.textview_continue_dialog).performClick();
        assertEquals("Insert valid email address", String.valueOf(email.getError()));
        assertTrue(dialog.isShowing());

        // A well-formed address with no account closes the dialog and shows Firebase's no-user
        // message in a new one.
        email.setText("nobody@example.com");
        dialog.findViewById(R.id.textview_continue_dialog).performClick();
        idle(100);
        assertFalse(dialog.isShowing());
        assertEquals("There is no user record corresponding to this identifier. The user may have been deleted.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // The dialog is opened and looked up again, since the earlier one was dismissed.
        signIn.findViewById(R.id.text_view_forgot_access_code).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_email_dialog)).setText(EMAIL);
        // For a known address the reset request succeeds and a toast confirms it.
        dialog.findViewById(R.id.textview_continue_dialog).performClick();
        idle(100);
        assertEquals("Password reset link has been sent", ShadowToast.getTextOfLatestToast());
    }
}
