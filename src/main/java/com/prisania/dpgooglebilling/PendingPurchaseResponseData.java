/*
 * Purchase reply carrying one purchase's JSON and whether it is still pending.
 */
package com.prisania.dpgooglebilling;

public class PendingPurchaseResponseData {
    public int code;
    public String purchaseJson;
    public boolean isPending;
}
