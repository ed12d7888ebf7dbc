// Stand-in for the store's in-app billing: no store can be reached in this build (see README).
// Everything is unpaid: setup succeeds, the inventory prices each queried SKU and holds no purchase,
// and a purchase flow ends with -1005 (cancelled). Only a test's own setPaid call marks a SKU as
// bought. Listeners are called back through the main looper, as the store does. It makes and checks
// no key.
package com.talmelia.pdf2word.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

    private static final Set<String> paidSkus = new HashSet<>();

    public boolean setupDone;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests: marks the SKU as bought, or as not bought.
     */
    public static void setPaid(String sku, boolean paid) {
        if (paid) {
            paidSkus.add(sku);
        } else {
            paidSkus.remove(sku);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        setupDone = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(0));
            }
        });
    }

    /**
     * Runs without setup done, unlike the real IabHelper, whose queryInventoryAsync and
     * launchPurchaseFlow throw IllegalStateException then.
     */
    public void queryInventoryAsync(boolean querySkuDetails, final List<String> skus,
                                    final OnQueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                for (String sku : skus) {
                    inventory.skuDetails.put(sku, new SkuDetails(sku, sku.contains("lifetime") ? "$4.99" : "$9.99"));
                    if (paidSkus.contains(sku)) {
                        inventory.purchases.add(sku);
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(0), inventory);
            }
        });
    }

    /**
     * Activity, request code and extra data are ignored; no store screen opens.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (paidSkus.contains(sku)) {
                    listener.onIabPurchaseFinished(new IabResult(0), new Purchase(sku));
                } else {
                    listener.onIabPurchaseFinished(new IabResult(-1005), null);
                }
            }
        });
    }

    /**
     * Always false, unlike the real IabHelper, which returns true for its own request code and
     * delivers the purchase result here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        setupDone = false;
    }
}
