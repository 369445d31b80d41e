// Stand-in for the LinkedIn mobile SDK's APIHelper (the SDK is not served here): a real GET of the
// URL on a background thread, the result delivered on the main thread. When the system property
// linkedin.api.url is set (e.g. http://127.0.0.1:8080), it replaces the URL's scheme and host. The
// signed-in member's access token goes with it as a bearer token.
package com.linkedin.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class APIHelper {

    private static APIHelper sInstance;

    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized APIHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new APIHelper();
        }
        return sInstance;
    }

    public void getRequest(Context context, String url, final ApiListener apiListener) {
        String base = System.getProperty("linkedin.api.url");
        if (base != null) {
            try {
                url = base.replaceAll("/+$", "") + new URL(url).getFile();
            } catch (MalformedURLException e) {
                deliverError(apiListener, new LIApiError("Bad URL: " + url, e));
                return;
            }
        }
        Request.Builder request = new Request.Builder().url(url).header("x-li-format", "json");
        String token = LISessionManager.getInstance(context).getSession().getAccessToken();
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        mClient.newCall(request.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String body = response.body().string();
                if (response.isSuccessful()) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            apiListener.onApiSuccess(new ApiResponse(code, body));
                        }
                    });
                } else {
                    deliverError(apiListener, new LIApiError("HTTP " + code + ": " + body, null));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(apiListener, new LIApiError(e.getMessage(), e));
            }
        });
    }

    private void deliverError(final ApiListener apiListener, final LIApiError error) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                apiListener.onApiError(error);
            }
        });
    }
}
