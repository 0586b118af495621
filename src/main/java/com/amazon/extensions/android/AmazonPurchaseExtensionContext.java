/*
 * Connects AIR function calls to the Appstore purchasing API and turns the answers into status
 * events. getFunctions exposes init, getItemData and purchase. Answers reach this context only
 * through the observer that init registers with this context, so init comes first. The entitled
 * SKUs and current user are shared state guarded by the context's lock, and update reports them as
 * a JSON array.
 */
package com.amazon.extensions.android;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The context whose functions the AIR application calls; it tells the Appstore's answers, which the
 * observer hands on from background threads, by status events.
 */
public class AmazonPurchaseExtensionContext extends FREContext {
  private static final String TAG = "Amazon-IAP";

  /** Request id to SKU of each purchase request. */
  final Map<String, String> requestIds = new ConcurrentHashMap<>();
  /**
   * Sorted, so UPDATE lists SKUs in a fixed order, e.g. ["gold","pro"]; only synchronized methods
   * touch it.
   */
  private final Set<String> entitledSkus = new TreeSet<>();
  private String currentUser;

  @Override
  public Map<String, FREFunction> getFunctions() {
    // A fresh map on each call; each lambda ignores its context argument and works on this
    // instance.
    Map<String, FREFunction> functions = new HashMap<>();
    functions.put("init", (context, args) -> {
      // Registers a new observer on every call, each one bound to this context.
      PurchasingManager.registerObserver(new AmazonPurchaseObserver(this));
      return null;
    });
    functions.put("getItemData", (context, args) -> {
      try {
        // One SKU per argument; the set drops duplicates, so two "pro" arguments ask for one item.
        Set<String> skus = new HashSet<>();
        for (FREObject arg : args) skus.add(arg.getAsString());
        PurchasingManager.initiateItemDataRequest(skus);
      } catch (Exception e) {
        // Any failure is only logged, and the function returns null with no status event.
        Log.e(TAG, "getItemData", e);
      }
      return null;
    });
    functions.put("purchase", (context, args) -> {
      try {
        // Reads only the first argument; a missing one throws and ends in the catch below. The
        // returned id is what the failure events carry, while PURCHASE_SUCCESS carries the SKU.
        String sku = args[0].getAsString(), requestId = PurchasingManager.initiatePurchaseRequest(sku);
        requestIds.put(requestId, sku);
        return FREObject.newObject(requestId);
      } catch (Exception e) {
        Log.e(TAG, "purchase", e);
        return null;
      }
    });
    return functions;
  }

  @Override
  public void dispose() {}

  public synchronized String getCurrentUser() {
    return currentUser;
  }

  /** A different user starts with no entitled SKUs. */
  public synchronized void setCurrentUser(String userId) {
    // The first call finds currentUser null and clears; switching from user to other drops user's
    // SKUs, repeating user keeps them.
    if (!userId.equals(currentUser)) {
      entitledSkus.clear();
    }
    currentUser = userId;
  }

  public void onSdkAvailable(boolean isSandboxMode) {
    dispatchStatusEventAsync("SDK_AVAILABLE", String.valueOf(isSandboxMode));
  }

  public void onItemDataSuccess(Map<String, Item> itemData, Set<String> unavailableSkus) {
    try {
      JSONObject items = new JSONObject();
      for (Item item : itemData.values()) {
        // Keyed by SKU, so a later item with the same SKU replaces an earlier one.
        items.put(item.getSku(), new JSONObject()
            .put("title", item.getTitle())
            .put("description", item.getDescription())
            .put("price", item.getPrice())
            .put("itemType", item.getItemType()));
      }
      dispatchStatusEventAsync("ITEM_DATA_SUCCESS", new JSONObject()
          .put("items", items)
          .put("unavailableSkus", new JSONArray(unavailableSkus))
          .toString());
    } catch (JSONException e) {
      Log.e(TAG, "onItemDataSuccess", e);
    }
  }

  public void onItemDataFailed() {
    dispatchStatusEventAsync("ITEM_DATA_FAILED", "");
  }

  public synchronized void onPurchaseSuccess(Receipt receipt) {
    // Added under the lock before the event, so a following update() includes it; this method
    // sends no UPDATE itself.
    entitledSkus.add(receipt.getSku());
    dispatchStatusEventAsync("PURCHASE_SUCCESS", receipt.getSku());
  }

  public void onPurchaseFailed(String requestId) {
    dispatchStatusEventAsync("PURCHASE_FAILED", requestId);
  }

  public void onPurchaseInvalidSku(String requestId) {
    dispatchStatusEventAsync("PURCHASE_INVALID_SKU", requestId);
  }

  public void onPurchaseAlreadyEntitled(String requestId) {
    dispatchStatusEventAsync("PURCHASE_ALREADY_ENTITLED", requestId);
  }

  /**
   * Receipts are added before revocations are removed, so a SKU both bought and revoked ends up
   * absent; {gold} with receipt pro and revoked gold becomes {pro}. Sends no event; update()
   * reports the result.
   */
  public synchronized void onPurchaseUpdate(Set<Receipt> receipts, Set<String> revokedSkus) {
    for (Receipt receipt : receipts) {
      entitledSkus.add(receipt.getSku());
    }
    entitledSkus.removeAll(revokedSkus);
  }

  public void onPurchaseUpdateFailed() {
    dispatchStatusEventAsync("PURCHASE_UPDATES_FAILED", "");
  }

  /** Tells the application the current user's entitled SKUs. */
  public synchronized void update() {
    dispatchStatusEventAsync("UPDATE", new JSONArray(entitledSkus).toString());
  }
}
