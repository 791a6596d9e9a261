// Stand-in for OpenIAB (org.onepf.oms, not served): no store is reached, billing answers unpaid: setup succeeds,
// the inventory holds only purchases a test put there with setTestPurchases, purchase flows end cancelled.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class OpenIabHelper {
    private static final List<Purchase> testPurchases = new ArrayList<>();

    public OpenIabHelper(Context context, Options options) {
    }

    /** For tests only: the purchases the store stand-in owns from now on (none by default). */
    public static synchronized void setTestPurchases(Purchase... purchases) {
        testPurchases.clear();
        testPurchases.addAll(Arrays.asList(purchases));
    }

    public static void enableDebugLogging(boolean enabled) {
    }

    /**
     * Reports success at once without looking for any store, unlike OpenIAB, which first binds to
     * an installed store.
     */
    public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Calls the listener on the calling thread before returning, unlike OpenIAB, which queries on
     * a background thread. The inventory holds only the static test purchases.
     */
    public void queryInventoryAsync(boolean querySkuDetails, IabHelper.QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        synchronized (OpenIabHelper.class) {
            for (Purchase purchase : testPurchases) inventory.addPurchase(purchase);
        }
        listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
        synchronized (OpenIabHelper.class) {
            testPurchases.remove(purchase);
        }
        listener.onConsumeFinished(purchase, new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, IabHelper.OnIabPurchaseFinishedListener listener, String payload) {
        listener.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, "No store: purchase cancelled."), null);
    }

    public String getConnectedAppstoreName() {
        return "com.google.play";
    }

    public void dispose() {
    }

    public static class Options {
        public static class Builder {
            public Builder setVerifyMode(int verifyMode) {
                return this;
            }

            public Builder setStoreSearchStrategy(int strategy) {
                return this;
            }

            public Builder addStoreKey(String storeName, String publicKey) {
                return this;
            }

            public Builder addAvailableStoreNames(String... storeNames) {
                return this;
            }

            public Options build() {
                return new Options();
            }
        }
    }
}
