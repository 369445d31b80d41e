/*
 * Robolectric tests follow the app's way in. follow() takes the next activity an activity started,
 * asserts its class, and builds and sets it up with that same intent so its extras carry over. The
 * first test times the splash hand-off, signs in with the fixture credentials, skips profile
 * set-up and lands on the Dashboard's Info screen. The second leaves the splash early and checks
 * that nothing is started after its delay.
 */
package com.dorvanor.conference.pic.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.welcome.ProfileGeneralDetailsSetupActivity;
import com.dorvanor.conference.pic.activities.welcome.SignInActivity;
import com.dorvanor.conference.pic.fragments.info.InfoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The way in: the launcher's splash, then a sign-in that reaches the Dashboard's Info screen. */
public class StartTest extends AppTest {

    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = nextStarted(from);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup() runs the create, start and resume steps, so the returned activity is already
        // laid out and clickable.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    @Test
    public void splashLeadsToSignInAndSignInReachesTheDashboard() {
        // The splash is built with the package's launch intent, so it receives the same action and
        // category a launcher sends.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // 2900 ms with nothing started, then a start by 3100 ms, puts the splash delay between
        // those two times.
        idle(2900);
        assertEquals(null, nextStarted(splash));
        idle(200);
        SignInActivity signIn = follow(splash, SignInActivity.class);
        // The splash finishes itself once it hands over to sign-in.
        assertTrue(splash.isFinishing());

        ((TextView) signIn.findViewById(R.id.edit_text_email)).setText(EMAIL);
        ((TextView) signIn.findViewById(R.id.edit_text_access_code)).setText(ACCESS_CODE);
        signIn.findViewById(R.id.button_sign_in).performClick();
        // Sign-in completes asynchronously; the looper runs before the next started activity is
        // read.
        idle(1000);

        // One event and the welcome not yet skipped: the profile set-up comes first; Skip goes on to the Dashboard.
        ProfileGeneralDetailsSetupActivity setup = follow(signIn, ProfileGeneralDetailsSetupActivity.class);
        idle(1000);
        setup.findViewById(R.id.button_skip).performClick();
        DashboardActivity dashboard = follow(setup, DashboardActivity.class);
        idle(1000);

        // The Dashboard opens on Info and fills the event tagline from the event data.
        assertTrue(shownFragment(dashboard) instanceof InfoFragment);
        assertEquals("Two days of talks and workshops",
                ((TextView) dashboard.findViewById(R.id.text_event_tagline)).getText().toString());
    }

    @Test
    public void leavingTheSplashBeforeItsDelayOpensNoSignIn() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(1000);
        // Back is pressed and the splash is destroyed at 1000 ms. The further 3000 ms passes the
        // delay, so a pending start would have fired by then if it had not been cancelled.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        idle(3000);
        assertNull(nextStarted(splash.get()));
    }
}
