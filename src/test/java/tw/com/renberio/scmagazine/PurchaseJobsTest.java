/*
 * Exercises buying on the bookshelf and reading screens against a local MagazineServer, which each
 * test seeds with device subscriptions or member orders before the app starts. Purchases enter by
 * calling the activity's own listener field by its name through handPurchases. Where
 * acknowledgements must be seen or the store must answer, a PlayStoreStandIn is put in place of
 * that activity's BillingClient after the activity exists and before the purchases are handed in.
 * Until connect() is called, the real library's "unavailable" answers still drive the app's
 * messages, which the tests read through lastMessage and messages.
 */
package tw.com.renberio.scmagazine;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.List;

import stubserver.MagazineServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.renberio.scmagazine.BookshelfSteps.cell;
import static tw.com.renberio.scmagazine.BookshelfSteps.drawer;
import static tw.com.renberio.scmagazine.StoreJobsDriver.*;

/**
 * Buying an issue and the explaining course, subscribing, the unpublished list and restoring purchases,
 * from the launcher. Play Billing is the real library; with no Play store it reports unavailable. Purchases
 * are handed to the app's own PurchasesUpdatedListener; where a job needs the store to answer, the test puts
 * PlayStoreStandIn (a store where nothing has been bought) in place of the app's BillingClient.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {
    /**
     * One yearly base plan priced at 1200000000 micros, that is 1,200 TWD at a million micros per
     * unit. The subscribe test expects the button to show "NT$1,200" from this product.
     */
    private static final String SUBSCRIPTION = "{\"productId\":\"subscription_1_year\",\"type\":\"subs\","
            + "\"title\":\"1 year\",\"name\":\"1 year\",\"description\":\"\",\"skuDetailsToken\":\"details-token\","
            + "\"subscriptionOfferDetails\":[{\"basePlanId\":\"p1y\",\"offerIdToken\":\"offer-token\",\"offerTags\":[],"
            + "\"pricingPhases\":[{\"priceAmountMicros\":1200000000,\"priceCurrencyCode\":\"TWD\","
            + "\"formattedPrice\":\"NT$1,200.00\",\"billingPeriod\":\"P1Y\",\"recurrenceMode\":1,\"billingCycleCount\":0}]}]}";

    /**
     * A fresh server for each test, so the subscriptions and orders one test adds do not reach
     * another.
     */
    private MagazineServer server;

    @Before
    public void setUp() throws Exception {
        server = MagazineServer.start(new File("stubs/data"), MagazineServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void buyingWithoutPlayGivesTheCodesMessages() throws Exception {
        MainActivity main = start().get();
        // With no Play store, the no-account message appears as soon as the shelf starts.
        assertTrue(messages().contains(main.getString(R.string.msg_no_google_account_to_purchase)));

        tap(cell(main, "Jan. 2026").findViewById(R.id.btn_book_cover));
        // With the network up but Play unavailable, the reading-plus-explaining purchase fails at
        // the price query.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_purchase_reading_explaining));
        assertEquals(main.getString(R.string.msg_cannot_query_inapp_sku_details), lastMessage());

        // With the network off, the same panel gives the no-network message instead.
        network(false);
        tap(cell(main, "Jan. 2026").findViewById(R.id.btn_book_cover));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_purchase_reading_only));
        assertEquals(main.getString(R.string.msg_no_network_connection_to_query_price), lastMessage());
        // Neither attempt records anything for LT202601.
        assertNull(purchased("LT202601"));
    }

    @Test
    public void purchaseHandedToTheListenerIsRecordedAcknowledgedAndRelabelled() throws Exception {
        MainActivity main = start().get();
        // Installed before the purchases are handed in, so the acknowledgements pass through it
        // and are counted.
        PlayStoreStandIn play = PlayStoreStandIn.installIn(main);
        assertNull(label(main, "Jan. 2026"));
        assertFalse(downloadShown(main, "Jan. 2026"));

        // The _1 product means reading plus explaining; a bare issue ID means reading only, as the
        // flags checked below show.
        handPurchases(main, "purchaseUpdateListener",
                purchase("lt202601_1", "token-0001"), purchase("lt202602", "token-0002"));

        assertTrue(purchased("LT202601").isExplainingPurchased);
        assertEquals(PurchasedItem.PURCHASE_FROM_GOOGLE_PLAY, purchased("LT202601").sourceFlags);
        assertFalse(purchased("LT202602").isExplainingPurchased);
        assertEquals(PurchasedItem.PURCHASE_FROM_GOOGLE_PLAY, purchased("LT202602").sourceFlags);
        // label_book02 marks an issue with the explaining course and label_book03 one with reading
        // only.
        assertEquals("label_book02", label(main, "Jan. 2026"));
        assertEquals("label_book03", label(main, "Feb. 2026"));
        assertTrue(downloadShown(main, "Jan. 2026") && downloadShown(main, "Feb. 2026"));
        // Both purchases together produce one success message.
        assertEquals(main.getString(R.string.msg_purchase_successfully), lastMessage());
        // Both are acknowledged; with no Play store the library answers "disconnected", which the app leaves be.
        assertEquals(List.of("token-0001", "token-0002"), play.acknowledgedTokens);
        assertEquals(List.of(BillingResponseCode.SERVICE_DISCONNECTED, BillingResponseCode.SERVICE_DISCONNECTED),
                play.acknowledgeAnswers);
    }

    @Test
    public void explainingCourseIsBoughtInsideTheReadingScreen() throws Exception {
        // Gives every audio file one minute, since audio is not decoded on the JVM.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Writes the record straight into the purchased.sqlite database before the app starts, so
        // the shelf starts with LT202601 already bought.
        PurchasedDAO earlier = new PurchasedDAO(RuntimeEnvironment.getApplication(), "purchased.sqlite");
        earlier.open();
        earlier.addPurchasedItem("LT202601", false, PurchasedItem.PURCHASE_FROM_GOOGLE_PLAY); // reading only
        earlier.close();
        ActivityController<MainActivity> shelf = start();
        MainActivity main = shelf.get();
        tap(cell(main, "Jan. 2026").findViewById(R.id.btn_download));
        // Lets the queued download work run before the cover is tapped.
        run(4);
        tap(cell(main, "Jan. 2026").findViewById(R.id.btn_book_cover));
        ReadingCatalogActivity catalog = Robolectric.buildActivity(ReadingCatalogActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        run(2);
        // Opens the first track of the issue's list.
        shadowOf((ListView) catalog.findViewById(R.id.listview1)).performItemClick(0);
        ReadingContentActivity reading = Robolectric.buildActivity(ReadingContentActivity.class,
                shadowOf(catalog).getNextStartedActivity()).setup().get();
        run(2);
        // The reading screen shows the no-account message when it starts, just as the shelf does.
        assertEquals(reading.getString(R.string.msg_no_google_account_to_purchase), lastMessage());

        tap(reading.findViewById(R.id.btn_teach));
        assertEquals(reading.getString(R.string.msg_purchase_explaining_course), lastMessage());
        // Without a price there is no purchase to start, and the no-account message comes back.
        pressOk(); // no price from Play: nothing starts
        assertEquals(reading.getString(R.string.msg_no_google_account_to_purchase), lastMessage());

        // This screen has its own BillingClient, so the test installs a separate PlayStoreStandIn
        // here.
        PlayStoreStandIn play = PlayStoreStandIn.installIn(reading);
        Purchase course = purchase("lt202601_2", "token-0003");
        // The reading screen's listener field is named _purchaseUpdateListener, not
        // purchaseUpdateListener as on the shelf.
        handPurchases(reading, "_purchaseUpdateListener", course);
        assertTrue(purchased("LT202601").isExplainingPurchased);
        assertEquals(PurchasedItem.PURCHASE_FROM_GOOGLE_PLAY, purchased("LT202601").sourceFlags);
        // Only this screen's purchase went through the new client, so it recorded just token-0003.
        assertEquals(List.of("token-0003"), play.acknowledgedTokens);
        assertEquals(reading.getString(R.string.msg_purchase_explanation_course_successfully), lastMessage());
        pressOk(); // the teach button's job goes on: the day files are not downloaded yet
        assertEquals(reading.getString(R.string.msg_explaining_files_need_download), lastMessage());
        pressOk();
        ListView days = ShadowDialog.getLatestDialog().findViewById(R.id.listview1);
        // The explaining course offers one day file to download.
        assertEquals(1, days.getAdapter().getCount());

        // Play tells every client of the app; the bookshelf relabels the issue when it shows again.
        assertEquals("label_book03", label(main, "Jan. 2026"));
        // The shelf learns of the course only when its own listener is given the purchase.
        handPurchases(main, "purchaseUpdateListener", course);
        shelf.pause().resume();
        assertEquals("label_book02", label(main, "Jan. 2026"));
    }

    @Test
    public void subscribePanelDisabledWhileAPaidIssueIsUnpublishedWhichTheListShows() throws Exception {
        // The server lists this device as subscribed to the LT202603_1 issue, which has not been
        // published yet.
        server.addSubscription(DEVICE_ID, "LT202603_1");
        MainActivity main = start().get();
        tap(main.findViewById(R.id.btn_subscribe));
        // Before the store is connected, the subscription price cannot be queried.
        assertEquals(main.getString(R.string.msg_cannot_query_subscription_sku_details), lastMessage());

        PlayStoreStandIn play = PlayStoreStandIn.installIn(main);
        play.connect(main);
        // Once connected, the details query returns only the products the test has added, here the
        // yearly plan.
        play.offered.add(PlayStoreStandIn.product(SUBSCRIPTION));
        tap(main.findViewById(R.id.btn_subscribe));
        Dialog panel = dialog(main, "Subscription Dialog");
        Button subscribe = panel.findViewById(R.id.btn_subscribe_1_year);
        assertEquals("file:///android_asset/subscription.html",
                shadowOf((WebView) panel.findViewById(R.id.webview_sub_info)).getLastLoadedUrl());
        assertEquals(main.getString(R.string.subscription_1_year_tag, "NT$1,200"), subscribe.getText().toString());
        assertTrue(subscribe.isEnabled());
        tap(subscribe);
        // Tapping subscribe starts exactly one purchase flow, which never completes by itself; the
        // test reports the purchase next.
        assertEquals(1, play.billingFlowsLaunched);

        // The store reports the subscription bought; the server tells which issues it covers.
        handPurchases(main, "purchaseUpdateListener", purchase("subscription_1_year", "token-0004"));
        assertEquals(main.getString(R.string.msg_subscribe_successfully), lastMessage());
        // Both flags are set together with a bitwise OR for the issue covered by the subscription.
        assertEquals(PurchasedItem.PURCHASE_FROM_GOOGLE_PLAY | PurchasedItem.GOOGLE_PLAY_SUBSCRIPTION,
                purchased("LT202603").sourceFlags);
        assertEquals(List.of("token-0004"), play.acknowledgedTokens);

        tap(main.findViewById(R.id.btn_subscribe));
        subscribe = dialog(main, "Subscription Dialog").findViewById(R.id.btn_subscribe_1_year);
        // While subscribed, the button is disabled and shows the subscription-period text.
        assertFalse(subscribe.isEnabled());
        assertEquals(main.getString(R.string.in_subscription_period), subscribe.getText().toString());
        tap(dialog(main, "Subscription Dialog").findViewById(R.id.btn_back));

        // Drawer item 0 opens the list of unpublished issues covered by the subscription.
        drawer(main, 0);
        ListView unpublished = dialog(main, "Unpublished subscriptions").findViewById(R.id.listview1);
        assertEquals(1, unpublished.getChildCount());
        // The single row shows the March 2026 issue, formatted with the app name.
        assertEquals(main.getString(R.string.magazine_title_format, main.getString(R.string.app_name), 2026, 3),
                ((TextView) unpublished.getChildAt(0).findViewById(R.id.textview_title)).getText().toString());
    }

    @Test
    public void restoreGoesFromPlayToTheDevicesSubscriptionsToTheMembersOrders() throws Exception {
        // The device is subscribed to LT202601_1 (with explaining) and LT202602, and the member
        // account has an order for 202603.
        server.addSubscription(DEVICE_ID, "LT202601_1", "LT202602");
        server.addOrder("reader@example.com", 1, "202603", 1);
        // Saving the login in the MainActivity preferences before start makes the app treat the
        // member as logged in.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
                .putBoolean("IsLoggedIn", true).putString("MemberAccount", "reader@example.com").commit();
        MainActivity main = start().get();
        PlayStoreStandIn play = PlayStoreStandIn.installIn(main);
        // Counts the messages so far, so the next step can show that no message was added.
        int shown = messages().size();
        // Drawer item 1 starts a restore.
        drawer(main, 1); // Play is not here: the restore does not start
        assertEquals(shown, messages().size());
        assertNull(purchased("LT202601"));

        play.connect(main); // a store where nothing has been bought
        network(false);
        drawer(main, 1);
        // With the store connected but no network, the restore stops at the no-network message and
        // records nothing.
        assertEquals(main.getString(R.string.msg_no_network_connection), lastMessage());
        pressOk();
        assertNull(purchased("LT202601"));

        network(true);
        drawer(main, 1);
        assertEquals(main.getString(R.string.msg_restore_play_store_successfully), lastMessage());
        // Purchases restored from the device's subscriptions carry both the Play flag and the
        // subscription flag.
        int subscription = PurchasedItem.PURCHASE_FROM_GOOGLE_PLAY | PurchasedItem.GOOGLE_PLAY_SUBSCRIPTION;
        assertEquals(subscription, purchased("LT202601").sourceFlags);
        assertEquals(subscription, purchased("LT202602").sourceFlags);
        // The _1 subscription gives LT202601 the explaining label, while LT202602 keeps the
        // reading-only label.
        assertEquals("label_book02", label(main, "Jan. 2026"));
        assertEquals("label_book03", label(main, "Feb. 2026"));
        // Pressing OK lets the restore go on from Play to the member's orders.
        pressOk();
        run(2);
        assertEquals(main.getString(R.string.msg_restore_eshop_successfully), lastMessage());
        // The member's order restores LT202603 from the eShop with the explaining course included.
        assertEquals(PurchasedItem.PURCHASE_FROM_ESHOP, purchased("LT202603").sourceFlags);
        assertTrue(purchased("LT202603").isExplainingPurchased);
    }
}
