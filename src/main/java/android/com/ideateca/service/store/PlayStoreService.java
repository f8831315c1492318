/*
 * Connects the native store layer to Google Play in-app billing. init binds to the Play Store
 * billing service, and the ServiceConnection callbacks store the binder in mService and set
 * isBillingAvailable and mSubscriptionsSupported from isBillingSupported checks. Fetch, restore,
 * consume and purchase each need both the flag and a live mService, then build a request on the UI
 * thread whose listener reports progress to native methods; otherwise they report billing
 * unavailable and rebind. A purchase ends in handleContent, which matches the activity result to
 * mCurrentPurchaseRequest and sends the signed data to the backend when mRemote is set, or to
 * native code.
 */
package android.com.ideateca.service.store;

import android.app.Activity;
import android.com.ideateca.service.store.consts.ResponseCode;
import android.com.ideateca.service.store.requests.ConsumeItemRequest;
import android.com.ideateca.service.store.requests.GetSkuDetailsRequest;
import android.com.ideateca.service.store.requests.PurchaseItemRequest;
import android.com.ideateca.service.store.requests.QueryPurchasedItemsRequest;
import android.com.ideateca.service.store.requests.backend.BackendGetProductsRequest;
import android.com.ideateca.service.store.requests.backend.BackendVerificationRequest;
import android.com.ideateca.service.store.requests.backend.util.BackendHelper;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.ideateca.core.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayStoreService extends AbstractStoreService
{
    private static final int PLAYSTORE_PLATFORM = 1;
    /**
     * Request code given to each purchase request; handleContent compares the incoming activity
     * result's code with it and leaves results that differ unhandled.
     */
    private static final int RC_REQUEST = 10001;
       
    /**
     * Binder for the billing service, set in onServiceConnected and cleared on disconnect or end;
     * each action checks it for null as well as isBillingAvailable.
     */
    private IInAppBillingService mService = null;
    private boolean mSubscriptionsSupported = false;
    /**
     * The latest purchase started by purchaseFeature; handleContent needs it to match the activity
     * result and to name the product in reports. A new purchase replaces it, so a result is
     * attributed to the most recent purchase.
     */
    private PurchaseItemRequest mCurrentPurchaseRequest = null;
    
    private BackendHelper backendHelper = null;
    
    public PlayStoreService(Activity activity, Map<String, Object> properties) 
    {
        super(activity, properties);
        
        // Built here, after the superclass constructor has applied the property map, so the helper
        // gets the configured mUrl and mDebug; requestInitialization pushes later changes into it.
        this.backendHelper = new BackendHelper(activity, PLAYSTORE_PLATFORM, mUrl, mDebug);
    }
    
    //============================ Service ================================
    @Override
    public void init(long nativeServicePtr) 
    {
        super.init(nativeServicePtr);
        
        // Binding only starts here; isBillingAvailable stays false until the asynchronous
        // connection callback confirms support, so actions called right after init report billing
        // unavailable and rebind.
        bindToService();
    }
    
    @Override
    public void start()
    {
        // nothing to do here.
    }
    
    @Override
    public void end() 
    {
        super.end();
        
        // Unbinding happens once: the connection and binder are cleared afterwards, so a second
        // call to end skips this block.
        if (mServiceConn != null)
        {
            if (this.activity != null)
            {
                this.activity.unbindService(mServiceConn);
            }
            
            mServiceConn = null;
            mService = null;
        }
    }
    
    private void bindToService()
    {
        // Try to establish service connection, if there is any
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package means only that app's billing service
        // can match it.
        intent.setPackage("com.android.vending");
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> intentServices = packageManager.queryIntentServices(intent, 0);
        // When no service answers the intent, nothing is bound and billing is marked unavailable;
        // otherwise bindService returns at once and the outcome arrives later in mServiceConn.
        if (!intentServices.isEmpty())
        {
            activity.bindService(intent, mServiceConn, android.content.Context.BIND_AUTO_CREATE);
        }
        else
        {
            isBillingAvailable = false;
        }
    }
    
    /**
     * Created with the object, so it exists before init binds with it. Its onServiceConnected is
     * the only place in this file where isBillingAvailable becomes true.
     */
    ServiceConnection mServiceConn = new ServiceConnection() 
    {
       @Override
       public void onServiceDisconnected(ComponentName name) 
       {
           Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Connection with Billing service lost!");
           // isBillingAvailable is left as it was, which is why each action also checks mService
           // for null before using the binder.
           mService = null;
           mSubscriptionsSupported = false;
       }
       
       @Override
       public void onServiceConnected(ComponentName name, IBinder service) 
       {
           mService = IInAppBillingService.Stub.asInterface(service);
           
           String packageName = activity.getPackageName();
           try 
           {
               Log.log(Log.LogLevel.IDTK_LOG_INFO, "Checking for in-app billing 3 support.");
               
               // check for in-app billing v3 support
               int response = mService.isBillingSupported(3, packageName, "inapp");
               // Any other response than BILLING_RESPONSE_RESULT_OK for "inapp" leaves billing
               // unavailable and skips the subscription check.
               if (response != ResponseCode.BILLING_RESPONSE_RESULT_OK) 
               {
                   mSubscriptionsSupported = false;
                   
                   isBillingAvailable = false;
                   return;
               }
               else 
               {
                   Log.log(Log.LogLevel.IDTK_LOG_INFO, "In-app billing version 3 supported for " + packageName);
               }

               // check for subscriptions support
               response = mService.isBillingSupported(3, packageName, "subs");
               // Subscription support is optional: any other response only clears the flag and
               // does not disable billing.
               if (response == ResponseCode.BILLING_RESPONSE_RESULT_OK) 
               {
                   Log.log(Log.LogLevel.IDTK_LOG_INFO, "Subscriptions AVAILABLE.");
                   mSubscriptionsSupported = true;
               }
               else 
               {
                   Log.log(Log.LogLevel.IDTK_LOG_INFO, "Subscriptions NOT AVAILABLE. Response: " + response);
               }
           }
           catch (RemoteException e) 
           {
               Log.log(Log.LogLevel.IDTK_LOG_ERROR, e.getLocalizedMessage());
               
               isBillingAvailable = false;
               return;
           }
           
           // Reached only when in-app billing answered OK and neither query threw; the
           // subscription result does not affect this flag.
           isBillingAvailable = true;
       }
    };
    
    //============================ Utils ================================
    public boolean isSubscriptionSupported() { return mSubscriptionsSupported; }
    
    //============================ Actions ================================
    @Override
    public void requestInitialization(HashMap<String, Object> properties) 
    {
        // Reapplies the map over the current settings, then copies url and debug into the helper,
        // which otherwise holds only the values known at construction.
        setProperties(properties);
        
        if (backendHelper != null)
        {
            backendHelper.setUrl(mUrl);
            backendHelper.setDebug(mDebug);
        }
    }
    
    @Override
    public boolean canPurchase() 
    {
        // Reports only the flag from the last connection check; mService may still be null after a
        // disconnect, in which case the actions below fail and rebind.
        return isBillingAvailable;
    }
    
    @Override
    public void fetchProductsFromStore(final String[] ids) 
    {
        // Both checks are needed because mService can be cleared on disconnect. On failure the
        // description for BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE is reported and a rebind is
        // started, so a later call may succeed.
        if (isBillingAvailable && mService != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Its listener calls the native methods directly rather than through the
                    // guarded forwarders of the superclass.
                    GetSkuDetailsRequest getSkuDetailsRequest = new GetSkuDetailsRequest(activity, mService, 
                            new GetSkuDetailsRequest.GetSkuDetailsRequestListener() {
                        @Override
                        public void onSkuDetailsRequestStarted(GetSkuDetailsRequest request) 
                        {
                            nativeProductsFetchStarted(nativeServicePtr);
                        }
                        
                        @Override
                        public void onSkuDetailsRequestFailed(GetSkuDetailsRequest request, String reason) 
                        {
                            nativeProductsFetchFailed(nativeServicePtr, reason);
                        }
                        
                        @Override
                        public void onSkuDetailsRequestCompleted(GetSkuDetailsRequest request, 
                                final ArrayList<StoreProduct> products) 
                        {
                            nativeProductsFetchCompleted(nativeServicePtr, products.toArray(new StoreProduct[products.size()]));
                        }                
                    });
                    
                    getSkuDetailsRequest.setProductIds(ids);
                    // Always false here, whatever mRemote holds; backend involvement goes through
                    // fetchProductsFromCustomServer instead.
                    getSkuDetailsRequest.setRemote(false);
                    
                    getSkuDetailsRequest.execute();
                }
            });
        }
        else
        {
            nativeProductsFetchFailed(nativeServicePtr, ResponseCode.getResponseDesc(ResponseCode.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
            
            bindToService();
        }
    }
    
    @Override
    public void fetchProductsFromCustomServer() 
    {
        // Without mRemote no backend is contacted, yet native code still receives a started event
        // followed by a failed one, so it sees a complete fetch cycle.
        if (mRemote)
        {
            BackendGetProductsRequest backendGetProductsRequest = new BackendGetProductsRequest(activity,
                    new BackendGetProductsRequest.BackendGetProductsRequestListener() {
                @Override
                public void onBackendGetProductsStarted(BackendGetProductsRequest request) {
                    // Backend start and failure go through the superclass forwarders, which check
                    // the native pointer first.
                    onProductsFetchStarted();
                }
                
                @Override
                public void onBackendGetProductsFailed(BackendGetProductsRequest request, String reason) {
                    onProductsFetchFailed(reason);
                }
                
                @Override
                public void onBackendGetProductsCompleted(BackendGetProductsRequest request, ArrayList<StoreProduct> products) {
                    // Only product ids are kept from the backend list, and fetchProductsFromStore
                    // then loads their details from the store; a backend list of products "a" and
                    // "b" becomes the id array {"a", "b"}, and an empty list gives an empty array.
                    String[] ids = new String[products.size()];
                    for (int i = 0; i < products.size(); ++i)
                    {
                        ids[i] = products.get(i).productId;
                    }
                    
                    fetchProductsFromStore(ids);
                }
            });
            
            backendGetProductsRequest.setServerHelper(backendHelper);
            backendGetProductsRequest.execute();
        }
        else
        {
            AbstractStoreService.nativeProductsFetchStarted(nativeServicePtr);
            AbstractStoreService.nativeProductsFetchFailed(nativeServicePtr, "Remote parameter has not been set. Fetching products from a custom server requires that the remote enabled.");
        }
    }
    
    @Override
    public void restorePurchases() 
    {
        // Same availability rule as fetchProductsFromStore: both checks must pass, or failure is
        // reported and a rebind starts.
        if (isBillingAvailable && mService != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    QueryPurchasedItemsRequest queryPurchasedItemsRequest = new QueryPurchasedItemsRequest(activity, 
                            mService, new QueryPurchasedItemsRequest.QueryPurchasedItemsRequestListener() {
                        @Override
                        public void onQueryPurchasedItemsRequestStarted(
                                QueryPurchasedItemsRequest request) 
                        {
                            nativeRestorePurchasesStarted(nativeServicePtr);                
                        }
                        
                        @Override
                        public void onQueryPurchasedItemsRequestResponse(
                                QueryPurchasedItemsRequest request, final String productId,
                                String signedData, String signature) 
                        {
                            // Builds {"signedData": <signedData>, "signature": "<signature>"};
                            // signedData is inserted without quotes, so it must already be JSON
                            // text, while the signature is quoted.
                            StringBuilder data = new StringBuilder();
                            data.append("{\"signedData\": " + signedData).append(", ")
                                .append("\"signature\": \"" + signature + "\"}");
                            
                            // With mRemote the backend verifies each restored item and its result
                            // arrives as a purchase completed or failed event for that product;
                            // without it native code receives the data to verify.
                            if (mRemote)
                            {
                                BackendVerificationRequest backendVerificationRequest = new BackendVerificationRequest(activity, new BackendVerificationRequest.BackendVerificationRequestListener() {
                                    @Override
                                    public void onBackendVerificationStarted(BackendVerificationRequest request) 
                                    {
                                        // nothing to do here.
                                    }
                                    
                                    @Override
                                    public void onBackendVerificationFailed(BackendVerificationRequest request, String reason) 
                                    {
                                        nativeProductPurchaseFailed(nativeServicePtr, productId, reason);
                                    }
                                    
                                    @Override
                                    public void onBackendVerificationCompleted(BackendVerificationRequest request, StorePurchase purchase) 
                                    {
                                        nativeProductPurchaseCompleted(nativeServicePtr, purchase);
                                    }
                                });
                                
                                backendVerificationRequest.setServerHelper(backendHelper);
                                backendVerificationRequest.setData(data.toString());
                                backendVerificationRequest.execute();
                            }
                            else
                            {
                                // Each double quote is escaped for the native side, so
                                // {"signedData": {"x":1}, ...} arrives as {\"signedData\":
                                // {\"x\":1}, ...}.
                                nativeProductPurchaseVerificationRequestReceived(nativeServicePtr, productId, data.toString().replace("\"", "\\\""));
                            }
                        }
                        
                        @Override
                        public void onQueryPurchasedItemsRequestFailed(
                                QueryPurchasedItemsRequest request, String reason) 
                        {
                            nativeRestorePurchasesFailed(nativeServicePtr, reason);
                        }
                        
                        @Override
                        public void onQueryPurchasedItemsRequestCompleted(
                                QueryPurchasedItemsRequest request) 
                        {
                            nativeRestorePurchasesCompleted(nativeServicePtr);
                        }
                    });
                    
                    // Passes the current remote setting and the subscription result from the
                    // connection check on to the query.
                    queryPurchasedItemsRequest.setRemote(mRemote);
                    queryPurchasedItemsRequest.setSubscriptionSupported(isSubscriptionSupported());
                    queryPurchasedItemsRequest.execute();
                }        
            });
        }
        else
        {
            nativeRestorePurchasesFailed(nativeServicePtr, ResponseCode.getResponseDesc(ResponseCode.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
            
            bindToService();
        }
    }
    
    @Override
    public void finishPurchase(String transactionId)
    {
        // nothing to do here.
    }
    
    @Override
    public void consumePurchase(final String transactionId, final StoreProduct product)
    {
        if (isBillingAvailable && mService != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Consumption uses the product's id and type together with the transaction id,
                    // and progress goes to the consume natives, which have no superclass
                    // forwarders.
                    ConsumeItemRequest consumeItemRequest = new ConsumeItemRequest(
                            activity, mService, new ConsumeItemRequest.ConsumeItemRequestListener() {
                        
                        @Override
                        public void onItemConsumptionFailed(ConsumeItemRequest request,
                                String productId, String reason) {
                            PlayStoreService.nativeConsumePurchaseFailed(nativeServicePtr, productId, reason);
                        }
                        
                        @Override
                        public void onItemConsumptionStarted(ConsumeItemRequest request,
                                String transactionId) {
                            PlayStoreService.nativeConsumePurchaseStarted(nativeServicePtr, transactionId);
                        }
                        
                        @Override
                        public void onItemConsumptionCompleted(
                                ConsumeItemRequest request, String transactionId) {
                            PlayStoreService.nativeConsumePurchaseCompleted(nativeServicePtr, transactionId);
                        }
                    });
                    
                    consumeItemRequest.setProductId(product.productId);
                    consumeItemRequest.setTransactionId(transactionId);
                    consumeItemRequest.setType(product.productType);
                    consumeItemRequest.execute();
                }
            });
        }
        else
        {
            // Unlike the other unavailable paths, this one reports the transaction id rather than
            // a product id.
            nativeConsumePurchaseFailed(nativeServicePtr, transactionId, ResponseCode.getResponseDesc(ResponseCode.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
            
            bindToService();
        }
    }
    
    //====================== Purchase Request ================================
    @Override
    public void purchaseFeature(final StoreProduct product)
    {
        if (isBillingAvailable && mService != null)
        {
            // A subscription purchase is refused at once, without going to the UI thread, when the
            // connection check found no subscription support.
            if (product.productType == StoreProduct.ProductType.AUTO_RENEWABLE_SUBSCRIPTION 
                    && !mSubscriptionsSupported)
            {
                AbstractStoreService.nativeProductPurchaseFailed(nativeServicePtr, product.productId, "Subscription not supported by your PlayStore version");
            }
            else
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {    
                        // Maps the product type onto the billing item type: auto-renewable
                        // subscriptions become "subs" and every other type "inapp".
                        final String productType = product.productType == StoreProduct.ProductType.AUTO_RENEWABLE_SUBSCRIPTION
                                ? "subs" : "inapp";
                        // Stored in the field so handleContent can match the result; the listener
                        // covers only start and failure, since success is reported from
                        // handleContent.
                        mCurrentPurchaseRequest = new PurchaseItemRequest(activity, mService, 
                                new PurchaseItemRequest.PurchaseItemRequestListener() {
                            @Override
                            public void onItemPurchaseStarted(PurchaseItemRequest request, String productId) 
                            {
                                nativeProductPurchaseStarted(nativeServicePtr, productId);
                            }
                            
                            @Override
                            public void onItemPurchaseFailed(PurchaseItemRequest request, String productId,
                                    String reason) 
                            {
                                nativeProductPurchaseFailed(nativeServicePtr, productId, reason);
                            }
                        });
                        
                        mCurrentPurchaseRequest.setRequestCode(RC_REQUEST);
                        mCurrentPurchaseRequest.setProductId(product.productId);
                        mCurrentPurchaseRequest.setProductType(productType);
                        mCurrentPurchaseRequest.execute();
                    }        
                });
            }
        }
        else
        {
            nativeProductPurchaseFailed(nativeServicePtr, product.productId, ResponseCode.getResponseDesc(ResponseCode.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
            
            bindToService();
        }
    }
    
    @Override
    public boolean handleContent(int requestCode, int resultCode, Intent data) {
        // Read before the checks so the null-data branch can name the product; "" is used when no
        // purchase is pending, a case that returns false just below.
        String productId = mCurrentPurchaseRequest == null ? "" : mCurrentPurchaseRequest.getProductId();
        
        // Returns false only when no purchase is pending or the request code differs, leaving the
        // result unhandled here; every other path returns true, failures included.
        if (mCurrentPurchaseRequest == null)
        {
            return false;
        }
        else if (requestCode != mCurrentPurchaseRequest.getRequestCode())
        {
            return false;
        }
        else if (data == null)
        {
            String reason = "Null data in IAB activity result.";
            Log.log(Log.LogLevel.IDTK_LOG_ERROR, reason);
            
            nativeProductPurchaseFailed(nativeServicePtr, productId, reason);
            
            return true;
        }

        // The billing response code is read from the result intent, so a RESULT_OK activity result
        // can still carry a billing error, handled in a later branch.
        int responseCode = ResponseCode.getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        
        // Success needs both the activity result RESULT_OK and BILLING_RESPONSE_RESULT_OK.
        if (resultCode == Activity.RESULT_OK && responseCode == ResponseCode.BILLING_RESPONSE_RESULT_OK) 
        {
            Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Successful resultcode from purchase activity.");
            Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Purchase data: " + purchaseData);
            Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Data signature: " + dataSignature);
            Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Extras: " + data.getExtras());
            Log.log(Log.LogLevel.IDTK_LOG_DEBUG, "Expected item type: " + mCurrentPurchaseRequest.getProductType());

            // Success with missing purchase data or signature is reported as a failure instead of
            // being forwarded.
            if (purchaseData == null || dataSignature == null) 
            {
                Log.log(Log.LogLevel.IDTK_LOG_ERROR, "BUG: either purchaseData or dataSignature is null.");
                Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Extras: " + data.getExtras().toString());
                
                nativeProductPurchaseFailed(nativeServicePtr, productId, "BUG: either purchaseData or dataSignature is null.");
                
                return true;
            }

            StringBuilder builder = new StringBuilder();
            // Same JSON shape as in restorePurchases: purchase data unquoted, signature quoted.
            builder.append("{\"signedData\": " + purchaseData).append(", ")
                   .append("\"signature\": \"" + dataSignature + "\"}");
            
            // Remote mode posts the JSON to the backend, which reports completed with a
            // StorePurchase or failed; otherwise native code receives it with quotes escaped, as
            // in restorePurchases.
            if (mRemote)
            {
                BackendVerificationRequest backendVerificationRequest = new BackendVerificationRequest(activity, new BackendVerificationRequest.BackendVerificationRequestListener() {
                    @Override
                    public void onBackendVerificationStarted(BackendVerificationRequest request) 
                    {
                        // nothing to do here.
                    }
                    
                    @Override
                    public void onBackendVerificationFailed(BackendVerificationRequest request, String reason) 
                    {
                        nativeProductPurchaseFailed(nativeServicePtr, mCurrentPurchaseRequest.getProductId(), reason);
                    }
                    
                    @Override
                    public void onBackendVerificationCompleted(BackendVerificationRequest request, StorePurchase purchase) 
                    {
                        nativeProductPurchaseCompleted(nativeServicePtr, purchase);
                    }
                });
                
                backendVerificationRequest.setServerHelper(backendHelper);
                backendVerificationRequest.setData(builder.toString());
                backendVerificationRequest.execute();
            }
            else
            {
                nativeProductPurchaseVerificationRequestReceived(nativeServicePtr, mCurrentPurchaseRequest.getProductId(), 
                        builder.toString().replace("\"", "\\\""));
            }
        }
        else if (resultCode == Activity.RESULT_OK) 
        {
            // result code was OK, but in-app billing response was not OK.
            String reason = ResponseCode.getResponseDesc(responseCode);
            Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Result code was OK but in-app billing response was not OK: " + reason);
            
            nativeProductPurchaseFailed(nativeServicePtr, mCurrentPurchaseRequest.getProductId(), reason);
        }
        else if (resultCode == Activity.RESULT_CANCELED) 
        {
            String reason = ResponseCode.getResponseDesc(responseCode);
            Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Purchase canceled - Response: " + reason);
            
            nativeProductPurchaseFailed(nativeServicePtr, mCurrentPurchaseRequest.getProductId(), reason);
        }
        else 
        {
            // Any other result code reports failure and logs the raw result code together with the
            // response description.
            String reason = ResponseCode.getResponseDesc(responseCode);
            Log.log(Log.LogLevel.IDTK_LOG_ERROR, "Purchase failed. Result code: " + Integer.toString(resultCode)
                    + ". Response: " + reason);
            
            nativeProductPurchaseFailed(nativeServicePtr, mCurrentPurchaseRequest.getProductId(), reason);
        }
        
        return true;
    }
}
