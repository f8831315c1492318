/*
 * The events a store service sends back: store availability, and for purchases, product fetches
 * and restores a started event followed by a completed or failed one; a verification request hands
 * over a product's purchase data for checking.
 */
package android.com.ideateca.service.store;

import java.util.ArrayList;

/**
 * The store events a service reports.
 */
public interface StoreServiceListener
{
    void onIsStoreAvailable(boolean isAvailable);
    
    void onProductPurchaseStarted(String productId);
    
    void onProductPurchaseCompleted(StorePurchase purchase);
    
    void onProductPurchaseFailed(String productId, String reason);
    
    void onProductPurchaseVerificationRequestReceived(String productId, String data);
    
    void onProductsFetchStarted();
    
    void onProductsFetchCompleted(ArrayList<StoreProduct> products);
    
    void onProductsFetchFailed(String reason);
    
    void onRestorePurchasesStarted();
    
    void onRestorePurchasesCompleted();
    
    void onRestorePurchasesFailed(String reason);
}
