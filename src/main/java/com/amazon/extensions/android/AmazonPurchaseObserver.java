/*
 * Receives the Amazon Appstore's in-app purchasing callbacks and forwards their outcomes to the
 * extension context. Each callback logs the response and passes it to its own AsyncTask. The
 * task's doInBackground checks the status and calls the matching success or failure method on the
 * context. Its onPostExecute then starts follow-up work on the UI thread, such as a
 * purchase-updates request or a call to update(). The current user id is kept in the context and
 * decides whose per-user offset is read and whether purchase updates are acted on.
 */
package com.amazon.extensions.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

import java.util.Map;
import java.util.Set;

/**
 * The purchase observer, receives purchase events when the Amazon Appstore responds to one of our
 * requests.
 */
public class AmazonPurchaseObserver extends BasePurchasingObserver {
  /**
   * Key under which a purchase-updates offset string is read from a preferences file named after
   * the current user.
   */
  private static final String OFFSET = "offset";
  private static final String TAG = "Amazon-IAP";

  private final AmazonPurchaseExtensionContext extensionContext;
  /**
   * Activity captured at construction; the preferences holding each user's offset are opened
   * through it.
   */
  private final Activity flashActivity;

  /**
   * Constructor. Creates the new instance of the purchase observer.
   */
  public AmazonPurchaseObserver(AmazonPurchaseExtensionContext extensionContext) {
    // The base observer is built with the context's activity, the same one kept in flashActivity.
    super(extensionContext.getActivity());
    this.extensionContext = extensionContext;
    this.flashActivity = extensionContext.getActivity();
  }


  /*
   * (non-Javadoc)
   * @see
   * com.amazon.inapp.purchasing.PurchasingObserver#onSdkAvailable(boolean)
   */
  @Override
  public void onSdkAvailable(boolean isSandboxMode) {
    Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);

