// Stand-in: the native engine's side of the store service. It receives the native* calls that
// AbstractStoreService and PlayStoreService make and keeps them in order, products and purchases
// shown by their ids (a product as id=price, a purchase as productId/transactionId).
package stubs.engine;

import android.com.ideateca.service.store.AbstractStoreService;
import android.com.ideateca.service.store.StoreProduct;
import android.com.ideateca.service.store.StorePurchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these methods in place of AbstractStoreService's native ones, so no call
 * reaches the native engine: each is only recorded as text in calls, and the ptr argument is
 * ignored in every method.
 */
@Implements(AbstractStoreService.class)
public class ShadowNativeEngine
{
    /** The calls received, each as Name(arguments). */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** The products of the last ProductsFetchCompleted. */
    public static StoreProduct[] lastProducts;

    private static void call(String name, Object... args)
    {
        String[] shown = new String[args.length];
        for (int i = 0; i < args.length; i++)
        {
            shown[i] = args[i] instanceof StorePurchase ? ((StorePurchase) args[i]).productId + "/" + ((StorePurchase) args[i]).transactionId : String.valueOf(args[i]);
        }
        calls.add(name + "(" + String.join(", ", shown) + ")");
    }

    @Implementation
    protected static void nativeProductsFetchStarted(long ptr) { call("ProductsFetchStarted"); }

    @Implementation
    protected static void nativeProductsFetchCompleted(long ptr, StoreProduct[] products)
    {
        lastProducts = products;
        String[] shown = new String[products.length];
        for (int i = 0; i < products.length; i++)
        {
            shown[i] = products[i].productId + "=" + products[i].price;
        }
        call("ProductsFetchCompleted", Arrays.toString(shown));
    }

    @Implementation
    protected static void nativeProductsFetchFailed(long ptr, String reason) { call("ProductsFetchFailed", reason); }

    @Implementation
    protected static void nativeProductPurchaseStarted(long ptr, String productId) { call("PurchaseStarted", productId); }

    @Implementation
    protected static void nativeProductPurchaseCompleted(long ptr, StorePurchase purchase) { call("PurchaseCompleted", purchase); }

    @Implementation
    protected static void nativeProductPurchaseFailed(long ptr, String productId, String reason) { call("PurchaseFailed", productId, reason); }

    @Implementation
    protected static void nativeProductPurchaseVerificationRequestReceived(long ptr, String productId, String data) { call("VerificationRequest", productId, data); }

    @Implementation
    protected static void nativeRestorePurchasesStarted(long ptr) { call("RestoreStarted"); }

    @Implementation
    protected static void nativeRestorePurchasesCompleted(long ptr) { call("RestoreCompleted"); }

    @Implementation
    protected static void nativeRestorePurchasesFailed(long ptr, String reason) { call("RestoreFailed", reason); }

    @Implementation
    protected static void nativeConsumePurchaseStarted(long ptr, String transactionId) { call("ConsumeStarted", transactionId); }

    @Implementation
    protected static void nativeConsumePurchaseCompleted(long ptr, String transactionId) { call("ConsumeCompleted", transactionId); }

    @Implementation
    protected static void nativeConsumePurchaseFailed(long ptr, String transactionId, String reason) { call("ConsumeFailed", transactionId, reason); }
}
