/*
 * QueryPurchasesJson reply: owned purchases and history records, each as a JSON string.
 */
package com.prisania.dpgooglebilling;

import java.util.List;

public class QueryPurchasesAndHistoryResponseData {
    public List<String> purchases;
    public List<String> purchasesHistoryRecords;
}