    // Call getUserId as soon as the SDK is available
    PurchasingManager.initiateGetUserIdRequest();
    // The user id request is already started when the context hears of availability; its answer
    // arrives later through onGetUserIdResponse.
    extensionContext.onSdkAvailable(isSandboxMode);
	}


  /*
   * (non-Javadoc)
   * @see
   * com.amazon.inapp.purchasing.PurchasingObserver#onGetUserIdResponse(com
   * .amazon.inapp.purchasing.GetUserIdResponse)
   */
  @Override
  public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
    Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
    Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
    Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
		// Storing the user and requesting updates happen in GetUserIdAsyncTask, not on the
		// callback thread.
		new GetUserIdAsyncTask().execute(getUserIdResponse);
	}

  /*
   * (non-Javadoc)
   * @see
   * com.amazon.inapp.purchasing.PurchasingObserver#onItemDataResponse(com.
   * amazon.inapp.purchasing.ItemDataResponse)
   */
  @Override
  public void onItemDataResponse(ItemDataResponse itemDataResponse) {
    Log.v(TAG, "onItemDataResponse recieved");
    Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
    Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
		new ItemDataAsyncTask().execute(itemDataResponse);
	}

  /*
   * (non-Javadoc)
   * @see
   * com.amazon.inapp.purchasing.PurchasingObserver#onPurchaseResponse(com
   * .amazon.inapp.purchasing.PurchaseResponse)
   */
  @Override
  public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    Log.v(TAG, "onPurchaseResponse recieved");
    Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
		new PurchaseAsyncTask().execute(purchaseResponse);
	}

  /*
   * (non-Javadoc)
   * @see com.amazon.inapp.purchasing.PurchasingObserver#
   * onPurchaseUpdatesResponse
   * (com.amazon.inapp.purchasing.PurchaseUpdatesResponse)
   */
  @Override
  public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    Log.v(
            TAG,
            "onPurchaseUpdatesRecived recieved: Response -"
                    + purchaseUpdatesResponse);
    Log.v(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
    Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());
		new PurchaseUpdatesAsyncTask().execute(purchaseUpdatesResponse);
	}

  /**
   * Stores the user id and requests purchase updates from the stored offset, offloaded to a
   * background thread.
   */
  private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {
    @Override
    protected Boolean doInBackground(GetUserIdResponse...responses) {
      // execute passes exactly one response, so only index 0 is read.
      final GetUserIdResponse getUserIdResponse = responses[0];
      if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
        // Set before onPostExecute runs, which reads it back to pick the preferences file;
        // purchase and update responses are later compared against it.
        extensionContext.setCurrentUser(getUserIdResponse.getUserId());
        return true;
      }

      Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
      return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      // On failure no purchase-updates request is made, so receipts are only fetched once a user
      // id is known.
      if (result) {
        final String currentUser = extensionContext.getCurrentUser();
        final Context applicationContext = flashActivity.getApplicationContext();
        // Preferences are named after the user id, so each user keeps a separate offset. When none
        // is stored, the request starts from Offset.BEGINNING and asks for the full history.
        final SharedPreferences prefs = applicationContext
                .getSharedPreferences(currentUser, Context.MODE_PRIVATE);
        final String offSetStored = prefs.getString(OFFSET, Offset.BEGINNING.toString());
        Offset offset = Offset.fromString(offSetStored);
        PurchasingManager.initiatePurchaseUpdatesRequest(offset);
      }
    }
  }


  /**
   * Proccess the items data response, offloaded to a background thread.
   * Offloaded so that the UI won't lock up while reading in the items data.
   */
  private class ItemDataAsyncTask extends AsyncTask<ItemDataResponse, Void, Void> {

    @Override
    protected Void doInBackground(ItemDataResponse...responses) {
      // SUCCESSFUL and SUCCESSFUL_WITH_UNAVAILABLE_SKUS both go on to log and report the item
      // data. FAILED reports onItemDataFailed. Any other status reports nothing to the context.
      switch (responses[0].getItemDataRequestStatus()) {
        case SUCCESSFUL:
          break;
        case FAILED:
          extensionContext.onItemDataFailed();
          return null;
        case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
          // Get unavailable skus
          final Set<String> unavailableSkus = responses[0].getUnavailableSkus();
          for (String sku : unavailableSkus) {
            Log.v(TAG, "Unavailable SKU:" + sku);
          }
          break;
        default:
          return null;
      }

      final Map<String, Item> itemData = responses[0].getItemData();
      for (String key : itemData.keySet()) {
        final Item item = itemData.get(key);
        Log.v(TAG, String.format(
                "Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                item.getTitle(), item.getItemType(), item.getSku(), item
                        .getPrice(), item.getDescription()));
      }
      // The unavailable SKU set is passed in both success cases; the context receives whatever the
      // response holds.
      extensionContext.onItemDataSuccess(itemData, responses[0].getUnavailableSkus());
      return null;
    }
  }

  /**
   * Processes the purchase response, offloaded to a background thread.
   */
  private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

    @Override
    protected Boolean doInBackground(PurchaseResponse...responses) {
      final PurchaseResponse purchaseResponse = responses[0];

      final String userId = extensionContext.getCurrentUser();
      // A null current user also counts as different, because equals(null) returns false. The
      // response's user then becomes current.
      if (!purchaseResponse.getUserId().equals(userId)) {
        // Different user, swap & request latest receipts
        extensionContext.setCurrentUser(purchaseResponse.getUserId());
        final SharedPreferences sharedPreferences = flashActivity
                .getSharedPreferences(extensionContext.getCurrentUser(), Context.MODE_PRIVATE);
        final String offSetStored = sharedPreferences.getString(OFFSET, Offset.BEGINNING.toString());
        Offset offset = Offset.fromString(offSetStored);
        // The updates request is started here, before the purchase status below is handled. Its
        // response is checked against the user id just stored.
        PurchasingManager.initiatePurchaseUpdatesRequest(offset);
      }

      // The returned flag decides whether onPostExecute calls update(). It is true only for
      // SUCCESSFUL and ALREADY_ENTITLED.
      switch (purchaseResponse.getPurchaseRequestStatus()) {
        case SUCCESSFUL:
          // Hand the receipt to the extension context
          final Receipt receipt = purchaseResponse.getReceipt();
          printReceipt(receipt);
          extensionContext.onPurchaseSuccess(receipt);
          return true;
        case FAILED:
          // requestIds is looked up only for the log text. The context is told by request id
          // alone.
          Log.v(TAG, "Failed purchase for request" + extensionContext.requestIds.get(purchaseResponse.getRequestId()));
          extensionContext.onPurchaseFailed(purchaseResponse.getRequestId());
          return false;
        case INVALID_SKU:
          Log.v(TAG, "Invalid Sku for request " + extensionContext.requestIds.get(purchaseResponse.getRequestId()));
          extensionContext.onPurchaseInvalidSku(purchaseResponse.getRequestId());
          return false;
        case ALREADY_ENTITLED:
          // Entitlement already exists for user
          extensionContext.onPurchaseAlreadyEntitled(purchaseResponse.getRequestId());
          return true;
        default:
          return false;
      }
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      if (result) {
        // Runs on the UI thread after a successful or already-entitled purchase.
        extensionContext.update();
      }
    }
  }

  /*
   * Processes the purchase updates response (receipts and revoked skus),
   * offloaded to a background thread
   */
  private class PurchaseUpdatesAsyncTask extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {
    @Override
    protected Boolean doInBackground(PurchaseUpdatesResponse...responses) {
      final PurchaseUpdatesResponse purchaseUpdatesResponse = responses[0];
      final String userId = extensionContext.getCurrentUser();
      // If no current user is set yet, the comparison fails and the response is dropped. No
      // context callback is made, not even onPurchaseUpdateFailed.
      if (!purchaseUpdatesResponse.getUserId().equals(userId)) {
        // Different user, we shouldn't perform actions because updates is for the wrong user.
        return false;
      }

      // Statuses other than SUCCESSFUL and FAILED fall through to the final false, so the context
      // is not notified and update() is skipped.
      switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
        case SUCCESSFUL:
          extensionContext.onPurchaseUpdate(purchaseUpdatesResponse.getReceipts(), purchaseUpdatesResponse.getRevokedSkus());
          return true;
        case FAILED:
          extensionContext.onPurchaseUpdateFailed();
          return false;
      }
      return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      if (result) {
        // update() follows only a successful updates response for the current user.
        extensionContext.update();
      }
    }
  }

  private void printReceipt(Receipt receipt) {
    // Used only for logging the receipt of a successful purchase before it is handed to the
    // context.
    Log.v(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s", receipt.getItemType(), receipt.getSku(), receipt.getSubscriptionPeriod()));
  }
}
