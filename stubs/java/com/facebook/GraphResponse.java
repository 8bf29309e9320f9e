// Stand-in for the Facebook SDK's Graph response: the raw JSON body and, on failure, its error.
package com.facebook;

public final class GraphResponse {
    private final String mRawResponse;
    private final FacebookRequestError mError;

    GraphResponse(String rawResponse, FacebookRequestError error) {
        mRawResponse = rawResponse;
        mError = error;
    }

    public String getRawResponse() {
        return mRawResponse;
    }

    public FacebookRequestError getError() {
        return mError;
    }
}
