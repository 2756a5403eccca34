/*
 * Purchase reply: the response code and the bought purchases as JSON strings.
 */
package com.prisania.dpgooglebilling;

import java.util.List;

public class PurchasingResponseData {
    public int code;
    public List<String> purchases;
}
