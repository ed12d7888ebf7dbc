// Part of the in-app billing stand-in (see IabHelper).
package com.talmelia.pdf2word.iap;

public class Purchase {

    private final String sku;

    /**
     * Only the SKU; no JSON, order, token or signature.
     */
    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
