/*
 * Shows which one-time purchases the user owns and offers the ones they still lack, using an
 * in-app billing helper. onCreate binds the views and builds the product ID list, then starts
 * helper setup. When setup succeeds, an inventory query caches prices in ProgressTracker and
 * writes ownership flags to ConversionRepository, and refreshOffers redraws the screen from those
 * two stores. Tapping an offer card launches a purchase flow; its result returns through
 * onActivityResult to the helper and then to one of two purchase listeners, which log an event,
 * update the flags and redraw. While the screen is visible, it also cancels a private ordered
 * notification broadcast.
 */
package com.talmelia.pdf2word.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import app.tracking.api.client.FileDownloader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.talmelia.pdf2word.R;
import com.talmelia.pdf2word.iap.IabHelper;
import com.talmelia.pdf2word.iap.IabResult;
import com.talmelia.pdf2word.iap.Inventory;
import com.talmelia.pdf2word.iap.Purchase;
import com.talmelia.pdf2word.iap.SkuDetails;
import com.talmelia.pdf2word.models.ConversionRepository;
import com.talmelia.pdf2word.models.EventParams;
import com.talmelia.pdf2word.models.ProgressTracker;

import java.util.ArrayList;

/**
 * The billing helper is created in onCreate and disposed and nulled in onDestroy, so every use of
 * iabHelper outside those two methods must allow for null.
 */
public class PurchasesActivity extends AppCompatActivity {

