// Stand-in for the Amazon Appstore SDK's purchase receipt.
package com.amazon.inapp.purchasing;

public record Receipt(String sku, String itemType, String subscriptionPeriod) {
  public String getSku() { return sku; }
  public String getItemType() { return itemType; }
  public String getSubscriptionPeriod() { return subscriptionPeriod; }
}
