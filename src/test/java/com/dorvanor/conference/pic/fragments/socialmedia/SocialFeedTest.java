/*
 * Exercises the social feed's three tabs against a local MockWebServer whose dispatcher picks each
 * answer from the request path. The setup saves and overrides the API and proxy system properties,
 * then rebuilds the application's Instagram service so that it reads them. It then starts the
 * Facebook SDK. The teardown restores every property, stops the server and marks the SDK as not
 * started. Each test opens a tab with openTab, polls with await until results posted from network
 * threads appear, reads the screen through shown, and ends with assertLink on that tab's toolbar
 * link.
 */
package com.dorvanor.conference.pic.fragments.socialmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvanor.conference.pic.AppTest;
import com.dorvanor.conference.pic.ConferenceApplication;
import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.activities.DashboardActivity;
import com.dorvanor.conference.pic.adapters.socialmedia.FacebookPostsAdapter;
import com.dorvanor.conference.pic.adapters.socialmedia.SocialMediaViewPagerAdapter;
import com.dorvanor.conference.pic.instagram.InstagramService;
import com.dorvanor.conference.pic.instagram.InstagramServiceGenerator;
import com.dorvanor.conference.pic.instagram.InstagramWebViewActivity;
import com.dorvanor.conference.pic.socialmediamodels.FacebookPosts;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The social feed's Facebook, Twitter and Instagram tabs, against a server on this machine, and its links. */
public class SocialFeedTest extends AppTest {

    /**
     * The properties the setup overrides; savedSettings holds each one's previous value at the
     * same index so the teardown can restore it or clear it.
     */
    private static final String[] SETTINGS = {"twitter.api.url", "instagram.api.url", "instagram.auth.url",
            "https.proxyHost", "https.proxyPort"};

    private final String[] savedSettings = new String[SETTINGS.length];
    private final MockWebServer server = new MockWebServer();
    /**
     * Status the dispatcher gives the tweet search; a test may change it between requests, as the
     * Twitter test does to go from the error to the listing, and each test instance starts at 200.
     */
    private int twitterCode = 200;

