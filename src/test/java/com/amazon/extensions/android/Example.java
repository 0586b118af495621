/*
 * Plays the AIR runtime's part once, with a two-item catalogue, and prints each recorded event.
 * Nothing sets paid here, so the pro purchase fails. silver, absent from the catalogue, is
 * reported unavailable and its purchase gives PURCHASE_INVALID_SKU.
 */
package com.amazon.extensions.android;

import static com.amazon.extensions.android.AmazonPurchaseExtensionTest.call;

import android.app.Activity;
import com.adobe.fre.FREContext;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Does the AIR runtime's part: mvn -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {
  private final FREContext context = new AmazonPurchaseExtension().createContext("");

  @Test
  public void run() throws Exception {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    PurchasingManager.catalogue.put("gold", new Item("gold", "CONSUMABLE", "$0.99", "Gold", "100 coins"));
    PurchasingManager.catalogue.put("pro", new Item("pro", "ENTITLED", "$4.99", "Pro", "No ads"));
    // setup() takes the Activity through its full start.
    context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
    call(context, "init");
    call(context, "getItemData", "gold", "pro", "silver");
    call(context, "purchase", "pro");
    call(context, "purchase", "silver");
    context.events.forEach(System.out::println);
  }
}
