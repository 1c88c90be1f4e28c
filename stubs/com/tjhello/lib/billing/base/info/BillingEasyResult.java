/*
 * Stand-in for BillingEasy's result of a store call (the billing library is not served here).
 */
package com.tjhello.lib.billing.base.info;

public class BillingEasyResult {

    public final boolean isSuccess;
    public final int responseCode;
    public final String responseMsg;

    public BillingEasyResult(boolean isSuccess, int responseCode, String responseMsg) {
        this.isSuccess = isSuccess;
        this.responseCode = responseCode;
        this.responseMsg = responseMsg;
    }
}
