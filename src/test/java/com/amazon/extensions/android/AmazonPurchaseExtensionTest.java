/*
 * Drives the context against the stub Appstore SDK under Robolectric, reading the status events
 * the stub FREContext records as "code level". AsyncTask work runs inline, and the main looper is
 * idled after each call, so posted answers arrive before any assertion. PurchasingManager's fields
 * are static, so start resets the user and paid state before each test.
 */
package com.amazon.extensions.android;

import static com.amazon.inapp.purchasing.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.FAILED;
import static com.amazon.inapp.purchasing.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.amazon.inapp.purchasing.*;
import java.util.Arrays;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseExtensionTest {
  private AmazonPurchaseExtensionContext context;

  @Before
  public void start() throws Exception {
    // Runs AsyncTask work on the calling thread, so results are ready once the looper is idled.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    PurchasingManager.userId = "user";
    setPaid(false);
    PurchasingManager.catalogue.put("pro", new Item("pro", "ENTITLED", "$1", "Pro", "No ads"));
    context = (AmazonPurchaseExtensionContext) new AmazonPurchaseExtension().createContext("");
    context.setActivity(Robolectric.buildActivity(Activity.class).get());
    // Leaves SDK_AVAILABLE and the first UPDATE in events; tests that don't check them clear the
    // list first.
    call(context, "init");
  }

  private static void setPaid(boolean paid) throws Exception {
    // paid is a private static field of the stub, so reflection sets it, with a null receiver.
    var field = PurchasingManager.class.getDeclaredField("paid");
    field.setAccessible(true);
    field.set(null, paid);
  }

  static String call(FREContext context, String function, String... args) throws Exception {
    FREObject[] objects = new FREObject[args.length];
    for (int i = 0; i < args.length; i++) objects[i] = FREObject.newObject(args[i]);
    FREObject result = context.getFunctions().get(function).call(context, objects);
    // Delivers whatever PurchasingManager posted to the main looper before returning.
    shadowOf(Looper.getMainLooper()).idle();
    return result == null ? null : result.getAsString();
  }

  private void updates(String user, PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus status,
      String receiptSku, Set<String> revoked) {
    // A null SKU gives an answer with no receipts.
    Set<Receipt> receipts = receiptSku == null ? Set.of() : Set.of(new Receipt(receiptSku, "ENTITLED", null));
    // Calls the observer directly, bypassing PurchasingManager, so the user, status and revoked
    // SKUs can be chosen.
    PurchasingManager.observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse("u", user, status, receipts, revoked));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void assertEvents(String... events) {
    // Compares the whole list in order, then clears it, so each check sees only the events since
    // the last one.
    assertEquals(Arrays.asList(events), context.events);
    context.events.clear();
  }

  @Test
  public void initStoresUserAndSendsUpdates() {
    assertEquals("user", context.getCurrentUser());
    // The user comes from PurchasingManager.userId, and the set is still empty.
    assertEvents("SDK_AVAILABLE true", "UPDATE []");
  }

  @Test
  public void itemData() throws Exception {
    context.events.clear();
    // "gone" is not in the catalogue, so it is listed as unavailable.
    call(context, "getItemData", "pro", "gone");
    assertEvents("ITEM_DATA_SUCCESS {\"items\":{\"pro\":{\"title\":\"Pro\",\"description\":\"No ads\","
        + "\"price\":\"$1\",\"itemType\":\"ENTITLED\"}},\"unavailableSkus\":[\"gone\"]}");
    PurchasingManager.observer.onItemDataResponse(
        new ItemDataResponse("i", ItemDataResponse.ItemDataRequestStatus.FAILED, null, null));
    // A failed answer sends an empty level, leaving a trailing space.
    assertEvents("ITEM_DATA_FAILED ");
  }

  @Test
  public void purchase() throws Exception {
    context.events.clear();
    // paid is false, so the purchase fails and the event carries the returned request id.
    String id = call(context, "purchase", "pro");
    assertEvents("PURCHASE_FAILED " + id);
    id = call(context, "purchase", "gone");
    assertEvents("PURCHASE_INVALID_SKU " + id);
    setPaid(true);
    call(context, "purchase", "pro");
    // Success sends the SKU, then an UPDATE that already lists it.
    assertEvents("PURCHASE_SUCCESS pro", "UPDATE [\"pro\"]");
    PurchasingManager.observer.onPurchaseResponse(
        new PurchaseResponse("a", "user", PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED, null));
    shadowOf(Looper.getMainLooper()).idle();
    // ALREADY_ENTITLED carries the request id "a" and leaves the set unchanged.
    assertEvents("PURCHASE_ALREADY_ENTITLED a", "UPDATE [\"pro\"]");
  }

  @Test
  public void purchaseUpdates() {
    updates("user", SUCCESSFUL, "gold", Set.of());
    updates("user", SUCCESSFUL, "pro", Set.of("gold"));
    updates("user", FAILED, "gold", Set.of());
    // The expected events hold nothing for this answer, and the next update for user still lists
    // pro. An answer for a user who is not the current one therefore leaves the set untouched.
    updates("other", SUCCESSFUL, "gold", Set.of("pro"));
    // The FAILED answer gives PURCHASE_UPDATES_FAILED and no UPDATE.
    assertEvents("SDK_AVAILABLE true", "UPDATE []", "UPDATE [\"gold\"]", "UPDATE [\"pro\"]", "PURCHASE_UPDATES_FAILED ");
    updates("user", SUCCESSFUL, null, Set.of());
    assertEvents("UPDATE [\"pro\"]");
  }

  @Test
  public void purchaseForAnotherUserSwitchesUser() {
    updates("user", SUCCESSFUL, "gold", Set.of());
    context.events.clear();
    PurchasingManager.userId = "other";
    PurchasingManager.observer.onPurchaseResponse(new PurchaseResponse("p", "other",
        PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt("pro", "ENTITLED", null)));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("other", context.getCurrentUser());
    // gold, entitled to user, is gone after the switch, and only pro is listed.
    assertEvents("PURCHASE_SUCCESS pro", "UPDATE [\"pro\"]", "UPDATE [\"pro\"]");
  }
}
