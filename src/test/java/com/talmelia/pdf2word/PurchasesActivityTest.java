/*
 * Opens PurchasesActivity under Robolectric over the IabHelper stub, with ConversionServer
 * recording the purchase events the screen posts. Each test checks which offer and purchase views
 * show, their prices, the repository's paid flags and the events sent. The stub posts its billing
 * callbacks to the main looper, so every test idles it before looking. IabHelper's paid SKUs are
 * static and outlive a test, so tearDown unmarks LIFETIME.
 */
package com.talmelia.pdf2word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.talmelia.pdf2word.activities.PurchasesActivity;
import com.talmelia.pdf2word.iap.IabHelper;
import com.talmelia.pdf2word.models.ConversionRepository;

import conversionserver.ConversionServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** Jobs 7 and 8: the purchases screen over the billing stand-in, and its purchase events. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesActivityTest {

    /**
     * Contains "lifetime", so the stub prices it $4.99; any other SKU gets $9.99.
     */
    private static final String LIFETIME = "com.talmelia.pdf2word.lifetime";
    private static ConversionServer server;
    private ConversionRepository repository;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new ConversionServer(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Written each test, since Robolectric gives each test a new application.
        app.getSharedPreferences("conversions", Context.MODE_PRIVATE).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getPort()).commit();
        repository = new ConversionRepository(app);
        // Cleared because the one server outlives each test, so awaitEvent's first event is this
        // test's.
        server.purchaseEvents.clear();
    }

    @After
    public void tearDown() {
        IabHelper.setPaid(LIFETIME, false);
    }

    @Test
    public void opensWithOfferPriceAndNoPurchasesAndGoesUp() {
        PurchasesActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_purchases_found).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pdf_to_word_offer).getVisibility());
        assertEquals("$4.99", ((TextView) activity.findViewById(R.id.pdf_to_word_offer_price)).getText().toString());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpaidPurchaseAttemptSendsEventAndChangesNothing() throws Exception {
        PurchasesActivity activity = open();
        // With LIFETIME unpaid the stub ends the purchase with -1005 once the looper is idled.
        activity.findViewById(R.id.pdf_to_word_offer).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The event arrives over HTTP on a server thread, hence the wait.
        String event = awaitEvent();
        assertTrue(event.contains("product=lifetime") && event.contains("purchased=0"));
        assertFalse(repository.isPaidUser());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_purchases_found).getVisibility());
    }

    @Test
    public void paidPurchaseUnlocksAndOffersExtension() throws Exception {
        PurchasesActivity activity = open();
        // Marked paid after opening: the inventory showed no purchase, but the purchase flow now
        // succeeds.
        IabHelper.setPaid(LIFETIME, true);
        activity.findViewById(R.id.pdf_to_word_offer).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(awaitEvent().contains("purchased=1"));
        assertTrue(repository.isPremium());
        assertEquals(activity.getString(R.string.lifetime_unlocked), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.pdf_to_word_offer).getVisibility());
        // Buying the lifetime item hides its offer and shows the pack offer instead.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.all_conversinos_pack_offer).getVisibility());
    }

    @Test
    public void ownedPurchaseIsRestoredOnOpening() {
        // Marked paid before opening, so the inventory query on opening already holds the
        // purchase.
        IabHelper.setPaid(LIFETIME, true);
        PurchasesActivity activity = open();
        assertTrue(repository.isLifetimePurchased());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pdf_to_word_purchase).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_purchases_found).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pdf_to_word_offer).getVisibility());
        // $9.99 is the stub's price for any SKU without "lifetime".
        assertEquals("$9.99", ((TextView) activity.findViewById(R.id.all_conversinos_pack_offer_price)).getText().toString());
    }

    private PurchasesActivity open() {
        PurchasesActivity activity = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
        // Runs the setup and inventory callbacks the stub posted, so views reflect them before the
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String awaitEvent() throws InterruptedException {
        // Polls up to 100 × 50 ms, about 5 s; if nothing arrived, get(0) throws and fails the
        // test.
        for (int i = 0; i < 100 && server.purchaseEvents.isEmpty(); i++) {
            Thread.sleep(50);
        }
        return server.purchaseEvents.get(0);
    }
}
