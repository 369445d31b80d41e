package com.dorvanor.conference.pic.instagram;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorvanor.conference.pic.R;
import com.dorvanor.conference.pic.helpers.ToastUtil;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Instagram sign-in in a WebView (implicit flow). The redirect carrying #access_token=... is
 * caught here; the token's account is then read from users/self, and both go back to the caller
 * as an InstagramProfile under EXTRA_INSTAGRAM_PROFILE with RESULT_OK.
 * The system properties "instagram.auth.url" and "instagram.api.url" point the sign-in page and
 * the API at another server (each must end with "/").
 */
public class InstagramWebViewActivity extends AppCompatActivity {

    private static final String TAG = "InstagramWebViewActivity";

    public static final String EXTRA_INSTAGRAM_PROFILE = "instagram_profile";

    // Placeholders, never real values: set the client id and registered redirect of your own app.
    private static final String CLIENT_ID = "placeholder-instagram-client-id";
    private static final String REDIRECT_URI = "http://localhost/instagram/redirect";

    // Read for each sign-in, so they follow the settings as they stand.
    private final String authUrl = System.getProperty("instagram.auth.url", "https://api.instagram.com/");
    private final String apiUrl = System.getProperty("instagram.api.url", "https://api.instagram.com/");

    private ProgressBar progressBar;

    public static Intent newIntent(Context context) {
        return new Intent(context, InstagramWebViewActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram_web_view);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        WebView webView = (WebView) findViewById(R.id.web_view_instagram);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(REDIRECT_URI)) {
                    return false;
                }
                int tokenIndex = url.indexOf("#access_token=");
                if (tokenIndex >= 0) {
                    retrieveProfile(url.substring(tokenIndex + "#access_token=".length()));
                } else {
                    // e.g. ?error=access_denied when the user refuses
                    Log.w(TAG, "Instagram sign in refused: " + url);
                    finish();
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(authUrl + "oauth/authorize/?client_id=" + CLIENT_ID
                + "&redirect_uri=" + REDIRECT_URI + "&response_type=token");
    }

    /**
     * Reads the signed-in account and finishes with it and the token.
     */
    private void retrieveProfile(final String accessToken) {
        progressBar.setVisibility(View.VISIBLE);
        Request request = new Request.Builder()
                .url(apiUrl + "v1/users/self/?access_token=" + accessToken)
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Failed to read the Instagram profile", e);
                failed();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject profileJson = new JSONObject()
                            .put("access_token", accessToken)
                            .put("user", new JSONObject(response.body().string()).getJSONObject("data"));
                    final InstagramProfile profile = new Gson().fromJson(profileJson.toString(), InstagramProfile.class);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_OK, new Intent().putExtra(EXTRA_INSTAGRAM_PROFILE, profile));
                            finish();
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "Unexpected Instagram profile answer: " + response.code(), e);
                    failed();
                }
            }
        });
    }

    private void failed() {
        ToastUtil.makeToast(this, "Failed to link. Please try again later.");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
