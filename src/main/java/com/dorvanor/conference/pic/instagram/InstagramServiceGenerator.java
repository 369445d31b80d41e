package com.dorvanor.conference.pic.instagram;

import retrofit2.Retrofit;

/**
 * Creates Retrofit services for the Instagram API. The system property "instagram.api.url" points
 * the base URL at another server (it must end with "/").
 */
public class InstagramServiceGenerator {

    /**
     * The setting is read on each call, so a service follows it as it stands when it is made.
     */
    public static <S> S createService(Class<S> serviceClass) {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("instagram.api.url", "https://api.instagram.com/"))
                .build()
                .create(serviceClass);
    }
}
