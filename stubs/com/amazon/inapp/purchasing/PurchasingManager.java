// Stand-in for the Amazon Appstore SDK's requests, a billing service that is not rebuilt: it answers
// the kept observer on the main looper from the catalogue that its caller fills, and answers unpaid.
package com.amazon.inapp.purchasing;

import static com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus.FAILED;
import static com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
import static com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;

import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class PurchasingManager {
  public static final Map<String, Item> catalogue = new ConcurrentHashMap<>();
  public static volatile String userId = "user";
  public static volatile BasePurchasingObserver observer;
  private static volatile boolean paid;
  private static final AtomicInteger requests = new AtomicInteger();

  private static void answer(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  private static String newId() {
    return String.valueOf(requests.incrementAndGet());
  }

  public static void registerObserver(BasePurchasingObserver purchasingObserver) {
    observer = purchasingObserver;
    // Always reports sandbox mode here, while the real SDK reports false outside its test
    // environment.
    answer(() -> observer.onSdkAvailable(true));
  }

  public static String initiateGetUserIdRequest() {
    String id = newId(), user = userId;
    answer(() -> observer.onGetUserIdResponse(
        new GetUserIdResponse(id, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, user)));
    return id;
  }

  public static String initiateItemDataRequest(Set<String> skus) {
    String id = newId();
    Map<String, Item> items = new HashMap<>();
    Set<String> unavailable = new HashSet<>();
    for (String sku : skus) {
      if (catalogue.containsKey(sku)) items.put(sku, catalogue.get(sku)); else unavailable.add(sku);
    }
    answer(() -> observer.onItemDataResponse(new ItemDataResponse(id, unavailable.isEmpty()
        ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
        : ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, items, unavailable)));
    return id;
  }

  public static String initiatePurchaseRequest(String sku) {
    String id = newId(), user = userId;
    Item item = catalogue.get(sku);
    // Decided at once from the catalogue and paid, without the purchase screen the real SDK shows.
    PurchaseResponse.PurchaseRequestStatus status = item == null ? INVALID_SKU : paid ? SUCCESSFUL : FAILED;
    Receipt receipt = status == SUCCESSFUL ? new Receipt(sku, item.getItemType(), null) : null;
    answer(() -> observer.onPurchaseResponse(new PurchaseResponse(id, user, status, receipt)));
    return id;
  }

  /**
   * Ignores the offset and always answers with no receipts or revoked SKUs, unlike the real SDK.
   */
  public static String initiatePurchaseUpdatesRequest(Offset offset) {
    String id = newId(), user = userId;
    answer(() -> observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, user,
        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, Set.of(), Set.of())));
    return id;
  }
}
