/*
 * Names the Unity object and the callback methods that billing replies go to. It also holds the
 * product ids, split into a one-time list and a subscription list.
 */
package com.prisania.dpgooglebilling;

import java.util.List;

/**
 * Parsed by Gson from the JSON that Unity passes to Initialize and QueryPurchasesJson.
 */
public class DPGoogleBillingConfiguration {
    public String unityGameObjectName;
    public String initializeSuccessCallbackMethodName;
    public String initializeFailedCallbackMethodName;
    public String purchaseSuccessCallbackMethodName;
    public String purchaseFailedCallbackMethodName;
    public String purchasesQueriedCallbackMethodName;
    public List<String> iapSkuProductsIds;
    public List<String> subscriptionProductsIds;
}
