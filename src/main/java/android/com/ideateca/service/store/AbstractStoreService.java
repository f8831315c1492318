/*
 * Forwards store events from Java to native code. Each listener callback passes nativeServicePtr
 * and the event's arguments to the matching static native method, but only when
 * hasValidNativeServicePtr returns true; otherwise the event is dropped. Configuration comes from
 * a property map read in the constructor and again whenever a subclass calls setProperties, and
 * mUrl, mRemote and mDebug keep their current values for keys the map lacks. Subclasses own the
 * billing connection and set isBillingAvailable.
 */
package android.com.ideateca.service.store;

import android.app.Activity;

import com.ideateca.core.util.Service;

import java.util.ArrayList;
import java.util.Map;

public abstract class AbstractStoreService extends Service implements StoreService, StoreServiceListener 
{
    protected String mUrl = "";
    protected boolean mRemote = false;
    protected boolean mDebug = false;
    /**
     * Starts false; subclasses set it once they have checked billing support.
     */
    protected boolean isBillingAvailable = false;
    
    /**
     * Keys looked up by setProperties; the url value must be a String and the other two Booleans,
     * or the casts there throw ClassCastException.
     */
    protected static final String URL_KEY = "url";
    protected static final String REMOTE_KEY = "remote";
    protected static final String DEBUG_KEY = "debug";
    
    public AbstractStoreService(Activity activity, Map<String, Object> properties) 
    {
        super(activity, properties);
        // Reads the map right after the superclass constructor, so the fields already hold
        // configured values when a subclass constructor body runs and builds helpers from mUrl or
        // mDebug.
        setProperties(properties);
        isBillingAvailable = false;
    }
    
    // onIsStoreAvailable
    @Override
    public void onIsStoreAvailable(boolean isAvailable)
    {
    }
    
    //============================ onProduct ================================
    @Override
    public void onProductPurchaseCompleted(StorePurchase purchase) 
    {
        if (hasValidNativeServicePtr())
        {
            nativeProductPurchaseCompleted(nativeServicePtr, purchase);
        }
    }
    
    @Override
    public void onProductPurchaseFailed(String productId, String reason) 
    {
        if (hasValidNativeServicePtr())
        {
            nativeProductPurchaseFailed(nativeServicePtr, productId, reason);
        }
    }
    
    @Override
    public void onProductPurchaseStarted(String productId) 
    {
        if (hasValidNativeServicePtr())
        {
            nativeProductPurchaseStarted(nativeServicePtr, productId);
        }
    }
    
    //============================ onProductPurchaseVerificationRequestReceived ================================
    @Override
    public void onProductPurchaseVerificationRequestReceived(String productId, String data) 
    {
        if (hasValidNativeServicePtr())
        {
            nativeProductPurchaseVerificationRequestReceived(nativeServicePtr, productId, data);
        }
    }
    
    //============================ onProductsFetch ================================
    @Override
    public void onProductsFetchCompleted(ArrayList<StoreProduct> products) 
    {
        if (hasValidNativeServicePtr())
        {
            // The native side takes an array, so the list is copied into a StoreProduct array
            // sized to the list; an empty list gives an empty array.
            nativeProductsFetchCompleted(nativeServicePtr, products.toArray(new StoreProduct[products.size()]));
        }
    }
    
    @Override
    public void onProductsFetchFailed(String reason) 
    {
        if (hasValidNativeServicePtr())
        {
            nativeProductsFetchFailed(nativeServicePtr, reason);
        }
    }
    
    @Override
    public void onProductsFetchStarted() 
    {
        if (hasValidNativeServicePtr())
        {
            nativeProductsFetchStarted(nativeServicePtr);
        }
    }
    
    //============================ onRestorePurchases ================================
    @Override
    public void onRestorePurchasesCompleted() 
    {
        if (hasValidNativeServicePtr())
        {
            nativeRestorePurchasesCompleted(nativeServicePtr);
        }
    }
    
    @Override
    public void onRestorePurchasesFailed(String reason) 
    {
        if (hasValidNativeServicePtr())
        {
            nativeRestorePurchasesFailed(nativeServicePtr, reason);
        }
    }
    
    @Override
    public void onRestorePurchasesStarted() 
    {
        if (hasValidNativeServicePtr())
        {
            nativeRestorePurchasesStarted(nativeServicePtr);
        }
    }
    
    //============================ Properties ================================
    protected void setProperties(Map<String, Object> properties) 
    {
        // A null map changes nothing. A present key overwrites its field and an absent one keeps
        // the current value, so a call with only {"debug": true} leaves mUrl and mRemote as they
        // were.
        if (properties != null)
        {
            mUrl = properties.containsKey(URL_KEY) ? (String)properties.get(URL_KEY) : mUrl;
            mRemote = properties.containsKey(REMOTE_KEY) ? (Boolean)properties.get(REMOTE_KEY) : mRemote;
            mDebug = properties.containsKey(DEBUG_KEY) ? (Boolean)properties.get(DEBUG_KEY) : mDebug;
        }
    }
    
    //============================ Native methods ================================
    public native static void nativeProductsFetchStarted(long nativeServicePtr);
    
    public native static void nativeProductsFetchCompleted(long nativeServicePtr, 
            StoreProduct[] products);
    
    public native static void nativeProductsFetchFailed(long nativeServicePtr, String reason);
    
    public native static void nativeProductPurchaseStarted(long nativeServicePtr, String productId);
    
    public native static void nativeProductPurchaseCompleted(long nativeServicePtr, StorePurchase purchase);
    
    public native static void nativeProductPurchaseFailed(long nativeServicePtr, 
            String productId, String reason);
    
    public native static void nativeProductPurchaseVerificationRequestReceived(long nativeServicePtr,
            String productId, String data);
    
    public native static void nativeRestorePurchasesStarted(long nativeServicePtr);
    
    public native static void nativeRestorePurchasesCompleted(long nativeServicePtr);
    
    public native static void nativeRestorePurchasesFailed(long nativeServicePtr, String reason);
    
    /**
     * The consume events have no listener forwarder in this class, so subclasses call them
     * directly.
     */
    public native static void nativeConsumePurchaseStarted(long nativeServicePtr, String transactionId);
    
    public native static void nativeConsumePurchaseCompleted(long nativeServicePtr, String transactionId);
    
    public native static void nativeConsumePurchaseFailed(long nativeServicePtr, 
            String transactionId, String reason);
    
    public native static int nativeGetStoreType(long nativeServicePtr);
}
