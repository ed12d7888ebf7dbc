// Part of the in-app billing stand-in (see IabHelper).
package com.talmelia.pdf2word.iap;

public class SkuDetails {

    private final String sku;
    private final String price;

    /**
     * Built from two strings, not store JSON; no title.
     */
    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
