/*
 * Initialize's success reply: purchases, history and product details, each element itself JSON.
 */
package com.prisania.dpgooglebilling;

import java.util.List;

public class InitializationResponseData {
    public List<String> purchases;
    public List<String> purchasesHistoryRecords;
    public List<String> skuDetails;
}
