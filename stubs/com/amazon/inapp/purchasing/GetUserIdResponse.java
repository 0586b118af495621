// Stand-in for the Amazon Appstore SDK's user id answer.
package com.amazon.inapp.purchasing;

public record GetUserIdResponse(String requestId, GetUserIdRequestStatus status, String userId) {
  public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

  public String getRequestId() { return requestId; }
  public GetUserIdRequestStatus getUserIdRequestStatus() { return status; }
  public String getUserId() { return userId; }
}
