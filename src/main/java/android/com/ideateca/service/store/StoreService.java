/*
 * The calls the engine makes on a store: setup from properties, availability, product fetches from
 * the store or a custom server, purchase, restore, and finishing or consuming a transaction.
 */
package android.com.ideateca.service.store;

import java.util.HashMap;

/**
 * The store actions the native engine calls.
 */
public interface StoreService
{
    void requestInitialization(HashMap<String, Object> properties);
    
    boolean canPurchase();
    
    void fetchProductsFromStore(String[] ids);
    
    void fetchProductsFromCustomServer();
    
    void restorePurchases();
    
    void finishPurchase(String transactionId);
    
    void consumePurchase(String transactionId, StoreProduct product);
    
    void purchaseFeature(StoreProduct product);
}
