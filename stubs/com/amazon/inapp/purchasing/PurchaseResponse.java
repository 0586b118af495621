// Stand-in for the Amazon Appstore SDK's purchase answer.
package com.amazon.inapp.purchasing;

public record PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status,
    Receipt receipt) {
  public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

  public String getRequestId() { return requestId; }
  public String getUserId() { return userId; }
  public PurchaseRequestStatus getPurchaseRequestStatus() { return status; }
  public Receipt getReceipt() { return receipt; }
}
