/*
 * In-app message reply: the status name and the purchase token it concerns.
 */
package com.prisania.dpgooglebilling;

public class InAppMessageResponseData {
    public String status;
    public String purchaseToken;
}
