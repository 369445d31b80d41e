package com.dorvanor.conference.pic.instagram;

import retrofit2.Retrofit;

/**
 * Creates Retrofit services for the Instagram API. The system property "instagram.api.url" points
 * the base URL at another server (it must end with "/").
 */
public class InstagramServiceGenerator {

    private static final String BASE_URL = System.getProperty("instagram.api.url", "https://api.instagram.com/");

    private static final Retrofit sRetrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .build();

    public static <S> S createService(Class<S> serviceClass) {
        return sRetrofit.create(serviceClass);
    }
}
