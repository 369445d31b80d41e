// Stand-in for Twitter Kit's TwitterApiClient (Twitter Kit is not served here): Retrofit + Gson
// services against the base URL in the system property twitter.api.url (must end in '/'; default
// https://api.twitter.com/). Requests go unsigned: sign-in is a plain stand-in here. In debug mode
// each request and its status are logged through the configured logger.
package com.twitter.sdk.android.core;

import android.util.Log;

import com.twitter.sdk.android.core.services.SearchService;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TwitterApiClient {

    private final Retrofit mRetrofit;

    TwitterApiClient(final TwitterConfig config) {
        OkHttpClient.Builder http = new OkHttpClient.Builder();
        if (config != null && config.debug && config.logger != null) {
            http.addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    okhttp3.Response response = chain.proceed(chain.request());
                    config.logger.log(Log.DEBUG, "Twitter", chain.request().url() + " -> " + response.code());
                    return response;
                }
            });
        }
        mRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("twitter.api.url", "https://api.twitter.com/"))
                .client(http.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public SearchService getSearchService() {
        return mRetrofit.create(SearchService.class);
    }
}
