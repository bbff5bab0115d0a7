/*
 * Wraps a Google Play Billing client for one activity. It connects, loads SKU details and existing
 * purchases into an Inventory, launches purchase flows, and reports results to a PurchaseObserver,
 * using the product lists and prices from a PurchaseResolverDataSupplier. Purchases from the
 * client pass through onPurchasesUpdated, which acknowledges signature-valid ones and hands them
 * to billingUpdatesListener; that listener queues each one for consumption and stores it in the
 * inventory. In-app items are reported complete once consumption succeeds, and subscriptions once
 * acknowledgement succeeds. Service requests go through executeServiceRequest, which connects
 * first when isServiceConnected is false.
 */
package mobi.talsavia.flutter.sqba.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fivecraft.sqba.common.Action;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobi.talsavia.flutter.sqba.internal.Inventory;
import mobi.talsavia.flutter.sqba.internal.Security;

/**
 * Purchase helper wrapper
 *
 */
public class AndroidPurchaseResolver implements PurchaseResolver {
    // Debug tag, for logging
    private static final String TAG = AndroidPurchaseResolver.class.getSimpleName();

    private final Activity activity;

    /**
     * Static, so enableDebugLogging on any instance turns error dialogs on or off for every
     * instance.
     */
    private static boolean isDevMode = false;

    /**
     * Listener for billing client setup, consumption and purchase updates.
     */
    private BillingUpdatesListener billingUpdatesListener;

    // Request code we use when purchasing an in-app item
    private static final int RC_REQUEST = 10001;

    /**
     * Public key passed to Security.verifyPurchase for every purchase signature check.
     */
    private String b64k;
    /**
     * Reconnects since the last successful setup; compared with RETRY_MAX in connectFailRunnable
     * and reset to 0 after a successful setup.
     */
    private int reconnectCounts = 0;
    private static final int RETRY_MAX = 3;

    /**
     * Replaced with an empty Inventory on every internalInit, so known purchases and SKU details
     * are dropped whenever the client is rebuilt.
     */
    private volatile Inventory inventory;
    private BillingClient billingClient;
    /**
     * Set true only by the listener in startServiceConnection and false on its disconnect. The
     * listener from generateBillingClientStateListener leaves it untouched, so the first request
     * after init goes through startServiceConnection.
     */
    private boolean isServiceConnected;
    /**
     * Tokens with a consume request outstanding. Created lazily by consumeAsync, and a token is
     * removed only on an OK consume result, so a token whose consume failed stays here and later
     * consumeAsync calls for it are skipped.
     */
    private Set<String> tokensToBeConsumed;
    private PurchaseObserver observer;
    private Handler handler;
    private PurchaseResolverDataSupplier supplier;
    /**
     * Data intent most recently delivered for RC_REQUEST through onActivityResult.
     */
    private Intent lastPurchaseIntent;

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onConsumeFinished(String token, int result);
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    public AndroidPurchaseResolver(Activity activity, PurchaseResolverDataSupplier supplier, PurchaseObserver observer) {
        this.activity = activity;
        this.supplier = supplier;
        this.observer = observer;

        billingUpdatesListener = new BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
                Log.i(TAG, "Billing client setup finished");
            }

