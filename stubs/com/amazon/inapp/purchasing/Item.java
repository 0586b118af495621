// Stand-in for the Amazon Appstore SDK's catalogue item.
package com.amazon.inapp.purchasing;

public record Item(String sku, String itemType, String price, String title, String description) {
  public String getSku() { return sku; }
  public String getItemType() { return itemType; }
  public String getPrice() { return price; }
  public String getTitle() { return title; }
  public String getDescription() { return description; }
}
