/*
 * Drives PlayStoreService as the engine would, against PlayBillingStandIn for billing and
 * CustomServerStandIn for the server, and checks the engine calls that ShadowNativeEngine records.
 * connect builds the activity, creates the service and inits it. buy pays or not, starts a
 * purchase and answers the purchase screen through the activity. Requests run inline but post
 * their results to the paused main looper, so each check idles it first.
 */
package android.com.ideateca.service.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.com.ideateca.service.store.requests.IsBillingAvailableRequest;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.melraria.snail_bob4.Snail_Bob_4Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.engine.ShadowNativeEngine;
import stubs.play.PlayBillingStandIn;
import stubs.server.CustomServerStandIn;

/** The store jobs, as the engine drives the service: Play billing, and the custom server when remote is on. */
@RunWith(RobolectricTestRunner.class)
public class PlayStoreServiceTest
{
    /**
     * The failure line expected when the purchase screen is answered without a prior
     * payNextPurchase.
     */
    static final String CANCELLED = "PurchaseFailed(gem, User pressed back or canceled a dialog)";

    PlayBillingStandIn play;
    Activity activity;
    PlayStoreService store;

    @Before
    public void setUp() throws Exception
    {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The recorded calls live in a static list shared by all tests, so each test starts from
        // an empty one.
        ShadowNativeEngine.calls.clear();
        // gem has a micros price and coin only its price text; club is the one subscription, used
        // for the subscription cases.
        play = new PlayBillingStandIn()
                .add("gem", "inapp", "0,99 €", 990000L, "Gem", "A gem")
                .add("coin", "inapp", "1,99 €", null, "Coin", "A coin")
                .add("club", "subs", "4,99 €", 4990000L, "Club", "A month in the club");
    }

    @After
    public void tearDown()
    {
        // Ending takes the service out of Service's static list, so a later test's activity
        // results never reach it.
        if (store != null) store.end();
    }

    /**
     * With billingInstalled false there is no billing app to bind; the idle lets the connection
     * and support checks finish before any assertion.
     */
    void connect(boolean billingInstalled)
    {
        if (billingInstalled) play.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Snail_Bob_4Activity.class).setup().get();
        store = new PlayStoreService(activity, new HashMap<String, Object>());
        store.init(1);
        idle();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static StoreProduct product(String id, StoreProduct.ProductType type)
    {
        StoreProduct product = new StoreProduct();
        product.productId = id;
        product.productType = type;
        return product;
    }

    /**
     * Idles first so pending results land, and copies because the shared list is cleared later.
     */
    List<String> calls()
    {
        idle();
        return new ArrayList<String>(ShadowNativeEngine.calls);
    }

    /**
     * paid must be set before purchaseFeature; the idle between lets the purchase screen start
     * before it is answered through the activity's onActivityResult.
     */
    void buy(String id, boolean paid) throws Exception
    {
        if (paid) play.payNextPurchase();
        store.purchaseFeature(product(id, StoreProduct.ProductType.CONSUMABLE));
        idle();
        play.answerPurchaseScreen(activity);
        idle();
    }

    // ---- billing connection ----

    @Test
    public void connectsWhenInAppBillingIsSupported()
    {
        connect(true);
        assertTrue(store.canPurchase());
        assertTrue(store.isSubscriptionSupported());
    }

    @Test
    public void billingStaysUnavailableWithoutSupport()
    {
        // Turning off subs leaves in-app purchases possible; turning off inapp afterwards makes
        // canPurchase false.
        play.setSupported("subs", false);
        connect(true);
        assertTrue(store.canPurchase());
        assertFalse(store.isSubscriptionSupported());
        // The first service is ended before connect replaces it, so it leaves the live list.
        store.end();

        play.setSupported("inapp", false);
        connect(true);
        assertFalse(store.canPurchase());
    }

    @Test
    public void noBillingAppLeavesBillingUnavailable()
    {
        connect(false);
        assertFalse(store.canPurchase());
        store.fetchProductsFromStore(new String[] { "gem" });
        // Without billing the fetch fails at once, with no ProductsFetchStarted before it.
        assertEquals(Arrays.asList("ProductsFetchFailed(Billing API version is not supported for the type requested)"), calls());
    }

    @Test
    public void endUnbindsOnceAndDropsLaterEvents()
    {
        connect(true);
        store.end();
        store.end();
        // The second end does not unbind again.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        // Events after end reach the engine no more, since the pointer is zero.
        store.onProductsFetchStarted();
        assertEquals(Arrays.asList(), calls());
        // Cleared so tearDown does not end the service a third time.
        store = null;
    }

