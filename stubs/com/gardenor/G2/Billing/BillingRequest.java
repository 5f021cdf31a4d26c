// Stand-in for the in-app billing library's request (see BillingController): the store's answer.
package com.gardenor.G2.Billing;

public class BillingRequest
{
  public enum ResponseCode { RESULT_USER_CANCELED }
}
