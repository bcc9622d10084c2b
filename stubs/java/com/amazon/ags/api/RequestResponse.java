// Stand-in for Amazon GameCircle's response (com.amazon.ags.api.RequestResponse).
package com.amazon.ags.api;

public class RequestResponse {
    private final boolean error;

    public RequestResponse(boolean error) {
        this.error = error;
    }

    public boolean isError() {
        return error;
    }
}
