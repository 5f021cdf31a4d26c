// Stand-in for the in-app billing library and the store behind it, which are not rebuilt here.
// The store takes no payment: every purchase request is answered unpaid.
package com.gardenor.G2.Billing;

import android.content.Context;

import com.gardenor.G2.Billing.Internal.AbstractBillingObserver;
import com.gardenor.G2.Billing.Internal.Transaction;

import java.util.ArrayList;
import java.util.List;

public class BillingController
{
  public interface IConfiguration
  {
    byte[] getObfuscationSalt();
    String getPublicKey();
  }

  // Where the app's SharedPreferences record that its transactions were restored
  public static final String PREFERENCES = "billing";
  public static final String RESTORED    = "transactionsRestored";

  private static final List<AbstractBillingObserver> sObservers    = new ArrayList<AbstractBillingObserver>();
  private static final List<Transaction>             sTransactions = new ArrayList<Transaction>();

  // The stand-in's store signs nothing: there is no signature to check with the key, nor to debug
  public static void setDebug(boolean Debug)                  {}
  public static void setConfiguration(IConfiguration Config)  {}
  public static void registerObserver(AbstractBillingObserver Observer)   { sObservers.add(Observer); }
  public static void unregisterObserver(AbstractBillingObserver Observer) { sObservers.remove(Observer); }

  public static void checkBillingSupported(Context context)
  {
    for (AbstractBillingObserver Observer : new ArrayList<AbstractBillingObserver>(sObservers))
      Observer.onBillingChecked(true);
  }

  public static void restoreTransactions(Context context)
  {
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(RESTORED, true).commit();
  }

  // The transactions the store holds: none, as it sells nothing, unless a test adds one to this list
  public static List<Transaction> getTransactions(Context context)
  {
    return sTransactions;
  }

  public static void requestPurchase(Context context, String ItemId)
  {
    for (AbstractBillingObserver Observer : new ArrayList<AbstractBillingObserver>(sObservers))
      Observer.onRequestPurchaseResponse(ItemId, BillingRequest.ResponseCode.RESULT_USER_CANCELED);
  }
}
