// Stand-in for the LinkedIn mobile SDK's ApiResponse (the SDK is not served here): status and body
// of an API call.
package com.linkedin.platform.listeners;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {

    private final int mStatusCode;
    private final String mResponseData;

    public ApiResponse(int statusCode, String responseData) {
        mStatusCode = statusCode;
        mResponseData = responseData;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getResponseDataAsString() {
        return mResponseData;
    }

    /** The body as JSON, or null if it is not a JSON object. */
    public JSONObject getResponseDataAsJson() {
        try {
            return new JSONObject(mResponseData);
        } catch (JSONException e) {
            return null;
        }
    }
}
