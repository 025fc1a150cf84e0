package tw.com.renberio.scmagazine;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play store, for tests only. A test puts it in place of an Activity's own
 * BillingClient (field mBillingClient). Until the test calls {@link #connect}, every call goes to the
 * real Play Billing library the app created, which, with no Play store here, answers "unavailable" or
 * "disconnected"; the stand-in only notes the purchase tokens the app acknowledges and the library's
 * answer. After connect() it answers as a store where nothing has been bought: no purchases, the
 * product details the test offers, and a purchase flow that is opened but never completed.
 */
final class PlayStoreStandIn extends BillingClient {
    /**
     * One OK result serves every answer given after connect(); nothing in this class changes it.
     */
    private static final BillingResult OK =
            BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();

    private final BillingClient real;
    private boolean connected;
    /**
     * Read afresh on each product query, so a test may add products any time before the tap that
     * queries them.
     */
    final List<ProductDetails> offered = new ArrayList<>();
    /**
     * Noted in call order and before the real library answers, so a token is listed even if no
     * answer ever comes.
     */
    final List<String> acknowledgedTokens = new ArrayList<>();
    /**
     * Filled only from the real library's callback, so it can be shorter than acknowledgedTokens
     * while answers are pending.
     */
    final List<Integer> acknowledgeAnswers = new ArrayList<>();
    /**
     * Counts only flows launched after connect(); earlier ones go to the real library and are not
     * counted.
     */
    int billingFlowsLaunched;

    private PlayStoreStandIn(BillingClient real) {
        this.real = real;
    }

    /** Puts a stand-in in front of the activity's own BillingClient and returns it. */
    static PlayStoreStandIn installIn(Activity activity) throws Exception {
        // getDeclaredField looks only at the activity's own class, not its superclasses, and
        // throws NoSuchFieldException if that class has no mBillingClient.
        Field field = activity.getClass().getDeclaredField("mBillingClient");
        field.setAccessible(true);
        PlayStoreStandIn standIn = new PlayStoreStandIn((BillingClient) field.get(activity));
        field.set(activity, standIn);
        return standIn;
    }

    /** The store is reachable from now on, as the app's own connection callback would have noted. */
    void connect(Activity activity) throws Exception {
        connected = true;
        Field available = activity.getClass().getDeclaredField("mIsGooglePlayAvailable");
        available.setAccessible(true);
        available.setBoolean(activity, true);
    }

    /** A product as the store describes it (its JSON), made by the library's own parser. */
    static ProductDetails product(String json) throws Exception {
        // The String constructor is not public. An exception from the parser comes out wrapped in
        // InvocationTargetException.
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(json);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        acknowledgedTokens.add(params.getPurchaseToken());
        // The answer is noted before the app's listener runs, so the app sees the same result the
        // test records.
        real.acknowledgePurchase(params, result -> {
            acknowledgeAnswers.add(result.getResponseCode());
            listener.onAcknowledgePurchaseResponse(result);
        });
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // After connect() the params are ignored: every query, whatever its product type, gets OK
        // and an empty list.
        if (connected)
            listener.onQueryPurchasesResponse(OK, new ArrayList<>());
        else
            real.queryPurchasesAsync(params, listener);
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        // This is a copy, so products added later do not change a list the app already holds. The
        // params are ignored, and every offered product is returned.
        if (connected)
            listener.onProductDetailsResponse(OK, new ArrayList<>(offered));
        else
            real.queryProductDetailsAsync(params, listener);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected)
            return real.launchBillingFlow(activity, params);
        // The flow is counted and reported as started, but no PurchasesUpdatedListener is ever
        // called; a test hands purchases in itself.
        billingFlowsLaunched++;
        return OK;
    }

    @Override
    public boolean isReady() {
        return connected || real.isReady();
    }

    @Override
    public int getConnectionState() {
        return connected ? ConnectionState.CONNECTED : real.getConnectionState();
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        real.startConnection(listener);
    }

    @Override
    public void endConnection() {
        real.endConnection();
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        return real.isFeatureSupported(feature);
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        return real.showInAppMessages(activity, params, listener);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        real.consumeAsync(params, listener);
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
        real.launchPriceChangeConfirmationFlow(activity, params, listener);
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        real.queryPurchaseHistoryAsync(params, listener);
    }

    @Override
    public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener listener) {
        real.queryPurchaseHistoryAsync(productType, listener);
    }

    /**
     * Unlike the params overload, this one goes to the real library even after connect().
     */
    @Override
    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        real.queryPurchasesAsync(productType, listener);
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        real.querySkuDetailsAsync(params, listener);
    }
}
