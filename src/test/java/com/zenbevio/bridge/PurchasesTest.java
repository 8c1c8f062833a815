/*
 * Drives in-app purchases as Unity would, sending JSON requests with "Func" and "Params" to
 * AndroidNativeBridge through UnityHost.call, which answers "ok:" plus the result or "error:" plus
 * the message. The billing connection comes up only when the main looper runs, and a product has
 * to be fetched before it can be bought. Purchases fail as cancelled unless the manager's
 * billingClient is wrapped in PaidBillingClient. A finished purchase is also reported to Unity as
 * a ReceivePaymentResult message that carries its order id. PaidBillingClient.hold leaves a paid
 * purchase unfinished, to check restoring on connect and through the manual query.
 */
package com.zenbevio.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PaidBillingClient;

import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Purchases through the bridge, on the Play Billing stand-in (catalogue: stubs/resources/.../catalogue.json). */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * Both ids are products in the test catalogue; fetch results are compared with its entries.
     */
    private static final String SMALL = "gearworld.coins.small";
    private static final String LARGE = "gearworld.coins.large";

    /**
     * Several ids go in one comma-separated Params string; the fetch test adds a space after the
     * comma and an unknown id.
     */
    private static String fetch(UnityHost host, int callId, String ids) {
        return host.call(callId, "{\"Func\":\"fetchAndCacheProductsWithIdentifiers\",\"Params\":\"" + ids + "\"}");
    }

    private static String purchase(UnityHost host, int callId, String id) {
        return host.call(callId, "{\"Func\":\"purchaseProductWithIdentifier\",\"Params\":\"" + id + "\"}");
    }

    private static String query(UnityHost host, int callId) {
        // This request has no Params.
        return host.call(callId, "{\"Func\":\"queryPurchasesByManual\"}");
    }

    /** Starts the host and lets the billing connection come up. */
    private static UnityHost connected() {
        UnityHost host = UnityHost.start();
        // Running the main looper lets the billing connection finish, so later fetches and
        // purchases are not refused as not connected.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private static void awaitMessageFor(String orderId) {
        // Both the function name and this order id must appear, so a message for another purchase
        // does not satisfy the wait.
        UnityHost.awaitTrue(() -> UnityHost.messages().contains("ReceivePaymentResult")
                && UnityHost.messages().contains(orderId));
    }

    @Test
    public void fetchReturnsCatalogueProductsAndLeavesOutUnknownIds() throws Exception {
        UnityHost host = connected();
        // substring(3) strips the "ok:" prefix; the unknown id is left out, so only one product
        // comes back.
        JSONArray products = new JSONArray(fetch(host, 1, SMALL + ", no.such.product").substring(3));
        assertEquals(1, products.length());
        JSONObject small = products.getJSONObject(0);
        assertEquals(SMALL, small.getString("productIdentifier"));
        assertEquals("$0.99", small.getString("localizedPrice"));
        assertEquals("USD", small.getString("priceLocale"));
        assertEquals("Coin Pouch (Gear World)", small.getString("localizedTitle"));
        assertEquals("500 coins", small.getString("localizedDescription"));
        // price is the numeric value, while localizedPrice keeps the formatted "$0.99".
        assertEquals(0.99, small.getDouble("price"), 1e-6);
    }

    @Test
    public void paidPurchaseIsAcknowledgedConsumedAndReported() throws Exception {
        UnityHost host = connected();
        fetch(host, 1, LARGE);
        IAPManager manager = IAPManager.getInstance();
        // Replaces the manager's client with a PaidBillingClient that wraps the connected one, so
        // this purchase is paid instead of cancelled.
        UnityHost.setField(IAPManager.class, manager, "billingClient",
                new PaidBillingClient((BillingClient) UnityHost.getField(IAPManager.class, manager, "billingClient")));
        long before = System.currentTimeMillis();
        String answer = purchase(host, 2, LARGE);
        assertTrue(answer, answer.startsWith("ok:"));
        JSONObject transaction = new JSONObject(answer.substring(3));
        String orderId = transaction.getString("transactionIdentifier");
        assertTrue(orderId, orderId.startsWith("GPA."));
        assertEquals(LARGE, transaction.getString("productIdentifier"));
        // transactionDate is compared in milliseconds with the clock read before the purchase.
        assertTrue(transaction.getLong("transactionDate") >= before);
        awaitMessageFor(orderId);
        // Exactly one message was sent, so the trimmed log parses as one JSON object; its Msg
        // field is itself a JSON string.
        JSONObject message = new JSONObject(UnityHost.messages().trim());
        assertEquals("ReceivePaymentResult", message.getString("Func"));
        JSONObject msg = new JSONObject(message.getString("Msg"));
        assertEquals(orderId, msg.getString("transactionIdentifier"));
        assertEquals(LARGE, msg.getString("productIdentifier"));
        // consumed: the store holds nothing more, so the same product can be bought again
        assertEquals("error:No_purchases_found", query(host, 3));
        assertTrue(purchase(host, 4, LARGE).startsWith("ok:"));
    }

    @Test
    public void heldPurchasesAreListedAndRestored() throws Exception {
        // a paid purchase an earlier run left unfinished is restored when billing connects
        UnityHost host = UnityHost.start();
        // No looper run precedes this, so the held purchase is already waiting when the connection
        // comes up during the wait below.
        String first = PaidBillingClient.hold(SMALL).getOrderId();
        awaitMessageFor(first);
        assertEquals("error:No_purchases_found", query(host, 1));
        // one left unfinished while running: the manual query lists its orderId and restores it
        String second = PaidBillingClient.hold(LARGE).getOrderId();
        // The manual query answers with only the orderId of each unfinished purchase; the restore
        // is then reported as a message.
        assertEquals("ok:[{\"orderId\":\"" + second + "\"}]", query(host, 2));
        awaitMessageFor(second);
        assertEquals("error:No_purchases_found", query(host, 3));
    }

    @Test
    public void purchaseAndFetchErrors() throws Exception {
        // The main looper is not run, so the billing connection is still down for the first
        // request.
        UnityHost host = UnityHost.start();
        // before the billing connection is up
        AndroidNativeBridge.getInstance().callNativeAsyncMethod(1,
                "{\"Func\":\"fetchAndCacheProductsWithIdentifiers\",\"Params\":\"" + SMALL + "\"}");
        ((ExecutorService) UnityHost.getField(AndroidNativeBridge.class, null, "executor")).submit(() -> { }).get();
        UnityHost.awaitTrue(() -> host.errors.containsKey(1));
        // The error is the bridge's not-connected message, exactly as stored.
        assertEquals("Billing服务未连接。", host.errors.get(1));

        shadowOf(Looper.getMainLooper()).idle();
        // An empty identifier is refused before any product lookup.
        assertEquals("error:Product identifier is missing.", purchase(host, 2, ""));
        // The product was not fetched yet, so the purchase fails with the not-found message
        // followed by its id.
        assertEquals("error:商品未找到: " + SMALL, purchase(host, 3, SMALL));
        fetch(host, 4, SMALL);
        // unpaid by default: Play reports the purchase as cancelled
        assertEquals("error:" + BillingClient.BillingResponseCode.USER_CANCELED + "_PurchaseCancelled",
                purchase(host, 5, SMALL));
        assertEquals("error:No_purchases_found", query(host, 6));
        // Neither the failed nor the cancelled purchase sent anything to Unity.
        assertEquals("", UnityHost.messages());
    }
}
