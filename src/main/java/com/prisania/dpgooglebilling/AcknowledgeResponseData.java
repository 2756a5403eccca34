/*
 * Gson shape of an acknowledge reply: the response code and the product id.
 */
package com.prisania.dpgooglebilling;

public class AcknowledgeResponseData {
    public int code;
    public String productId;
}
