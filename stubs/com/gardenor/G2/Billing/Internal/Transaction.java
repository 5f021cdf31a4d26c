// Stand-in for the in-app billing library's transaction (see BillingController).
package com.gardenor.G2.Billing.Internal;

public class Transaction
{
  public enum PurchaseState { PURCHASED, CANCELLED }

  public String        productId;
  public PurchaseState purchaseState;
}
