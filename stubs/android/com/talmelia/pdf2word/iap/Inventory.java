// Part of the in-app billing stand-in (see IabHelper).
package com.talmelia.pdf2word.iap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Inventory {

    final Map<String, SkuDetails> skuDetails = new HashMap<>();
    /**
     * Only SKUs, so no getPurchase as the real Inventory has.
     */
    final Set<String> purchases = new HashSet<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return purchases.contains(sku);
    }
}
