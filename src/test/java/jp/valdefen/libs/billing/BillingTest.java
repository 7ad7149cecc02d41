/*
 * Tests the in-app billing bridge of StartActivity. call invokes a named bridge method by
 * reflection, as the page's JavaScript would, passing Boolean arguments as boolean and all others
 * as String. Under Robolectric the BillingClient answers each connection attempt with response
 * code 3, and unavailable counts those answers in the BillingManager log. buy hands a purchase
 * straight to the manager's onPurchasesUpdated, and the tests follow it through the deposit
 * request to the server, the consume request whose listener is found in the BillingClient by
 * reflection, and the JavaScript callback and dialog that end it.
 */
package jp.valdefen.libs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import jp.valdefen.Host;
import jp.valdefen.R;
import jp.valdefen.StartActivity;
import jp.valdefen.config.Config;
import jp.valdefen.libs.billing.gpbl.BillingManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Server path that receives each purchase for deposit; the tests count and read the requests
     * logged for it.
     */
    private static final String DEPOSIT = "/c/api/billing/deposit";
    /**
     * The rule gives each test its own running server.
     */
    @Rule
    public final Host.Server server = new Host.Server();
    private StartActivity start;

    @Before
    public void setUp() throws Exception {
        // The session id s1 stored here is what the deposit request must send as mainToken.
        new Config(RuntimeEnvironment.getApplication()).getSession().setSid("s1");
        start = Host.start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
    }

    private void call(String method, Object... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            // Any non-Boolean argument is declared as String, so only String and boolean bridge
            // parameters can be reached; restoreInventory(true) is looked up as
            // restoreInventory(boolean).
            params[i] = args[i] instanceof Boolean ? ClassParameter.from(boolean.class, args[i]) : ClassParameter.from(String.class, args[i]);
        }
        // Host.bridge gives the object the page's JavaScript calls; the method is found by its
        // name and these parameter types.
        ReflectionHelpers.callInstanceMethod(Host.bridge(start), method, params);
        Host.await(() -> true);
    }

    /** The times the real BillingClient has answered a connection attempt with BILLING_UNAVAILABLE. */
    private static long unavailable() {
        // Counts log entries with exactly this message, one per setup that ended with code 3; the
        // tests compare the count before and after calls.
        return ShadowLog.getLogsForTag("BillingManager").stream().filter(l -> l.msg.equals("Setup finished. Response code: 3")).count();
    }

    private String lastUrl() {
        return shadowOf(Host.webView(start)).getLastLoadedUrl();
    }

    private static BillingManager manager() {
        // Reads BillingHelper's static billingController and then its mBillingManager field by
        // name, so both field names must stay as they are.
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(BillingHelper.class, "billingController"), "mBillingManager");
    }

    /** The code's ConsumeResponseListener, held by the BillingClient with the consume request the store turned away. */
    private static ConsumeResponseListener consumeListener(Object o, int depth) {
        // A depth-limited search: the object itself if it is a listener, otherwise each
        // non-static, non-primitive field declared on its own class, one level deeper, returning
        // the first listener found.
        if (o instanceof ConsumeResponseListener) {
            return (ConsumeResponseListener) o;
        }
        // Stops at null, at depth 0 and at any class whose name starts with java, which keeps the
        // search out of strings, collections and other JDK types.
        if (o == null || depth == 0 || o.getClass().getName().startsWith("java")) {
            return null;
        }
        for (Field f : o.getClass().getDeclaredFields()) {
            if (!f.getType().isPrimitive() && !Modifier.isStatic(f.getModifiers())) {
                ConsumeResponseListener l = consumeListener(ReflectionHelpers.getField(o, f.getName()), depth - 1);
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    private static ConsumeResponseListener consumeListener() {
        // Starts at the manager's BillingClient with depth 4, so the listener must lie at most
        // four field steps below it.
        return consumeListener(ReflectionHelpers.getField(manager(), "mBillingClient"), 4);
    }

    /** From the shop page: the user agrees, then the store hands the purchase to the code's PurchasesUpdatedListener. */
    private void buy(String signature) throws Exception {
        // The shop page is finished on the portal host first, since the other-host test shows the
        // gated bridge calls do nothing elsewhere.
        Host.finishPage(start, "http://portal.vendor.example/c/shop");
        call("inappbillingAgree", "coin100", "http://portal.vendor.example/c/shop/done", "Coins");
        // A purchase of coin100 with token tok-coin100; its productId is the package name followed
        // by the SKU passed to inappbillingAgree.
        String json = "{\"orderId\":\"GPA.3301-0001\",\"packageName\":\"jp.valdefen\",\"productId\":\"jp.valdefen.coin100\","
                + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"tok-coin100\",\"quantity\":1}";
        // Delivers the purchase with response OK as the store would; the wait ends once exactly
        // one deposit request has reached the server.
        manager().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
                List.of(new Purchase(json, signature)));
        Host.await(() -> server.received(DEPOSIT).size() == 1);
    }

    private String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Reads the title from the alertTitle view of the last created dialog, so that dialog must
        // use the AppCompat alert layout; null means no dialog was created.
        return d == null ? null : ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void fromTheOwnHostTheStoreAnswersUnavailableAndNothingIsPaid() {
        Host.finishPage(start, "http://portal.vendor.example/c/shop");
        long before = unavailable();
        call("querySkuDetails", "coin100,coin500");
        call("checkPendingTransactions");
        call("inappbillingAgree", "coin100", "http://portal.vendor.example/c/shop/done", "Coins");
        // querySkuDetails, checkPendingTransactions and inappbillingAgree together lead to four
        // setups answered with code 3; restoreInventory(true) adds none yet shows the error
        // dialog.
        assertEquals(before + 4, unavailable());
        call("restoreInventory", true);
        assertEquals(before + 4, unavailable());
        assertEquals("エラー", dialogTitle());
        assertTrue(server.received(DEPOSIT).isEmpty());
        // No deposit was sent, and the WebView never loaded the onPurchaseResponse callback.
        assertFalse(lastUrl().contains("onPurchaseResponse"));
    }

    @Test
    public void fromAnotherHostTheGatedCallsDoNothing() {
        // On a host other than the portal the gated calls make no connection attempt, show no
        // dialog and load no new URL.
        Host.finishPage(start, "http://news.other.example/c/shop");
        long before = unavailable();
        String url = lastUrl();
        call("checkPendingTransactions");
        call("inappbillingAgree", "coin100", "http://news.other.example/c/shop/done", "Coins");
        call("restoreInventory", true);
        assertEquals(before, unavailable());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(url, lastUrl());
    }

    @Test
    public void aPurchaseIsDepositedConsumedAndReported() throws Exception {
        buy("c2lnbmVkLWJ5LXBsYXk=");
        VendorServer.Request deposit = server.received(DEPOSIT).get(0);
        // The deposit carries the session id as mainToken, the purchase's signature unchanged and
        // the purchase JSON as signedData.
        assertEquals("s1", deposit.fields().get("mainToken"));
        assertEquals("c2lnbmVkLWJ5LXBsYXk=", deposit.fields().get("signature"));
        assertTrue(deposit.fields().get("signedData").contains("\"purchaseToken\":\"tok-coin100\""));
        // The consume request follows the deposit, so its listener is waited for; until that
        // listener is answered the page has had no callback.
        Host.await(() -> consumeListener() != null);
        assertFalse(lastUrl().contains("onPurchaseResponse"));
        // Answers the consume request with OK for tok-coin100, after which the WebView loads
        // ValdefenJS.onPurchaseResponse(1, ...) and the purchased-item dialog appears.
        consumeListener().onConsumeResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), "tok-coin100");
        Host.await(() -> true);
        assertTrue(lastUrl(), lastUrl().contains("ValdefenJS.onPurchaseResponse(1, \"jp.valdefen.coin100\""));
        assertEquals(start.getString(R.string.payment_purchased_item_title), dialogTitle());
    }

    @Test
    public void aDepositTheServerRefusesShowsTheErrorDialog() throws Exception {
        // The test relies on the server refusing a deposit with an empty signature: the error
        // dialog appears, nothing is sent for consumption and the page gets no callback.
        buy("");
        Host.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(start.getString(R.string.payment_server_error_title), dialogTitle());
        assertNull(consumeListener());
        assertFalse(lastUrl().contains("onPurchaseResponse"));
    }
}
