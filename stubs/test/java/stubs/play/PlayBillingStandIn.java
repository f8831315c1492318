// Stand-in: Play's In-App Billing v3 service, answering from a catalogue its caller fills and from
// what has been bought. Its purchase screen answers unpaid (cancelled) unless the caller's own
// payNextPurchase() marks the next purchase paid; a paid purchase is signed with a key pair made
// here and stays owned until consumed.
package stubs.play;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

public class PlayBillingStandIn extends IInAppBillingService.Stub
{
    private static final String PACKAGE = "com.android.vending";

    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    /** Owned product id -> {purchase data, signature, purchase token}. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private final Set<String> supportedTypes = new HashSet<String>(Arrays.asList("inapp", "subs"));
    private final KeyPair keys;
    private Application application;
    private String onScreen;
    private boolean nextPurchasePaid = false;
    private int purchases = 0;

    public PlayBillingStandIn() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    /** Adds a product; priceMicros may be null, as when the store gives the price as text only. */
    public PlayBillingStandIn add(String productId, String type, String price, Long priceMicros, String title, String description) throws Exception
    {
        // Items hold only these fields, while Play's SKU details also carry price_currency_code,
        // so code reading that field finds nothing here.
        JSONObject item = new JSONObject().put("productId", productId).put("type", type).put("price", price)
                .put("title", title).put("description", description);
        if (priceMicros != null)
        {
            item.put("price_amount_micros", priceMicros.longValue());
        }
        catalogue.put(productId, item);
        return this;
    }

    public void setSupported(String type, boolean supported)
    {
        if (supported) supportedTypes.add(type); else supportedTypes.remove(type);
    }

    public void payNextPurchase()
    {
        nextPurchasePaid = true;
    }

    public PublicKey publicKey()
    {
        return keys.getPublic();
    }

    /** Makes the service answer the billing bind intent that the app's packages can see. */
    public void install(Application application)
    {
        this.application = application;
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PACKAGE);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = PACKAGE;
        info.serviceInfo.name = "InAppBillingService";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(PACKAGE, info.serviceInfo.name), this);
    }

    /** The purchase screen: answers the activity's last purchase request through its onActivityResult. */
    public void answerPurchaseScreen(Activity activity) throws Exception
    {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent data = new Intent();
        if (!nextPurchasePaid)
        {
            data.putExtra("RESPONSE_CODE", 1);
            shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, data);
            return;
        }
        nextPurchasePaid = false;
        purchases++;
        // This purchase data has no developerPayload field, because the payload given to
        // getBuyIntent is dropped; Play's purchase data returns that payload.
        String purchaseData = new JSONObject().put("orderId", "order." + purchases).put("packageName", activity.getPackageName())
                .put("productId", onScreen).put("purchaseTime", 1700000000000L + purchases).put("purchaseState", 0)
                .put("purchaseToken", "token." + purchases).toString();
        String signature = sign(purchaseData);
        owned.put(onScreen, new String[] { purchaseData, signature, "token." + purchases });
        data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData).putExtra("INAPP_DATA_SIGNATURE", signature);
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
    }

    private String sign(String text) throws Exception
    {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(text.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion == 3 && supportedTypes.contains(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        if (isBillingSupported(apiVersion, packageName, type) != 0) return response(3);
        ArrayList<String> details = new ArrayList<String>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            JSONObject item = catalogue.get(productId);
            if (item != null && item.optString("type").equals(type)) details.add(item.toString());
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        if (isBillingSupported(apiVersion, packageName, type) != 0) return response(3);
        JSONObject item = catalogue.get(sku);
        if (item == null || !item.optString("type").equals(type)) return response(4);
        if (owned.containsKey(sku)) return response(7);
        onScreen = sku;
        Bundle bundle = response(0);
        // Unlike Play's, this pending intent opens no purchase screen. The app's launch of it is
        // only recorded, and no result arrives until answerPurchaseScreen is called.
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, new Intent("purchase." + sku), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** Answers one owned item a page, so that each further item follows a continuation token. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        if (isBillingSupported(apiVersion, packageName, type) != 0) return response(3);
        ArrayList<String> ids = new ArrayList<String>();
        for (String productId : owned.keySet())
        {
            if (catalogue.get(productId).optString("type").equals(type)) ids.add(productId);
        }
        int page = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        Bundle bundle = response(0);
        ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        if (page < ids.size())
        {
            String[] purchase = owned.get(ids.get(page));
            items.add(ids.get(page));
            data.add(purchase[0]);
            signatures.add(purchase[1]);
            if (page + 1 < ids.size()) bundle.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(page + 1));
        }
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        for (Map.Entry<String, String[]> purchase : owned.entrySet())
        {
            if (purchase.getValue()[2].equals(purchaseToken))
            {
                owned.remove(purchase.getKey());
                return 0;
            }
        }
        return 8;
    }
}