    @Test
    public void isBillingAvailableRequestAnswersSupport()
    {
        // An array, because the lambdas can only write to an effectively final variable.
        final boolean[] answers = new boolean[2];
        play.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Snail_Bob_4Activity.class).setup().get();
        IInAppBillingService service = IInAppBillingService.Stub.asInterface(play);
        new IsBillingAvailableRequest(activity, service, (request, available) -> answers[0] = available).execute();
        // The first request's background work already ran inline at execute, so only the second
        // sees inapp unsupported; both answers arrive at idle.
        play.setSupported("inapp", false);
        new IsBillingAvailableRequest(activity, service, (request, available) -> answers[1] = available).execute();
        idle();
        assertTrue(answers[0]);
        assertFalse(answers[1]);
    }

    // ---- products from the store ----

    @Test
    public void fetchesProductsWithPricesFromMicrosAndFromText()
    {
        connect(true);
        store.fetchProductsFromStore(new String[] { "gem", "coin" });
        // gem's 990000 micros give 0.99, and coin, which has no micros, gets 1.99 from its text
        // 1,99 €; localizedPrice keeps the text.
        assertEquals(Arrays.asList("ProductsFetchStarted()", "ProductsFetchCompleted([gem=0.99, coin=1.99])"), calls());
        assertEquals("0,99 €", ShadowNativeEngine.lastProducts[0].localizedPrice);
    }

    @Test
    public void fetchWithoutIdsFails()
    {
        connect(true);
        store.fetchProductsFromStore(new String[0]);
        assertEquals(Arrays.asList("ProductsFetchStarted()",
                "ProductsFetchFailed(You must supply a valid array of product ids to be fetched)"), calls());
    }

    // ---- purchase, remote off ----

    @Test
    public void paidPurchaseAsksTheEngineToVerifyTheEscapedPayload() throws Exception
    {
        connect(true);
        buy("gem", true);
        List<String> calls = calls();
        assertEquals("PurchaseStarted(gem)", calls.get(0));
        assertEquals(2, calls.size());
        assertTrue(calls.get(1), calls.get(1).startsWith("VerificationRequest(gem, {\\\"signedData\\\": {\\\"orderId\\\":\\\"order.1\\\""));
        // Inside the call the payload's quotes are escaped; it must end with purchaseToken token.1
        // and a signature of base64 characters.
        assertTrue(calls.get(1), calls.get(1).matches(".*\\\\\"purchaseToken\\\\\":\\\\\"token.1\\\\\"}, \\\\\"signature\\\\\": \\\\\"[A-Za-z0-9+/=]+\\\\\"}\\)"));
    }

    @Test
    public void unpaidOwnedUnknownAndUnsupportedPurchasesFail() throws Exception
    {
        // With subs off, club is refused before any PurchaseStarted.
        play.setSupported("subs", false);
        connect(true);
        buy("gem", false);
        assertEquals(Arrays.asList("PurchaseStarted(gem)", CANCELLED), calls());

        ShadowNativeEngine.calls.clear();
        // A paid gem purchase, then a second gem purchase while gem is still owned.
        buy("gem", true);
        store.purchaseFeature(product("gem", StoreProduct.ProductType.CONSUMABLE));
        idle();
        store.purchaseFeature(product("nothing", StoreProduct.ProductType.CONSUMABLE));
        idle();
        store.purchaseFeature(product("club", StoreProduct.ProductType.AUTO_RENEWABLE_SUBSCRIPTION));
        // Skips the paid purchase's PurchaseStarted and VerificationRequest and keeps the next
        // five calls.
        List<String> calls = calls().subList(2, 7);
        assertEquals(Arrays.asList("PurchaseStarted(gem)",
                "PurchaseFailed(gem, Failure to purchase since item is already owned. Restore your purchases to unlock the item.)",
                "PurchaseStarted(nothing)",
                "PurchaseFailed(nothing, Requested product is not available for purchase)",
                "PurchaseFailed(club, Subscription not supported by your PlayStore version)"), calls);
    }

    // ---- restore, remote off ----

    @Test
    public void restoreAsksToVerifyEachOwnedItem() throws Exception
    {
        connect(true);
        buy("gem", true);
        buy("coin", true);
        ShadowNativeEngine.calls.clear();
        // Restore asks for one verification per owned item, in purchase order, between
        // RestoreStarted and RestoreCompleted, as QueryPurchasedItemsRequest reports them.
        store.restorePurchases();
        List<String> calls = calls();
        assertEquals(4, calls.size());
        assertEquals("RestoreStarted()", calls.get(0));
        assertTrue(calls.get(1).startsWith("VerificationRequest(gem, {\\\"signedData\\\""));
        assertTrue(calls.get(2).startsWith("VerificationRequest(coin, {\\\"signedData\\\""));
        assertEquals("RestoreCompleted()", calls.get(3));
    }

    // ---- consume ----

    @Test
    public void consumedItemIsNoLongerOwned() throws Exception
    {
        connect(true);
        buy("gem", true);
        ShadowNativeEngine.calls.clear();
        // token.1 belongs to the first purchase; once it is consumed, the restore finds nothing to
        // verify.
        store.consumePurchase("token.1", product("gem", StoreProduct.ProductType.CONSUMABLE));
        idle();
        store.restorePurchases();
        assertEquals(Arrays.asList("ConsumeStarted(token.1)", "ConsumeCompleted(token.1)",
                "RestoreStarted()", "RestoreCompleted()"), calls());
    }

    @Test
    public void consumingWhatIsNotOwnedOrASubscriptionFails()
    {
        connect(true);
        // token.9 was never issued, so nothing is owned under it; club is a subs item and cannot
        // be consumed.
        store.consumePurchase("token.9", product("gem", StoreProduct.ProductType.CONSUMABLE));
        idle();
        store.consumePurchase("token.8", product("club", StoreProduct.ProductType.AUTO_RENEWABLE_SUBSCRIPTION));
        assertEquals(Arrays.asList("ConsumeStarted(token.9)", "ConsumeFailed(token.9, Failure to consume since item is not owned)",
                "ConsumeStarted(token.8)", "ConsumeFailed(token.8, Items of type 'subs' can't be consumed.)"), calls());
    }

    // ---- settings, and products, purchase and restore with remote on: the custom server ----

    CustomServerStandIn server(String... ids) throws Exception
    {
        ArrayList<StoreProduct> products = new ArrayList<StoreProduct>();
        for (String id : ids) products.add(product(id, StoreProduct.ProductType.CONSUMABLE));
        // The server gets the billing key so that it can check purchase signatures.
        return new CustomServerStandIn(products, play.publicKey());
    }

    void useServer(String url)
    {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        properties.put("url", url);
        properties.put("remote", true);
        // debug makes BackendHelper log each request and answer.
        properties.put("debug", true);
        store.requestInitialization(properties);
    }

    @Test
    public void fetchesTheServersProductsFromTheUrlLastSet() throws Exception
    {
        connect(true);
        try (CustomServerStandIn first = server("gem"); CustomServerStandIn second = server("gem", "coin"))
        {
            useServer(first.url());
            store.fetchProductsFromCustomServer();
            idle();
            useServer(second.url());
            store.fetchProductsFromCustomServer();
        }
        // Each custom server fetch is expected to report Started twice, and the second fetch
        // returns the second server's two products.
        assertEquals(Arrays.asList("ProductsFetchStarted()", "ProductsFetchStarted()", "ProductsFetchCompleted([gem=0.99])",
                "ProductsFetchStarted()", "ProductsFetchStarted()", "ProductsFetchCompleted([gem=0.99, coin=1.99])"), calls());
    }

    @Test
    public void serverProductsFailWithRemoteOffOrNoServer() throws Exception
    {
        connect(true);
        // With remote not yet on, this fetch fails before any request is made.
        store.fetchProductsFromCustomServer();
        // A closed server no longer answers, so the connection fails; its message varies, hence
        // only the prefix is checked below.
        CustomServerStandIn gone = server("gem");
        gone.close();
        useServer(gone.url());
        store.fetchProductsFromCustomServer();
        List<String> calls = calls();
        assertEquals(Arrays.asList("ProductsFetchStarted()", "ProductsFetchFailed(Remote parameter has not been set. "
                + "Fetching products from a custom server requires that the remote enabled.)", "ProductsFetchStarted()"), calls.subList(0, 3));
        assertTrue(calls.get(3), calls.get(3).startsWith("ProductsFetchFailed(") && calls.size() == 4);
    }

    @Test
    public void serverVerifiesPaidPurchasesAndRestores() throws Exception
    {
        connect(true);
        try (CustomServerStandIn server = server())
        {
            useServer(server.url());
            buy("gem", true);
            buy("coin", true);
            store.restorePurchases();
            // The server's verdicts for the restored items arrive after RestoreCompleted, because
            // their results are posted to the looper later.
            assertEquals(Arrays.asList("PurchaseStarted(gem)", "PurchaseCompleted(gem/token.1)", "PurchaseStarted(coin)",
                    "PurchaseCompleted(coin/token.2)", "RestoreStarted()", "RestoreCompleted()",
                    "PurchaseCompleted(gem/token.1)", "PurchaseCompleted(coin/token.2)"), calls());
        }
    }

    @Test
    public void serverRefusesASignatureThatDoesNotMatch() throws Exception
    {
        connect(true);
        // The key of a fresh PlayBillingStandIn differs from the one that signs, so the server
        // refuses and its text reaches PurchaseFailed.
        try (CustomServerStandIn server = new CustomServerStandIn(new ArrayList<StoreProduct>(), new PlayBillingStandIn().publicKey()))
        {
            useServer(server.url());
            buy("gem", true);
            assertEquals(Arrays.asList("PurchaseStarted(gem)", "PurchaseFailed(gem, Signature does not match)"), calls());
        }
    }
}
