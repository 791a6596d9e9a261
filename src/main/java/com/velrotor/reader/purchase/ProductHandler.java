/*
 * Registers in-app store purchases with the reader's order server, and separately loads the
 * product list for a customer and catalog. register stores the customer, catalog and listener,
 * then creates an OpenIabHelper and starts its setup. When setup finishes, the inventory is
 * queried. Each purchase of type subs or inapp is then turned into an update-order URL and sent on
 * a background thread. After a successful send, single issues are consumed before the outcome is
 * reported; other purchases report straight away. finishRegistration notifies the listener and
 * disposes the helper, setting iabHelper to null, and every callback checks it for null before
 * doing anything. getProducts is static and does not use this state.
 */
package com.velrotor.reader.purchase;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import okhttp3.Response;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.billing.utilities.PurchaseState;
import com.velrotor.reader.model.content.Product;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpFactory;
import com.velrotor.reader.utilities.strings.Replace;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

public class ProductHandler {

    private static final String logTag = ProductHandler.class.getSimpleName();

    /**
     * Notified by finishRegistration; it may be null, in which case the outcome is only logged.
     */
    private OnRegistrationFinishedListener registrationListener;
    /**
     * customerId and catalogId are kept only to build the Amazon developer payload in
     * registerPurchases.
     */
    private String customerId;
    private int catalogId;
    /**
     * Null before createIabHelper runs and again after disposeHelper, so the callbacks treat null
     * as "registration already finished".
     */
    private OpenIabHelper iabHelper;

    /**
     * Runs after a successful setup. It reports failure when the helper is gone, the query failed,
     * or no subs/inapp purchase was found. Otherwise it reports nothing itself, and the outcome
     * comes later from updateOrderInBackground.
     */
    private IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            L.info(logTag, "Query inventory finished.");

