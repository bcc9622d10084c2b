// Stand-in for Amazon In-App Purchasing v1: the answer to a user id request.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

    /**
     * Only SUCCESSFUL here; Amazon's v1 library also has FAILED.
     */
    public enum GetUserIdRequestStatus { SUCCESSFUL }

    private final String requestId;
    private final GetUserIdRequestStatus status;
    private final String userId;

    GetUserIdResponse(String requestId, GetUserIdRequestStatus status, String userId) {
        this.requestId = requestId;
        this.status = status;
        this.userId = userId;
    }

    public String getRequestId() {
        return requestId;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }
}
