// Stand-in for the Amazon Appstore SDK's purchase updates answer.
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Lacks the SDK class's getOffset and isMore paging accessors.
 */
public record PurchaseUpdatesResponse(String requestId, String userId,
    PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, Set<String> revokedSkus) {
  public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

  public String getRequestId() { return requestId; }
  public String getUserId() { return userId; }
  public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return status; }
  public Set<Receipt> getReceipts() { return receipts; }
  public Set<String> getRevokedSkus() { return revokedSkus; }
}