            if( iabHelper == null ) {
                fail();
            } else if (result.isFailure()) {
                fail();
            } else {
                L.info(logTag, "Query inventory was successful.");

                boolean hasUnregisteredPurchases = registerPurchases(inventory);

                if( !hasUnregisteredPurchases ) {
                    L.debug(logTag, "No product found to register");
                    fail();
                }
            }
        }
    };

    /**
     * Reached only through consumePurchase for single issues. The consume result becomes the
     * registration result, so a purchase saved on the server but not consumed is reported as a
     * failure.
     */
    private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            L.debug(logTag, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // If the helper was already disposed, the result is logged but not reported.
            if( iabHelper != null ) {
                if (result.isSuccess()) {
                    L.debug(logTag, "Consumption successful");
                } else {
                    L.error(logTag, "Error while consuming");
                }
                finishRegistration(result.isSuccess());

                L.debug(logTag, "End consumption flow.");
            }
        }
    };

    /**
     * Each call overwrites the stored customer, catalog and listener before setup starts, so the
     * callbacks use the values from the latest call.
     */
    public void register(String customerId, int catalogId, OnRegistrationFinishedListener registrationListener) {

        this.customerId = customerId;
        this.catalogId = catalogId;
        this.registrationListener = registrationListener;

        // The same key resource is read again in createIabHelper. When it is empty, the listener
        // is called synchronously, before register returns.
        if( TextUtils.isEmpty(Application.getAppResources().getString(R.string.base64_encoded_public_key)) ) {
            // No public key: do not init IabHelper
            fail();

        } else {

            L.debug(logTag, "Creating IAB helper.");
            createIabHelper();

            // start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            L.debug(logTag, "Starting setup.");
            iabHelper.startSetup(createSetupFinishedListener());

        }
    }

    /**
     * Registers the key from the resource for the Google Play store and limits the stores
     * considered to Google Play and Amazon. Library debug logging follows the verbose-log resource
     * flag.
     */
    protected void createIabHelper() {
        OpenIabHelper.Options.Builder builder = new OpenIabHelper.Options.Builder();
        builder.setVerifyMode(0)
                .setStoreSearchStrategy(2)
                .addStoreKey("com.google.play", Application.getAppResources().getString(R.string.base64_encoded_public_key))
                .addAvailableStoreNames("com.google.play", "com.amazon.apps");

        iabHelper = new OpenIabHelper(Application.getAppContext(), builder.build());
        OpenIabHelper.enableDebugLogging(Application.getAppResources().getBoolean(R.bool.log_level_verbose));
    }

    /**
     * On success the listener starts an asynchronous inventory query, passing true as the first
     * argument, and hands the result to queryInventoryListener.
     */
    protected IabHelper.OnIabSetupFinishedListener createSetupFinishedListener() {
        return new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                L.debug(logTag, "Setup finished.");

                if( iabHelper == null ) {
                    fail();
                } else if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    L.error(logTag, "Problem setting up in-app billing: " + result);
                    fail();
                } else {
                    L.debug(logTag, "Setup successful. Querying inventory.");
                    iabHelper.queryInventoryAsync(true, queryInventoryListener);
                }
            }
        };
    }

    private void fail() {
        finishRegistration(false);
    }

    /**
     * Notifies before disposing, so the listener runs while the helper still exists; afterwards
     * iabHelper is null.
     */
    private void finishRegistration(boolean success) {

        if( registrationListener != null ) {
            registrationListener.onRegistrationFinished(success);
        }

        disposeHelper();
    }

    /**
     * Exceptions from dispose are swallowed so the field is always cleared and later callbacks see
     * null.
     */
    private void disposeHelper() {

        L.debug(logTag, "Destroying helper.");

        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch( IllegalStateException e ) {
                // Ignored
            } catch( IllegalArgumentException e ) {
                // Ignored
            }
            iabHelper = null;
        }
    }

    /**
     * Returns true if at least one non-null purchase has type subs or inapp. Each such purchase
     * starts its own background order update. Purchases of other types are only logged.
     */
    private boolean registerPurchases(Inventory inventory) {

        boolean result = false;

        for (Purchase purchase : inventory.getAllPurchases()) {
            if (purchase != null) {

                L.debug(logTag, "Found unregistered purchase: " + stripParentSuffix(purchase.getSku()) +
                        ", payload: " + purchase.getDeveloperPayload() +
                        ", json: " + purchase.getOriginalJson());

                if ("subs".equals(purchase.getItemType()) || "inapp".equals(purchase.getItemType())) {
                    result = true;

                    // For example, customer "abc" and catalog 7 give the payload "abc/7". This
                    // overwrites whatever payload the store returned.
                    if ("com.amazon.apps".equals(iabHelper.getConnectedAppstoreName())) {
                        // Amazon purchases get the customer and catalog as payload
                        purchase.setDeveloperPayload(customerId + "/" + catalogId);
                    }
                    updateOrder(purchase, toProductType(purchase.getItemType()));

                }
            }
        }

        return result;

    }

    /**
     * Maps "inapp" to "singleissue", "subs" to "subscription", and anything else to "manage".
     * registerPurchases only ever passes the first two.
     */
    private String toProductType(String itemType) {

        return "inapp".equals(itemType) ? "singleissue" : "subs".equals(itemType) ? "subscription" : "manage";
    }

    /**
     * Fills the placeholders of the update-order URL template. The EMAIL field carries the first
     * offline user id when one exists, otherwise the stored unique id. It is Uri-encoded, and the
     * payload is URL-encoded by encodePayload.
     */
    protected void updateOrder(Purchase purchase, String productType) {
        String uniqueId = Application.getAppContext().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE).getString("preference_unique_id", null);

        List<String> offlineIDs = User.getOfflineIds();

        // Send the first user id if there is one, otherwise the uniqueID
        String personalID = Uri.encode(offlineIDs.size() > 0 ? offlineIDs.get(0) : uniqueId);

        String payload = encodePayload(purchase);

        String url = URLHelper
                .applyReplacements(Replace.from(Application.getAppResources().getString(R.string.url_update_order)))
                .put("ORDER_ID", purchase.getOrderId())
                .put("PRODUCT_ID", stripParentSuffix(purchase.getSku()))
                .put("STATE", PurchaseState.fromOrdinal(purchase.getPurchaseState()).getLabel())
                .put("PURCHASE_TIME", "" + purchase.getPurchaseTime())
                .put("PAYLOAD", payload)
                .put("EMAIL", personalID)
                .format().toString();

        updateOrderInBackground(url, purchase, productType);

    }

    /**
     * Removes one trailing "_parent". For example, "gold_parent" becomes "gold" and
     * "a_parent_parent" becomes "a_parent"; lastIndexOf finds the suffix because endsWith already
     * matched it. Null is returned as is.
     */
    private String stripParentSuffix(String sku) {

        return sku != null && sku.endsWith("_parent") ? sku.substring(0, sku.lastIndexOf("_parent")) : sku;
    }

    /**
     * The network call runs on the thread pool executor, and onPostExecute runs on the main
     * thread, where it decides between consuming the purchase and finishing.
     */
    protected void updateOrderInBackground(final String url, final Purchase purchase, final String productType) {
        // Update the order in background
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return callUpdateOrder(url);

            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    L.debug(logTag, "Purchase saved to server!");

                    // Only an in-app purchase mapped to "singleissue" is consumed; subscriptions
                    // finish directly.
                    if ("inapp".equals(purchase.getItemType()) && "singleissue".equals(productType)) {
                        // A single issue is in-app purchase so we have to consume the purchase
                        // as soon as the server has been notified that the user had bought it
                        consumePurchase(purchase);
                    } else {

                        // everything finished OK - complete registration
                        finishRegistration(result);
                    }
                } else {
                    L.error(logTag, Application.getAppResources().getString(R.string.error_saving_purchase) + String.valueOf(purchase));

                    // registration failed - finalize the registration
                    finishRegistration(result);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing when the purchase or the helper is null. Otherwise the outcome arrives in
     * consumeFinishedListener.
     */
    protected void consumePurchase(Purchase purchase) {
        if (purchase != null && iabHelper != null) {
            // Consume this one
            L.debug(logTag, "We have an unconsumed purchase for the provisional. Consuming it.");
            iabHelper.consumeAsync(purchase, consumeFinishedListener);
        }
    }

    /**
     * Sends a GET request that bypasses the cache. It returns true only when the response is 2xx,
     * the body parses as a JSON object, and the object has "quantity" but no "error". For example,
     * {"quantity":1} gives true, while {"error":"x","quantity":1} gives false. IO and JSON errors
     * are logged and give false.
     */
    protected Boolean callUpdateOrder(String url) {

        L.debug(logTag, "callUpdateOrderUrl with url " + url);

        Response response = null;

        OkHttpClient client = OkHttpFactory.INSTANCE.getClient();

        Request request = new Request.Builder()
                .cacheControl(new CacheControl.Builder().noCache().build())
                .url(url)
                .build();

        try {
            response = client.newCall(request).execute();

            // A non-2xx status is turned into an IOException so it is logged by the same catch and
            // yields false.
            if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

            JSONObject result = new JSONObject(response.body().string());

            L.debug(logTag, "Order update response: " + result);

            if ( result.has("error") || ! result.has("quantity")) {
                L.error(logTag, "Error from update order " + result.optString("error"));
                return false;
            }

            return true;

        } catch (IOException e) {
            L.error(logTag, "IOException: " + e.getMessage(), e);
        } catch (JSONException e) {
            L.error(logTag, "JSONException: " + e.getMessage(), e);
        } finally {
            // Runs on every path, including the early return false.
            Utils.closeQuietly(response);
        }

        return false;

    }

    /**
     * Returns null when there is no developer payload. Otherwise the payload is form-encoded as
     * UTF-8, so "abc/7" becomes "abc%2F7".
     */
    private String encodePayload(Purchase purchase) {
        String payload = null;
        if (purchase.getDeveloperPayload() != null) {
            // Encode the payload for the URL
            try {
                payload = URLEncoder.encode(purchase.getDeveloperPayload(), Charsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException("Error with encoding", e);
            }
        }
        return payload;
    }

    /**
     * Makes a blocking network call, so it must be called off the main thread. It never throws for
     * IO or JSON errors: products parsed before an error stay in the list, and the test products
     * are still appended.
     */
    public static List<Product> getProducts( String customerId, int catalogId) {

        String url = URLHelper
                .applyReplacements(Replace.from(Application.getAppResources().getString(R.string.url_products)))
                .put("CUSTOMER", customerId)
                .put("CATALOG", catalogId)
                .format().toString();

        L.debug(logTag, "Products url:" + url);

        List<Product> result = new ArrayList<>();
        Response response = null;

        try {

            response = URLHelper.fetch(url);

            String body = response.body().string();

            JSONObject products = new JSONObject(body).getJSONObject("products");

            JSONArray subscriptions = products.optJSONArray("subscriptions");
            if(subscriptions != null) {
                // Subscriptions are added in reverse array order, so [A, B, C] becomes C, B, A.
                // Singles follow in their original order.
                for( int i = subscriptions.length() -1; i >= 0 ; i-- ) {
                    JSONObject subscription = subscriptions.getJSONObject(i);
                    result.add(new Product(subscription.getString("identifier"), subscription.getString("type")));
                }
            }


            JSONArray singles = products.optJSONArray("singles");
            if(singles != null) {
                for( int i = 0; i < singles.length() ; i++ ) {
                    JSONObject single = singles.getJSONObject(i);
                    result.add(new Product(single.getString("identifier"), single.getString("type")));
                }
            }

        } catch (IOException | JSONException e) {
            L.debug(logTag, e.getMessage(), e);
        } finally {
            Utils.closeQuietly(response);
        }

        // Test entries are appended after the server products, even when the fetch failed.
        if( Application.isTestMode() ) {
            result.add(new Product("test_single_issue", "manage"));
        }

        if( Application.isDrmTestMode() ) {
            result.add(new Product("test_single_issue", "singleissue"));
            result.add(new Product("test_subscription1", "subscription"));
            result.add(new Product("test_subscription_weekly", "subscription"));
        }

        return result;
    }

    /**
     * success is true when the order server accepted the purchase and, for a single issue, the
     * consumption also succeeded.
     */
    public interface OnRegistrationFinishedListener {
        void onRegistrationFinished(boolean success);
    }

}