    @Before
    public void startServer() throws Exception {
        // The dispatcher runs on the server's thread and matches on path and query text only:
        // startsWith fixes the endpoint, while contains checks the hashtag or token wherever it
        // sits in the query.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Only a search whose query carries the URL-encoded hashtag gets the one-status
                // answer; any other search falls through to the 404.
                if (path.startsWith("/1.1/search/tweets.json?") && path.contains("q=%23DigiconDX")) {
                    return answer(twitterCode, "{\"statuses\":[{\"full_text\":\"Keynote at nine #DigiconDX\","
                            + "\"user\":{\"name\":\"Bea Santos\",\"screen_name\":\"bea\"}}]}");
                } else if (path.startsWith("/v1/tags/fortesting/media/recent?")) {
                    // The media listing succeeds only when the query holds the token that the
                    // sign-in redirect hands back; without it the answer is a 400 with an OAuth
                    // error type. Both image URLs point back at this server, so loading them ends
                    // in the 404 below.
                    return path.contains("access_token=token42")
                            ? answer(200, "{\"data\":[{\"type\":\"image\",\"created_time\":\"1767225600\","
                            + "\"user\":{\"username\":\"bea.ig\",\"full_name\":\"Bea Santos\",\"profile_picture\":\""
                            + server.url("/bea.jpg") + "\"},\"caption\":{\"text\":\"Booth 4 is open\"},"
                            + "\"images\":{\"standard_resolution\":{\"url\":\"" + server.url("/booth.jpg") + "\"}}}]}")
                            : answer(400, "{\"meta\":{\"error_type\":\"OAuthParameterException\"}}");
                } else if (path.equals("/v1/users/self/?access_token=token42")) {
                    // The signed-in user's own profile, answered only for the exact path with that
                    // token.
                    return answer(200, "{\"data\":{\"id\":\"7\",\"username\":\"juan.ig\",\"full_name\":\"Juan\"}}");
                }
                // Anything else is refused: images, and the Facebook SDK's tunnel to its Graph server.
                return new MockResponse().setResponseCode(404);
            }
        });
        // The server must be started before any server.url call, since the URLs need its bound
        // host and port.
        server.start();
        // Saved before anything is overwritten; a null entry records that the property was unset.
        for (int i = 0; i < SETTINGS.length; i++) {
            savedSettings[i] = System.getProperty(SETTINGS[i]);
        }
        // All three bases are the server root, so the clients' request paths reach the dispatcher
        // unchanged.
        System.setProperty("twitter.api.url", server.url("/").toString());
        System.setProperty("instagram.api.url", server.url("/").toString());
        System.setProperty("instagram.auth.url", server.url("/").toString());
        // The Facebook SDK's Graph requests fail here before they connect (this JVM refuses a GET in streaming mode);
        // should one connect, this server is its HTTPS proxy and refuses it: nothing leaves this machine.
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        // The application made its Instagram service before the test could point the setting here: made again, as
        // for an application started with the setting.
        Field service = ConferenceApplication.class.getDeclaredField("sInstagramservice");
        service.setAccessible(true);
        // Set after the properties above, so the new service is built from the server's URL.
        service.set(null, InstagramServiceGenerator.createService(InstagramService.class));
        // A device starts the Facebook SDK through the provider the manifest declares; Robolectric does not.
        FacebookSdk.setAutoLogAppEventsEnabled(false);
        // Auto-logging is switched off first, so the SDK that the provider starts does so with
        // app-event logging already disabled.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    @After
    public void stopServer() throws Exception {
        // A property that was unset is cleared rather than set, because System.setProperty rejects
        // a null value.
        for (int i = 0; i < SETTINGS.length; i++) {
            if (savedSettings[i] == null) {
                System.clearProperty(SETTINGS[i]);
            } else {
                System.setProperty(SETTINGS[i], savedSettings[i]);
            }
        }
        // The server is shut down only after the properties are restored, so nothing points at it
        // once it is gone.
        server.shutdown();
        // Later tests start from an SDK their host has not started, as this one did.
        Field started = FacebookSdk.class.getDeclaredField("sdkInitialized");
        started.setAccessible(true);
        // sdkInitialized is a static field, so without this reset the next test class would see
        // the SDK as already started.
        started.set(null, false);
    }

    /**
     * Builds a JSON answer with the given status, which is used for both the success and the error
     * cases.
     */
    private static MockResponse answer(int code, String json) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json);
    }

    /** Runs the main looper while the HTTP clients' threads work, until the condition holds (at most ten seconds). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so it returns at once if it already holds.
        // Each round sleeps so the client threads can progress, then idles the main looper so
        // their posted callbacks run, for at most 500 rounds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the Social Feed and taps the given tab; returns the tab's screen. */
    private static View openTab(DashboardActivity dashboard, int position) {
        chooseDrawerItem(dashboard, "Social Feed");
        View screen = shownFragment(dashboard).getView();
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(position).select();
        // Gives the pager time to settle on the chosen page and for its fragment to build its view
        // before that view is read.
        idle(1000);
        ViewPager pager = screen.findViewById(R.id.viewpager);
        // The screen is taken from the adapter's fragment for that position rather than from the
        // pager's children.
        return ((SocialMediaViewPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /** The texts a view shows, one per line. */
    private static String shown(View view) {
        // A TextView ends the recursion with its text and a newline, even when it is empty.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        // Children are visited depth-first in child order, so a row with a name view "A" above a
        // text view "B" gives "A\nB\n"; a view that is neither a TextView nor a group gives "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** The tab's toolbar link is the only one shown, and opens the network's page. */
    private static void assertLink(DashboardActivity dashboard, int item, String url) {
        Toolbar toolbar = dashboard.findViewById(R.id.toolbar);
        for (int id : new int[]{R.id.item_facebook, R.id.item_twitter, R.id.item_instagram}) {
            // Checks all three menu items: each is visible exactly when it is the tab's own item.
            assertEquals(id == item, toolbar.getMenu().findItem(id).isVisible());
        }
        // The click must start an ACTION_VIEW intent whose data is the tab's page address.
        shadowOf(dashboard).clickMenuItem(item);
        Intent link = nextStarted(dashboard);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(url, link.getDataString());
    }

    @Test
    public void facebookTabReachesTheGraphRequestShowsItsErrorAndListsAGraphResponse() throws Exception {
        DashboardActivity dashboard = dashboard();
        View facebook = openTab(dashboard, SocialFeedFragment.FACEBOOK_TAB);
        // The Graph request fails in this JVM, as the setup notes, so the tab ends on its error
        // message with the progress bar hidden.
        await(() -> facebook.findViewById(R.id.linearlayout_network_error_message).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, facebook.findViewById(R.id.progress_bar).getVisibility());

        // The page's posts as the request's success branch hands them over.
        RecyclerView list = facebook.findViewById(R.id.recycler_view);
        ((FacebookPostsAdapter) list.getAdapter()).setData(FacebookPosts.getFromJsonArray(new JSONObject(
                "{\"data\":[{\"message\":\"Doors open at eight\",\"created_time\":\"2026-03-10T09:00:00+0000\"},"
                        + "{\"story\":\"Example Conference added 3 photos.\",\"created_time\":\"2026-03-09T09:00:00+0000\"},"
                        + "{\"created_time\":\"2026-03-08T09:00:00+0000\"}]}").optJSONArray("data")));
        // Lets the RecyclerView lay out rows for the new data before its children are read.
        idle(100);
        assertEquals("Doors open at eight\n", shown(list.getChildAt(0).findViewById(R.id.textview_message)));
        assertEquals("Example Conference added 3 photos.\n", shown(list.getChildAt(1).findViewById(R.id.textview_message)));
        // The third post has neither a message nor a story, so the adapter shows its fallback
        // text.
        assertEquals("No Post Message Found\n", shown(list.getChildAt(2).findViewById(R.id.textview_message)));
        // Only the suffix is checked, because the relative wording depends on the current time.
        assertTrue(shown(list.getChildAt(0).findViewById(R.id.textview_timestamp)).endsWith("ago\n"));

        assertLink(dashboard, R.id.item_facebook, SocialFeedFragment.WEBSITE_DIGICON_FACEBOOK_URL);
    }

    @Test
    public void twitterTabShowsTheErrorThenListsTheHashtagsTweetsOnReconnect() throws Exception {
        // The first search is answered with a 500, so the tab must show its error view.
        twitterCode = 500;
        DashboardActivity dashboard = dashboard();
        View twitter = openTab(dashboard, SocialFeedFragment.TWITTER_TAB);
        View error = twitter.findViewById(R.id.linearlayout_network_error_message);
        await(() -> error.getVisibility() == View.VISIBLE);

        // Switched back before the click, so the retry's request gets the one-status answer.
        twitterCode = 200;
        twitter.findViewById(R.id.button_reconnect).performClick();
        RecyclerView list = twitter.findViewById(R.id.recycler_view);
        // Waits for exactly one row, the single status in the answer.
        await(() -> list.getChildCount() == 1);
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(shown(list.getChildAt(0)).contains("Bea Santos @bea"));
        assertTrue(shown(list.getChildAt(0)).contains("Keynote at nine #DigiconDX"));

        assertLink(dashboard, R.id.item_twitter, SocialFeedFragment.WEBSITE_DIGICON_TWITTER_URL);
    }

    @Test
    public void instagramTabAsksForTheSignInThenListsTheTagsMediaWithItsToken() throws Exception {
        DashboardActivity dashboard = dashboard();
        View instagram = openTab(dashboard, SocialFeedFragment.INSTAGRAM_TAB);
        // No token exists yet, so the media request is refused and the tab asks for sign-in.
        await(() -> instagram.findViewById(R.id.linearlayout_unauthorized_message).getVisibility() == View.VISIBLE);

        instagram.findViewById(R.id.button_connect_instagram).performClick();
        // The button starts the sign-in screen for a result; the test takes that intent and builds
        // the activity itself.
        Intent signIn = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        InstagramWebViewActivity page = Robolectric.buildActivity(InstagramWebViewActivity.class, signIn).setup().get();
        WebView web = page.findViewById(R.id.web_view_instagram);
        // The page loads the authorize path under instagram.auth.url, which the setup pointed at
        // this server.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.url("/oauth/authorize/").toString()));
        // Instagram's answer: a redirect carrying the token.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/instagram/redirect#access_token=token42");
        // The client's redirect handling finishes the sign-in page; the test polls until it is
        // finishing before reading its result.
        await(page::isFinishing);
        // Hands the page's result code and intent back to the dashboard, as if the page had
        // returned to it.
        shadowOf(dashboard).receiveResult(signIn, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        assertEquals("Authorized", ShadowToast.getTextOfLatestToast());
        RecyclerView list = instagram.findViewById(R.id.recycler_view);
        // Only a request carrying the redirect's token gets the one-item listing, so a single row
        // shows that the token was passed on.
        await(() -> list.getChildCount() == 1);
        assertEquals(View.GONE, instagram.findViewById(R.id.linearlayout_unauthorized_message).getVisibility());
        assertTrue(shown(list.getChildAt(0)).contains("Booth 4 is open"));

        assertLink(dashboard, R.id.item_instagram, SocialFeedFragment.WEBSITE_DIGICON_INSTAGRAM_URL);
    }
}
