// Stand-in for the in-app billing library's observer (see BillingController), which the game
// implements to hear the store's answers.
package com.gardenor.G2.Billing.Internal;

import android.app.Activity;
import android.content.Context;

import com.gardenor.G2.Billing.BillingController;
import com.gardenor.G2.Billing.BillingRequest;

public abstract class AbstractBillingObserver
{
  protected Activity activity;

  public AbstractBillingObserver(Activity activity) { this.activity = activity; }

  public boolean isTransactionsRestored()
  {
    return activity.getSharedPreferences(BillingController.PREFERENCES, Context.MODE_PRIVATE)
                   .getBoolean(BillingController.RESTORED, false);
  }

  public abstract void onBillingChecked(boolean supported);
  public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);
  public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);
}