            @Override
            public void onConsumeFinished(String token, @BillingClient.BillingResponseCode int result) {
                // Only an OK consume reports completion and frees the token. Subscriptions are
                // excluded here because they are reported after acknowledgement instead.
                if (result == BillingClient.BillingResponseCode.OK) {
                    // The purchase is looked up by token in the inventory. If it was never added
                    // there, this is null and nothing is reported.
                    Purchase purchase = getPurchaseByToken(token);

                    if (purchase != null && !supplier.getShopSubs().contains(purchase.getSku()))
                        AndroidPurchaseResolver.this.observer.inAppComplete(purchase, supplier.getDollarEquivalentBySky(purchase.getSku()), supplier.getPlayerId());
                    tokensToBeConsumed.remove(token);
                }
            }

            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                // Every purchase passed in is queued for consumption, subscriptions included.
                // consumeAsync skips tokens already queued, so repeated calls with the same
                // purchases don't send a second consume.
                for (Purchase curPurchase : purchases) {
                    consumeAsync(curPurchase.getPurchaseToken());
                    inventory.addPurchase(curPurchase);
                }
            }
        };

        // The public key is read by resource name from the activity's package, and the client
        // starts with no success or failure callbacks.
        String base64Key = activity.getString(activity.getResources().getIdentifier("sqba_iab_64_base_key", "string", activity.getPackageName()));
        init(base64Key, null, null);
    }

    public boolean isInitiated() {
        // True only after a setup through startServiceConnection has succeeded and no disconnect
        // has followed.
        return billingClient != null && isServiceConnected;
    }

    public void init(String pubkey, Runnable onSuccess, Runnable onFailure){
        // A Handler created with no arguments binds to the calling thread's Looper, so init must
        // run on a thread that has one. Every callback posted later runs on that thread.
        handler = new Handler();
        b64k = pubkey;
        internalInit(onSuccess, onFailure);
    }

    private void internalInit(Runnable onSuccess, Runnable onFailure) {
        // The previous client is disconnected before it is replaced, so reinitialising from the
        // retry path or on SERVICE_UNAVAILABLE doesn't leave old connections open.
        if (billingClient != null)
            billingClient.endConnection();

        if (activity == null) {
            if (onFailure != null)
                onFailure.run();
            Log.e(TAG, "Null activity on iab helper initialization");
            return;
        }

        inventory = new Inventory();
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(generateBillingClientStateListener(onSuccess, onFailure));
    }

    private BillingClientStateListener generateBillingClientStateListener(Runnable onSuccess, Runnable onFailure) {
        final Runnable connectFailRunnable = () -> {
            // With RETRY_MAX 3, the count goes from 0 to 4 across four reinitialisations, and only
            // the fifth failure posts onFailure.
            if (reconnectCounts > RETRY_MAX) {
                if (onFailure != null)
                    handler.post(onFailure);
            } else {
                reconnectCounts += 1;
                internalInit(onSuccess, onFailure);
            }
        };

        return new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Non-OK setup results are ignored here: neither callback runs and no retry
                // starts.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    billingUpdatesListener.onBillingClientSetupFinished();

                    // A NullPointerException thrown synchronously while querying purchases is
                    // handled like a disconnect and goes through the retry path.
                    try {
                        queryPurchases();
                    } catch (NullPointerException e) {
                        connectFailRunnable.run();
                    }

                    // On success, old in-app purchases are replayed to the observer before
                    // onSuccess is posted. If the SKU query fails, onSuccess is still posted and
                    // the replay is skipped.
                    validateInventory(() -> handler.post(() -> {
                        processOldPurchases();

                        if (onSuccess != null)
                            handler.post(onSuccess);
                    }), () -> {
                        if (onSuccess != null)
                            handler.post(onSuccess);
                    });
                    reconnectCounts = 0;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                connectFailRunnable.run();
            }
        };
    }

    private void queryPurchases() {
        executeServiceRequest(() -> {
            long time = System.currentTimeMillis();
            // This query returns its result directly on the calling thread, so the elapsed time
            // logged is the time the call blocked.
            Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms");
            // If there are subscriptions supported, we add subscription rows as well
            if (areSubscriptionsSupported()) {
                Purchase.PurchasesResult subscriptionResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                Log.i(TAG, "Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - time) + "ms");
                Log.i(TAG, "Querying subscriptions result code: " + subscriptionResult.getResponseCode()
                        + " res: " + (subscriptionResult.getPurchasesList() != null ? subscriptionResult.getPurchasesList().size() : 0));

                if (subscriptionResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Subscriptions are appended to the in-app result's own list, so the combined
                    // list travels under the in-app response code. A null in-app list throws
                    // NullPointerException here.
                    purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                } else {
                    Log.e(TAG, "Got an error response trying to query subscription purchases");
                }
            } else if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "Skipped subscription purchases query since they are not supported");
            } else {
                Log.w(TAG, "queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
            }
            onQueryPurchasesFinished(purchasesResult);
        });
    }

    private boolean areSubscriptionsSupported() {
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    private void onQueryPurchasesFinished(Purchase.PurchasesResult result) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (billingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
        } else {
            Log.d(TAG, "Query inventory was successful.");
            // Reuses the purchase-update path, so restored purchases are verified, acknowledged
            // and consumed like new ones.
            onPurchasesUpdated(result.getBillingResult(), result.getPurchasesList());
        }
    }

    /**
     * Loads the SKU details of the shop items and subscriptions if needed
     */
    public void getProductsInfo(Runnable onSuccess, Runnable onFailure) {
        // Both callbacks are posted to the handler. If any purchase is already in the inventory,
        // success is posted without querying SKU details.
        validateInventory(() -> {
            if (onSuccess != null)
                handler.post(onSuccess);
        }, () -> {
            if (onFailure != null)
                handler.post(onFailure);
        });
    }





    /**
     * Passes the callback only the first subscription SKU from supplier.getShopSubs that has a
     * purchase in the inventory, since the loop returns after its first invoke. It passes null
     * when no subscription has a purchase or when the SKU query fails.
     */
    public  void getActiveSubscriptions (final Action<String> callBack) {

        final List<String> tmpSkuSubscriptionArray = new ArrayList<>();

        final Runnable onSuccess = () -> {
            if (callBack != null) {
                if (tmpSkuSubscriptionArray != null && !tmpSkuSubscriptionArray.isEmpty()) {
                    for (String sky : tmpSkuSubscriptionArray) {
                        callBack.invoke(sky);
                        return;
                    }
                } else {
                    callBack.invoke(null);
                }
            }
        };

       validateInventory(() -> {
           // The check uses purchases already in the inventory, which come from the last purchase
           // query or update.
           for (String sub : supplier.getShopSubs()) {
               if (inventory.getPurchase(sub) != null) {
                   tmpSkuSubscriptionArray.add(sub);
               }
           }
           handler.post(onSuccess);
       }, () -> handler.post(onSuccess));
    }



    /**
     * Queries the SKU details of subscriptions and in-app items unless purchases are already known
     */
    public void validateInventory(Runnable onSuccess, Runnable onFailure) {
        // Any known purchase skips the SKU queries and runs onSuccess synchronously. The caller's
        // callback may then run before this method returns, and SKU details are not refreshed.
        if (!inventory.getAllPurchases().isEmpty()) {
            if (onSuccess != null)
                onSuccess.run();
            return;
        }

        // The SKU lists are copied so that later changes in the supplier don't affect the queries
        // in flight.
        List<String> localSubSkuList = new ArrayList<>(supplier.getShopSubs());
        List<String> localInAppSkuList = new ArrayList<>(supplier.getShopItems());

        // Runs after both queries: onSuccess first, then the observer gets a ShopItem for every
        // subscription and in-app SKU, priced only where details arrived.
        Runnable subInfoParsedRunnable = () -> {
            if (onSuccess != null)
                onSuccess.run();
            List<String> allSKUs = new ArrayList<>();
            allSKUs.addAll(localSubSkuList);
            allSKUs.addAll(localInAppSkuList);
            parseInventory(allSKUs);
        };

        Runnable mainThreadInAppRunnable = () -> querySkuDetailsAsync(BillingClient.SkuType.INAPP, localInAppSkuList,
                generateSkuDetailsListener(subInfoParsedRunnable, onFailure));

        // Subscriptions are queried first, and on success the in-app query is posted to the
        // handler, so the two lookups run one after the other. An ERROR result in the first runs
        // onFailure and skips the second.
        querySkuDetailsAsync(BillingClient.SkuType.SUBS, localSubSkuList, generateSkuDetailsListener(() -> handler.post(mainThreadInAppRunnable), onFailure));
    }

    private void parseInventory(List<String> skus) {
        List<ShopItem> items = new ArrayList<>();
        for (String currentSku : skus) {
            ShopItem shopItem = new ShopItem();
            shopItem.setIapName(currentSku);
            // SKUs whose details weren't returned get a ShopItem with no price.
            SkuDetails currentDetails = inventory.getSkuDetails(currentSku);
            if (currentDetails != null) {
                shopItem.setPrice(currentDetails.getPrice());
            }
            items.add(shopItem);
        }
        observer.onInAppUpdate(items);
    }

    private SkuDetailsResponseListener generateSkuDetailsListener(Runnable onSuccess, Runnable onFailure) {
        return (billingResult, skuDetailsList) -> {
            // A null client, cleared by onDestroy or never created, drops the result and runs
            // onFailure.
            if (billingClient == null) {
                if (onFailure != null)
                    onFailure.run();
                return;
            }
            // Only ERROR counts as failure. SERVICE_UNAVAILABLE rebuilds the client and hands
            // these callbacks to its setup. Any other code, including other non-OK ones, is
            // treated as success with whatever details arrived.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                complain("Failed to query inventory: " + billingResult);
                if (onFailure != null)
                    onFailure.run();
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                complain("Failed to query inventory: " + billingResult);
                internalInit(onSuccess, onFailure);
            } else {
                if (skuDetailsList != null && skuDetailsList.size() > 0)
                    for (SkuDetails details : skuDetailsList)
                        inventory.addSkuDetails(details);
                if (onSuccess != null)
                    onSuccess.run();
            }
        };
    }

    private void querySkuDetailsAsync(String skuType, List<String> skuArray, SkuDetailsResponseListener skuDetailsResponseListener) {
        executeServiceRequest(() -> {
            SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
            skuDetailsParamsBuilder.setSkusList(skuArray).setType(skuType);
            // When the client is null, the query is skipped, the listener never fires, and neither
            // callback runs.
            if (billingClient != null)
                billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), skuDetailsResponseListener);
        });
    }

    @Override
    public void requestPurchase(String sku) {
        // Before each purchase, every known purchase goes through the update listener again, which
        // queues consumption for any token not already queued.
        billingUpdatesListener.onPurchasesUpdated(inventory.getAllPurchases());

        // A subscription replaces the supplier's existing subscription; everything else is bought
        // as an in-app item.
        if (supplier.getShopSubs().contains(sku))
            purchaseSubscription(supplier.getExistingSubscription(), sku);
        else
            purchaseInApp(sku);
    }

    public void purchaseInApp(String sku) {
        processPurchase(sku, BillingClient.SkuType.INAPP, null);
    }

    public void purchaseSubscription(String oldSubId, String newSubId) {
        processPurchase(newSubId, BillingClient.SkuType.SUBS, oldSubId);
    }

    public void processPurchase(final String iapName, final String skuType, final String oldSubId) {
        executeServiceRequest(() -> {
            Log.d(TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSubId != null));

            // Details come from the inventory, so this SKU must already have been loaded by
            // validateInventory.
            SkuDetails skuDetails = inventory.getSkuDetails(iapName);
            BillingFlowParams purchaseParams = null;
            if (oldSubId == null) {
                purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
            } else {
                // The old subscription's purchase must be in the inventory, because its token is
                // needed to replace it.
                Purchase purchase = inventory.getPurchase(oldSubId);
                purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                        .setOldSku(oldSubId, purchase.getPurchaseToken())
                        .build();
            }
            // The outcome arrives later through the client's purchases listener,
            // onPurchasesUpdated, not from this call.
            billingClient.launchBillingFlow(activity, purchaseParams);
        });
    }

    @Override
    public void checkForSubscription(Action<String> subscriptionsAction) {
        getActiveSubscriptions(sub -> {
            if (subscriptionsAction != null)
                subscriptionsAction.invoke(sub);
        });
    }

    public void receivedBroadcast() {
        // With no callbacks, this only refreshes SKU details and the observer's item list, and
        // only while no purchase is known.
        validateInventory(null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case RC_REQUEST:
                if (handler != null) {
                    // The intent is stored on the handler's thread. Other request codes are
                    // ignored.
                    handler.post(() -> {
                        lastPurchaseIntent = data;
                    });
                }
                break;
            default:
                break;
        }
    }

    public boolean isLastPurchaseIntentExists() {
        return lastPurchaseIntent != null;
    }

    public Intent getLastPurchaseIntent() {
        return lastPurchaseIntent;
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    public boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // Compared case-insensitively with generatePayload. A purchase without a payload, or a
        // null generated payload, fails.
        if (payload != null)
            return payload.equalsIgnoreCase(generatePayload());
        else
            return false;
    }

    private void processOldPurchases() {
        // Reports each of the supplier's in-app items that already has a purchase in the
        // inventory, with its dollar equivalent and the player id. Subscriptions are not replayed.
        for (String iapName : supplier.getShopItems()) {
            if (inventory.getPurchase(iapName) != null) {
                Purchase purchase = inventory.getPurchase(iapName);
                observer.oldInAppComplete(purchase, supplier.getDollarEquivalentBySky(iapName), supplier.getPlayerId());
            }
        }
    }

    private void consumeAsync(String purchaseToken) {
        if (tokensToBeConsumed == null) {
            tokensToBeConsumed = new HashSet<>();
        } else if (tokensToBeConsumed.contains(purchaseToken)) {
            Log.i(TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }

        // The token is recorded before the request is sent, so a second call with the same token
        // that arrives before consumption finishes is skipped.
        tokensToBeConsumed.add(purchaseToken);

        // The listener passes the token back, so onConsumeFinished can find the purchase and clear
        // its entry in the set.
        ConsumeResponseListener onConsumeListener = (billingResult, outToken) -> billingUpdatesListener.onConsumeFinished(outToken, billingResult.getResponseCode());

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        executeServiceRequest(() -> billingClient.consumeAsync(consumeParams, onConsumeListener));
    }

    public String getBase64Key() {
        return b64k;
    }

    /**
     * Ends the billing client connection when the activity is destroyed
     */
    @Override
    public void onDestroy() {
        // Only a ready client is ended and cleared; otherwise the field stays set. Once it is
        // cleared, the listeners and query helpers that check for null stop working.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    private void complain(final String message) {
        final String errorMessage = "Error: " + message;
        Log.e(TAG, errorMessage);
        // Errors are always logged. The dialog appears only in dev mode and is shown on the UI
        // thread, since complain can run from billing callbacks.
        if (!isDevMode)
            return;

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setMessage(errorMessage);
        alertDialog.setNeutralButton("OK", null);
        Log.i(TAG, "Showing alert dialog: " + errorMessage);


        activity.runOnUiThread(() -> alertDialog.create().show());
    }

    public void enableDebugLogging(boolean enable) {
        isDevMode = enable;
    }

    /**
     * Filled by onGenerate during generatePayload and reset to null at the start of each
     * generation.
     */
    private String payload = "";

    private String generatePayload() {
        // The subscriber registered through subscribeToGeneration must call getOnGenerate()
        // synchronously inside invoke, or this returns null. Without a subscriber, the package
        // name is used.
        payload = null;
        if (startGenerate != null) {
            startGenerate.invoke(null);

            return payload;
        } else
            return activity.getPackageName();
    }

    private Action<String> startGenerate;
    /**
     * The lambda parameter shadows the field, so it is this.payload that gets written.
     */
    private Action<String> onGenerate = payload -> this.payload = payload;

    public void subscribeToGeneration(Action<String> startGenerate) {
        this.startGenerate = startGenerate;
    }

    public Action<String> getOnGenerate() {
        return onGenerate;
    }

    /**
     * Callback that notifies when a purchase is finished.
     */
    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Every purchase goes to handlePurchase, which acknowledges only valid ones. Only
        // signature-valid purchases reach the update listener for consumption and storage. A null
        // list is ignored.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                List<Purchase> verifiedPurchases = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    if (hasValidSignature(purchase))
                        verifiedPurchases.add(purchase);
                    handlePurchase(purchase);
                }
                billingUpdatesListener.onPurchasesUpdated(verifiedPurchases);
            }
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (purchases != null)
                for (Purchase purchase : purchases)
                    observer.inAppCanceled(purchase.getSku());
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + result.getResponseCode());
        }
    }

    private boolean hasValidSignature(Purchase purchase) {
        return Security.verifyPurchase(b64k, purchase.getOriginalJson(), purchase.getSignature());
    }

    private void handlePurchase(Purchase purchase) {
        if (!hasValidSignature(purchase)) {
            Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        // Acknowledge purchase
        acknowledgePurchase(purchase);

        Log.d(TAG, "Got a verified purchase: " + purchase);
    }

    private void acknowledgePurchase(Purchase purchase) {
        // Pending purchases and ones already acknowledged are skipped, so they never trigger the
        // subscription completion below.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();

            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = billingResult -> {
                // Only subscriptions are reported here; in-app items are reported after
                // consumption in onConsumeFinished.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    if (supplier.getShopSubs().contains(purchase.getSku()))
                        observer.inAppComplete(purchase, supplier.getDollarEquivalentBySky(purchase.getSku()), supplier.getPlayerId());
            };

            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }
    }

    private void executeServiceRequest(Runnable runnable) {
        // When disconnected, the request runs only after a new connection succeeds. If that setup
        // fails, the request is dropped.
        if (isServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    if (executeOnSuccess != null) {
                        // executeOnSuccess runs here directly. It is also posted to the handler
                        // when validateInventory completes, through either branch.
                        executeOnSuccess.run();
                    }

                    validateInventory(() -> handler.post(() -> {
                        processOldPurchases();
                        if (executeOnSuccess != null)
                            handler.post(executeOnSuccess);
                    }), () -> {
                        if (executeOnSuccess != null)
                            handler.post(executeOnSuccess);
                    });
                    reconnectCounts = 0;
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // This only clears the flag; the next request through executeServiceRequest starts
                // a new connection.
                isServiceConnected = false;
            }
        };

        billingClient.startConnection(billingClientStateListener);
    }

    private Purchase getPurchaseByToken(String token) {
        // Linear scan: when several purchases share the token, the last one wins, and null means
        // none matched.
        List<Purchase> purchases = inventory.getAllPurchases();
        Purchase purchase = null;
        for (Purchase tPurchase : purchases) {
            if (tPurchase.getPurchaseToken().equals(token)) {
                purchase = tPurchase;
            }
        }
        return purchase;
    }


}