    /**
     * Holds the lifetime and extension ownership flags plus the user, install and offer-index
     * values. The billing listeners write it and refreshOffers reads it.
     */
    private ConversionRepository preferences;
    private LinearLayout pdfToWordPurchaseLayout;
    private LinearLayout noPurchasesLayout;
    /**
     * Visible only when the extension flag is set and at least one flag is true; refreshOffers
     * toggles it alongside pdfToWordPurchaseLayout.
     */
    private LinearLayout allConversionsPurchaseLayout;
    /**
     * Offer cards carry click listeners that refreshOffers installs; each one launches a purchase
     * flow for the SKU chosen by the current offer index.
     */
    private CardView allConversionsPackOffer;
    private CardView pdfToWordOffer;
    /**
     * Shown in place of the price text when no price has been cached in ProgressTracker yet.
     */
    private ImageView allConversionsPackShoppingIcon;
    private ImageView pdfToWordShoppingIcon;
    private TextView allConversionsPackPrice;
    private TextView pdfToWordPrice;
    /**
     * refreshOffers hides this only when both products are owned; in every other state it ends up
     * visible.
     */
    private TextView estoreTextView;
    /**
     * Null after onDestroy, which is why the click handlers test it before use.
     */
    private IabHelper iabHelper;
    /**
     * The four listeners are assigned in setupPurchaseListeners after startSetup has already been
     * called. Only the two purchase listeners and the inventory listener receive results;
     * setupFinishedListener is used when a tap retries setup.
     */
    private IabHelper.OnIabPurchaseFinishedListener lifetimePurchaseListener;
    private IabHelper.OnIabPurchaseFinishedListener extensionPurchaseListener;
    private IabHelper.OnIabSetupFinishedListener setupFinishedListener;
    private IabHelper.OnQueryInventoryFinishedListener queryInventoryListener;
    /**
     * Replaced in setupPurchaseListeners with 27 IDs: the two base SKUs, lifetime_1 to lifetime_15
     * and businessextension_1 to businessextension_10.
     */
    ArrayList<String> skuList = new ArrayList<>();
    /**
     * Details for the single SKU picked by the stored offer index. It stays null until an
     * inventory query succeeds, so a tap before that throws inside the click handler and shows the
     * service-unavailable toast.
     */
    private SkuDetails lifetimeSkuDetails;
    private SkuDetails extensionSkuDetails;
    private BroadcastReceiver resultCodeReceiver = new BroadcastReceiver() {

        // setResultCode only takes effect on an ordered broadcast, so receivers of lower priority
        // see RESULT_CANCELED.
        @Override
        public void onReceive(Context context, Intent intent) {

            // Cancels the ordered notification broadcast while this screen is in front
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    /**
     * The purchase flows are launched with request code 202. The helper claims results it
     * recognises and reports them to the matching purchase listener; any other result falls
     * through to the default handling.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Views must be bound before anything can call refreshOffers. The repository must also exist
     * before any billing callback runs, because every listener reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchases_sales);

        bindViews();

        preferences = new ConversionRepository(this);

        // Creates the billing helper and starts its asynchronous setup; refreshOffers runs only
        // later, from the inventory or purchase callbacks.
        setupPurchaseListeners();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
            // Only the up arrow is shown in the toolbar; the title is suppressed.
            actionbar.setDisplayShowTitleEnabled(false);
        }
    }
    /**
     * Returns true without inflating anything, so the menu is empty and the toolbar carries only
     * the up arrow.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * Disposal is wrapped so a failing helper is only logged to Crashlytics and never crashes
     * teardown. Nulling the field afterwards makes any late click skip the purchase path.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        try {
            if (iabHelper != null) iabHelper.dispose();
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        iabHelper = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow arrives as android.R.id.home and is treated as a back press.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Registered on every start and removed in onStop, so the cancel applies only while this
        // activity is visible.
        IntentFilter intentFilter = new IntentFilter("com.talmelia.pdf2word.ACTION_SHOW_NOTIFICATION");
        // Ahead of the app's NotificationReceiver, so that the cancel is what it sees.
        intentFilter.setPriority(1);
        // The permission argument limits delivery to senders that hold the app's private
        // permission.
        registerReceiver(resultCodeReceiver, intentFilter,
                "com.talmelia.pdf2word.PRIVATE", null);
    }

    @Override
    public void onStop() {

        super.onStop();

        // Must stay paired with the registration in onStart; unregistering a receiver that was
        // never registered throws.
        unregisterReceiver(resultCodeReceiver);
    }

    private void setupPurchaseListeners() {

        // Rebuilt from scratch, so calling this method again does not duplicate IDs.
        skuList = new ArrayList<>();

        skuList.add("com.talmelia.pdf2word.lifetime");
        skuList.add("com.talmelia.pdf2word.businessextension");

        // count runs from 1 to 15, adding lifetime_1 to lifetime_15; these are exactly the
        // suffixes the lifetime listener and the inventory check accept.
        for (int count=1; count<16; count++)
            skuList.add("com.talmelia.pdf2word.lifetime_"+count);

        // count runs from 1 to 10, adding businessextension_1 to businessextension_10, which
        // matches the extension checks below.
        for (int count=1; count<11; count++)
            skuList.add("com.talmelia.pdf2word.businessextension_"+count);

        // This single helper instance serves setup, inventory queries and purchase flows until
        // onDestroy nulls it.
        iabHelper = new IabHelper(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        try {
            // This inline listener behaves the same as setupFinishedListener: on success it
            // queries the inventory, and on failure it does nothing, so the flags and cached
            // prices keep their earlier values.
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener(){

                @Override
                public void onIabSetupFinished(IabResult result) {

                    if (result.isSuccess()) {
					/* querying with all inApp SKUs now */
                        try {
                            // skuList covers every price tier, so the inventory can return details
                            // for whichever offer index is stored. queryInventoryListener is read
                            // from the field at the moment this callback runs.
                            iabHelper.queryInventoryAsync(true, skuList, queryInventoryListener);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            });
        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Handles the result of a lifetime purchase flow. Each branch sends a purchase event
        // tagged "lifetime" with the current conversion count and a "1" or "0" outcome, or, for
        // response 7, marks the product owned without sending an event.
        lifetimePurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {

            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                FileDownloader fileDownloader = new FileDownloader(PurchasesActivity.this);
                ProgressTracker progressTracker = ProgressTracker.getInstance(PurchasesActivity.this);
                // The conversion count is sent as a string, for example "3" when ProgressTracker
                // holds three conversions.
                String conversionCount = String.valueOf(progressTracker.getConversions().size());

                if (result.isFailure()) {
                    // Response 7 is handled like a successful purchase: toast, set the lifetime
                    // flag and redraw.
                    if (result.getResponse() == 7){
                        Toast.makeText(PurchasesActivity.this, EventParams.getPurchaseMessage("com.talmelia.pdf2word.lifetime", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                        preferences.setLifetimePurchased(true);
                        refreshOffers();
                    }
                    else if (result.getResponse() == -1005){
                        fileDownloader.sendPurchaseEvent("PDFtoWord_PC", preferences.getUserId(), preferences.getInstallId(), preferences.getCountry(), "lifetime", preferences.getAppVersion(), "optionsMenuOffer", conversionCount, "0", preferences.getLifetimeOfferIndex(), preferences.getExtensionOfferIndex(), preferences.getUserGroup());
                    }
                    else {
                        fileDownloader.sendPurchaseEvent("PDFtoWord_PC", preferences.getUserId(), preferences.getInstallId(), preferences.getCountry(), "lifetime", preferences.getAppVersion(), "optionsMenuOffer", conversionCount, "0", preferences.getLifetimeOfferIndex(), preferences.getExtensionOfferIndex(), preferences.getUserGroup());
                    }
                }
                else {
                    // Only the base lifetime SKU or one of its 15 numbered variants grants the
                    // product. Any other SKU is logged with "0" and leaves the flags unchanged.
                    if(purchase.getSku().equals("com.talmelia.pdf2word.lifetime") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.lifetime_1") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.lifetime_2") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.lifetime_3") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.lifetime_4") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.lifetime_5") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.lifetime_6") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.lifetime_7") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.lifetime_8") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.lifetime_9") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.lifetime_10") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.lifetime_11") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.lifetime_12") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.lifetime_13") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.lifetime_14") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.lifetime_15")) {
                        // Outcome "1" is sent only on this path, before the flag is set and the
                        // screen is redrawn.
                        fileDownloader.sendPurchaseEvent("PDFtoWord_PC", preferences.getUserId(), preferences.getInstallId(), preferences.getCountry(), "lifetime", preferences.getAppVersion(), "optionsMenuOffer", conversionCount, "1", preferences.getLifetimeOfferIndex(), preferences.getExtensionOfferIndex(), preferences.getUserGroup());
                        Toast.makeText(PurchasesActivity.this, EventParams.getPurchaseMessage("com.talmelia.pdf2word.lifetime", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                        preferences.setLifetimePurchased(true);
                        refreshOffers();
                    }
                    else {
                        fileDownloader.sendPurchaseEvent("PDFtoWord_PC", preferences.getUserId(), preferences.getInstallId(), preferences.getCountry(), "lifetime", preferences.getAppVersion(), "optionsMenuOffer", conversionCount, "0", preferences.getLifetimeOfferIndex(), preferences.getExtensionOfferIndex(), preferences.getUserGroup());
                    }
                }
            }
        };
        // Mirrors the lifetime listener for the extension product. Any grant here also sets the
        // all-conversions-unlocked flag, both for response 7 and for a matched SKU.
        extensionPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {

            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                FileDownloader fileDownloader = new FileDownloader(PurchasesActivity.this);
                ProgressTracker progressTracker = ProgressTracker.getInstance(PurchasesActivity.this);
                String conversionCount = String.valueOf(progressTracker.getConversions().size());

                if (result.isFailure()) {
                    if (result.getResponse() == 7){
                        Toast.makeText(PurchasesActivity.this, EventParams.getPurchaseMessage("com.talmelia.pdf2word.businessextension", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                        preferences.setExtensionPurchased(true);
                        // Unlocking all conversions goes together with owning the extension; the
                        // inventory listener below sets only the extension flag, not this one.
                        preferences.setAllConversionsUnlocked(true);
                        refreshOffers();
                    }
                    else if (result.getResponse() == -1005){
                        fileDownloader.sendPurchaseEvent("PDFtoWord_PC", preferences.getUserId(), preferences.getInstallId(), preferences.getCountry(), "extension", preferences.getAppVersion(), "optionsMenuOffer", conversionCount, "0", preferences.getLifetimeOfferIndex(), preferences.getExtensionOfferIndex(), preferences.getUserGroup());
                    }
                    else {
                        fileDownloader.sendPurchaseEvent("PDFtoWord_PC", preferences.getUserId(), preferences.getInstallId(), preferences.getCountry(), "extension", preferences.getAppVersion(), "optionsMenuOffer", conversionCount, "0", preferences.getLifetimeOfferIndex(), preferences.getExtensionOfferIndex(), preferences.getUserGroup());
                    }
                }
                else {
                    // Accepts the base extension SKU and businessextension_1 to
                    // businessextension_10, matching the IDs added to skuList.
                    if(purchase.getSku().equals("com.talmelia.pdf2word.businessextension") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.businessextension_1") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.businessextension_2") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.businessextension_3") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.businessextension_4") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.businessextension_5") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.businessextension_6") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.businessextension_7") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.businessextension_8") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.businessextension_9") ||
                            purchase.getSku().equals("com.talmelia.pdf2word.businessextension_10")) {
                        fileDownloader.sendPurchaseEvent("PDFtoWord_PC", preferences.getUserId(), preferences.getInstallId(), preferences.getCountry(), "extension", preferences.getAppVersion(), "optionsMenuOffer", conversionCount, "1", preferences.getLifetimeOfferIndex(), preferences.getExtensionOfferIndex(), preferences.getUserGroup());
                        Toast.makeText(PurchasesActivity.this, EventParams.getPurchaseMessage("com.talmelia.pdf2word.businessextension", PurchasesActivity.this), Toast.LENGTH_LONG).show();
                        preferences.setExtensionPurchased(true);
                        preferences.setAllConversionsUnlocked(true);
                        refreshOffers();
                    }
                    else {
                        fileDownloader.sendPurchaseEvent("PDFtoWord_PC", preferences.getUserId(), preferences.getInstallId(), preferences.getCountry(), "extension", preferences.getAppVersion(), "optionsMenuOffer", conversionCount, "0", preferences.getLifetimeOfferIndex(), preferences.getExtensionOfferIndex(), preferences.getUserGroup());
                    }
                }
            }
        };
        // Passed to startSetup by the offer click handlers when a tap finds setup not finished. On
        // success it runs the same inventory query as the initial setup.
        setupFinishedListener = new IabHelper.OnIabSetupFinishedListener(){

            @Override
            public void onIabSetupFinished(IabResult result) {

                if (result.isSuccess()) {
					/* querying with all inApp SKUs now */
                    try {
                        iabHelper.queryInventoryAsync(true, skuList, queryInventoryListener);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                }

            }
        };
        // Runs after each inventory query. It first caches prices for the SKUs selected by the
        // stored offer indices, then, if the query succeeded, rewrites both ownership flags from
        // the returned purchases and redraws the screen.
        queryInventoryListener = new IabHelper.OnQueryInventoryFinishedListener(){

            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                if (inventory != null) {
                    try {
                        // The stored offer index is a string parsed to an int and mapped to a SKU
                        // by EventParams. A bad number or missing details throws; because both
                        // lookups share one try block, a lifetime failure also skips the extension
                        // lookup, and the exception is only logged.
                        String lifetimeid = EventParams.getLifetimeSku(Integer.parseInt(preferences.getLifetimeOfferIndex()));
                        lifetimeSkuDetails = inventory.getSkuDetails(lifetimeid);
                        // Prices go into the ProgressTracker singleton, where refreshOffers reads
                        // them to choose between price text and the shopping icon.
                        ProgressTracker.getInstance(PurchasesActivity.this).setLifetimePrice(lifetimeSkuDetails.getPrice());

                        String extensionid = EventParams.getExtensionSku(Integer.parseInt(preferences.getExtensionOfferIndex()));
                        extensionSkuDetails = inventory.getSkuDetails(extensionid);
                        ProgressTracker.getInstance(PurchasesActivity.this).setExtensionPrice(extensionSkuDetails.getPrice());
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                // On failure the flags stay untouched and only a toast is shown. Posting through a
                // Handler on the main looper runs the toast on the UI thread, whichever thread
                // delivers this callback.
                if (result.isFailure()) {
                    new Handler(getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {

                            Toast.makeText(PurchasesActivity.this, getString(R.string.restore_purchase_fail), Toast.LENGTH_LONG).show();
                        }
                    });
                } 
				else {
                    // Each flag is set both ways, so a successful query replaces whatever was
                    // stored before. Owning any one of the 16 lifetime IDs counts as owning the
                    // lifetime product.
                    if(inventory.hasPurchase("com.talmelia.pdf2word.lifetime") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.lifetime_1") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.lifetime_2") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.lifetime_3") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.lifetime_4") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.lifetime_5") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.lifetime_6") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.lifetime_7") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.lifetime_8") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.lifetime_9") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.lifetime_10") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.lifetime_11") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.lifetime_12") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.lifetime_13") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.lifetime_14") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.lifetime_15"))
                        preferences.setLifetimePurchased(true);
                    else preferences.setLifetimePurchased(false);

                    // The same rule applies to the 11 extension IDs.
                    if(inventory.hasPurchase("com.talmelia.pdf2word.businessextension") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.businessextension_1") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.businessextension_2") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.businessextension_3") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.businessextension_4") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.businessextension_5") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.businessextension_6") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.businessextension_7") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.businessextension_8") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.businessextension_9") ||
                            inventory.hasPurchase("com.talmelia.pdf2word.businessextension_10"))
                        preferences.setExtensionPurchased(true);
                    else preferences.setExtensionPurchased(false);

                    // Redraw runs only after a successful query, once both flags reflect the
                    // inventory.
                    refreshOffers();
                }
            }
        };
    }

    /**
     * Looks up every view used by refreshOffers; the resource IDs are used as they stand.
     */
    private void bindViews() {

        noPurchasesLayout = findViewById(R.id.no_purchases_found);
        pdfToWordPurchaseLayout = findViewById(R.id.pdf_to_word_purchase);
        allConversionsPurchaseLayout = findViewById(R.id.all_conversinos_purchase);
        allConversionsPackOffer = findViewById(R.id.all_conversinos_pack_offer);
        pdfToWordOffer = findViewById(R.id.pdf_to_word_offer);
        allConversionsPackShoppingIcon = findViewById(R.id.all_conversinos_pack_offer_shopping_icon);
        pdfToWordShoppingIcon = findViewById(R.id.pdf_to_word_offer_shopping_icon);
        allConversionsPackPrice = findViewById(R.id.all_conversinos_pack_offer_price);
        pdfToWordPrice = findViewById(R.id.pdf_to_word_offer_price);
        estoreTextView = findViewById(R.id.estore_textview);
    }

    /**
     * Rebuilds the screen only from the two ownership flags and the prices cached in
     * ProgressTracker, so it can run any number of times. Worked cases: with neither product
     * owned, the no-purchases panel and the lifetime offer show. With lifetime only, the lifetime
     * panel and the extension offer show. With extension only, the extension panel and the
     * lifetime offer show. With both, every offer and estoreTextView are hidden.
     */
    public void refreshOffers() {

        // Top section: the placeholder shows when nothing is owned; otherwise each owned product's
        // panel shows on its own.
        if (!preferences.isExtensionPurchased() && !preferences.isLifetimePurchased())
            noPurchasesLayout.setVisibility(View.VISIBLE);
        else {
            noPurchasesLayout.setVisibility(View.GONE);
            if (preferences.isLifetimePurchased())
                pdfToWordPurchaseLayout.setVisibility(View.VISIBLE);
            else
                pdfToWordPurchaseLayout.setVisibility(View.GONE);
            if (preferences.isExtensionPurchased()){
                allConversionsPurchaseLayout.setVisibility(View.VISIBLE);
            }
            else
                allConversionsPurchaseLayout.setVisibility(View.GONE);
        }

        // The lifetime offer shows whenever lifetime is not owned, whatever the extension state,
        // with its cached price or, failing that, the shopping icon.
        if (!preferences.isLifetimePurchased()) {
            pdfToWordOffer.setVisibility(View.VISIBLE);

            if(ProgressTracker.getInstance(this).getLifetimePrice() != null){
                pdfToWordPrice.setVisibility(View.VISIBLE);
                pdfToWordPrice.setText(ProgressTracker.getInstance(this).getLifetimePrice());
            }
            else
                pdfToWordShoppingIcon.setVisibility(View.VISIBLE);

            pdfToWordOffer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {
                        // If setup has not finished, the tap restarts setup and shows service
                        // unavailable; the user has to tap again once setup succeeds.
                        if(iabHelper!=null && iabHelper.setupDone)
                            iabHelper.launchPurchaseFlow(PurchasesActivity.this, lifetimeSkuDetails.getSku(), 202, lifetimePurchaseListener, null);
                        else{
                            if(iabHelper!=null)
                                iabHelper.startSetup(setupFinishedListener);

                            Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e){
                        // Any exception, including getSku on details that are still null, ends in
                        // the same service-unavailable toast rather than a crash.
                        Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            // Both branches leave estoreTextView visible; the final check below makes the decision
            // that sticks.
            pdfToWordOffer.setVisibility(View.GONE);
            estoreTextView.setVisibility(View.VISIBLE);
        }

        // The extension offer is reachable only after lifetime is owned. The lifetime card is
        // hidden here again and its click listener cleared, so a stale handler cannot launch the
        // lifetime flow.
        if(!preferences.isExtensionPurchased() && preferences.isLifetimePurchased()) {
            pdfToWordOffer.setVisibility(View.GONE);
            pdfToWordOffer.setOnClickListener(null);
            allConversionsPackOffer.setVisibility(View.VISIBLE);
            estoreTextView.setVisibility(View.VISIBLE);

            // Same price-or-icon rule as the lifetime card, using the cached extension price.
            if(ProgressTracker.getInstance(this).getExtensionPrice() != null){
                allConversionsPackPrice.setVisibility(View.VISIBLE);
                allConversionsPackPrice.setText(ProgressTracker.getInstance(this).getExtensionPrice());
            }
            else
                allConversionsPackShoppingIcon.setVisibility(View.VISIBLE);

            allConversionsPackOffer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {
                        // Launches the extension flow with the same request code 202, so
                        // onActivityResult routes it through the helper to
                        // extensionPurchaseListener.
                        if (iabHelper != null && iabHelper.setupDone)
                            iabHelper.launchPurchaseFlow(PurchasesActivity.this, extensionSkuDetails.getSku(), 202, extensionPurchaseListener, null);
                        else{
                            if(iabHelper!=null)
                                iabHelper.startSetup(setupFinishedListener);

                            Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception e){
                        Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        // Owning the extension always hides its offer, even when the branch above has just shown
        // it.
        if(preferences.isExtensionPurchased()){
            allConversionsPackOffer.setVisibility(View.GONE);
            estoreTextView.setVisibility(View.VISIBLE);
        }

        // The final say on estoreTextView: hidden only when both products are owned, otherwise
        // forced visible whatever the earlier branches set.
        if (preferences.isExtensionPurchased() && preferences.isLifetimePurchased()){
            estoreTextView.setVisibility(View.GONE);
            allConversionsPackOffer.setVisibility(View.GONE);
            pdfToWordOffer.setVisibility(View.GONE);
        }
        else
            estoreTextView.setVisibility(View.VISIBLE);
    }

}
