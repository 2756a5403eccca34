/*
 * Flat product record that Unity parses. Prices stay strings except the introductory amount and
 * the cycle count. The snake_case names are the JSON keys Gson writes, so renaming a field changes
 * what Unity reads.
 */
package com.prisania.dpgooglebilling;

/**
 * A product's details as Unity reads them, filled from ProductDetails.
 */
public class SkuDetailDto {
    public String productId;
    public String packageName;
    public String type;
    public String title;
    public String description;
    public String price;
    public String price_amount_micros;
    public String price_currency_code;
    public String skuDetailsToken;
    public String original_price;
    public String original_price_micros;
    public String subscriptionPeriod;
    public String freeTrialPeriod;
    public String introductoryPrice;
    public long introductoryPriceAmountMicros;
    public String introductoryPricePeriod;
    public int introductoryPriceCycles;
}
