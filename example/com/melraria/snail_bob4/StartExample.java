/*
 * Runs the app under Robolectric and takes the store service through one session the way the
 * native engine would: init, a Play billing fetch, an unpaid purchase, a restore, then a fetch
 * from a custom server with remote on. Background requests run inline, but their results wait on
 * the main looper. After every step print drains that looper, writes the engine calls
 * ShadowNativeEngine recorded, and clears them, so each step shows only its own calls.
 */
package com.melraria.snail_bob4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.com.ideateca.service.store.PlayStoreService;
import android.com.ideateca.service.store.StoreProduct;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.engine.ShadowNativeEngine;
import stubs.play.PlayBillingStandIn;
import stubs.server.CustomServerStandIn;

/**
 * Starts the app under Robolectric as Android would: the application from the manifest loads the
 * engine's libraries, then the launcher activity opens. Then it does the engine's part with the
 * store, against the Play billing and custom server stand-ins, and prints what the engine
 * receives. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start() throws Exception
    {
        // Background work runs on the calling thread at execute; its result still waits on the
        // paused main looper until print idles it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // gem has a micros price and coin only its price text, so the fetch shows both ways a
        // price is found.
        PlayBillingStandIn play = new PlayBillingStandIn()
                .add("gem", "inapp", "0,99 €", 990000L, "Gem", "A gem")
                .add("coin", "inapp", "1,99 €", null, "Coin", "A coin");
        play.install(RuntimeEnvironment.getApplication());

        Activity activity = Robolectric.buildActivity(Snail_Bob_4Activity.class).setup().get();
        System.out.println("Started " + activity.getApplication().getClass().getName() + " and " + activity.getClass().getName());

        PlayStoreService store = new PlayStoreService(activity, new HashMap<String, Object>());
        // Any nonzero pointer makes the service live, because Service.hasValidNativeServicePtr
        // only compares it with zero.
        store.init(1);
        print("init");
        System.out.println("  can purchase: " + store.canPurchase());

        store.fetchProductsFromStore(new String[] { "gem", "coin" });
        print("fetch products from the store");
        for (StoreProduct product : ShadowNativeEngine.lastProducts)
        {
            System.out.println("    " + product.productId + ": " + product.title + ", " + product.localizedPrice + " = " + product.price);
        }

        StoreProduct gem = ShadowNativeEngine.lastProducts[0];
        store.purchaseFeature(gem);
        print("purchase " + gem.productId);
        // No payNextPurchase came first, so this answer is unpaid and the purchase is expected to
        // fail.
        play.answerPurchaseScreen(activity);
        print("purchase screen answered (unpaid)");

        store.restorePurchases();
        print("restore purchases");

        ArrayList<StoreProduct> serverProducts = new ArrayList<StoreProduct>();
        serverProducts.add(ShadowNativeEngine.lastProducts[1]);
        // The server offers only coin and checks signatures with the billing key; the fetch and
        // its print stay inside the block so the server is still open while the answer is read.
        try (CustomServerStandIn server = new CustomServerStandIn(serverProducts, play.publicKey()))
        {
            HashMap<String, Object> properties = new HashMap<String, Object>();
            properties.put("url", server.url());
            properties.put("remote", true);
            store.requestInitialization(properties);
            store.fetchProductsFromCustomServer();
            print("fetch products from the custom server at " + server.url());
        }
        store.end();
    }

    private static void print(String step)
    {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(step + ":");
        for (String call : ShadowNativeEngine.calls)
        {
            System.out.println("  engine received " + call);
        }
        ShadowNativeEngine.calls.clear();
    }
}
