package com.dorvanor.conference.pic.instagram;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Instagram API v1 calls. Bodies are returned raw; callers parse the JSON themselves.
 */
public interface InstagramService {

    /**
     * Recent media carrying the tag. Answered with 400 when the access token is missing or invalid.
     */
    @GET("v1/tags/{tag}/media/recent")
    Call<ResponseBody> getInstagramTagRecentMedia(@Path("tag") String tag, @Query("access_token") String accessToken);
}
