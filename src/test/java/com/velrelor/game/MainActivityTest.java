package com.velrelor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String RESOLVED = "\"methodName\":\"purchase\",\"success\":true";
    private static final String CANCELLED = "\"callbackId\":\"purchaseCancelled\"";
    private Bridge bridge;

    /** As only a test may: the buyer pays or not; a purchase paid earlier is owned. */
    private static Purchase store(boolean paid, String paidEarlier) {
        ReflectionHelpers.setStaticField(BillingClient.class, "paid", paid);
        return paidEarlier == null ? null
                : ReflectionHelpers.callStaticMethod(BillingClient.class, "buy", ClassParameter.from(String.class, paidEarlier));
    }

    /** Starts MainActivity, unpaid, on a device with a WebView; listens as the web layer does. */
    private void start() {
        store(false, null);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        send("purchaseSuccess", "addListener", "{\"eventName\":\"purchaseSuccess\"}");
        send("purchaseCancelled", "addListener", "{\"eventName\":\"purchaseCancelled\"}");
    }

    /** Calls the plugin as the web layer does; returns what reaches the WebView. */
    private String send(String callbackId, String method, String options) {
        ShadowWebView webView = shadowOf(bridge.getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + callbackId
                + "\",\"pluginId\":\"Billing\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        StringBuilder js = new StringBuilder();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            String last = webView.getLastEvaluatedJavascript();
            main.runOneTask();
            if (!Objects.equals(last, webView.getLastEvaluatedJavascript())) js.append(webView.getLastEvaluatedJavascript());
        }
        return js.toString();
    }

    private String list(String... productIds) {
        return send("list", "queryProducts", "{\"productIds\":[\"" + String.join("\",\"", productIds) + "\"]}");
    }

    private String buy(String productId) {
        return send("buy", "purchase", "{\"productId\":\"" + productId + "\"}");
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("BillingPlugin").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void startsFromTheLauncherWithTheBillingPluginLoaded() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        start();
        assertTrue(bridge.getPlugin("Billing").getInstance() instanceof BillingPlugin);
        assertTrue(logged("Billing setup finished successfully"));
        assertEquals("https://localhost", bridge.getWebView().getUrl());
    }

    @Test
    public void listsTheProductsAskedForOrTheDefaultPacks() {
        start();
        assertTrue(list("gem", "coin").contains("\"data\":{\"count\":2}"));
        assertTrue(send("list", "queryProducts", "{}").contains("\"data\":{\"count\":4}"));
        assertTrue(buy("pack7").contains(RESOLVED));
    }

    @Test
    public void buysAProductListedAndPaidFor() {
        start();
        list("gem");
        assertTrue(buy("ruby").contains("Product not found. Call queryProducts first."));
        String js = buy("gem");
        assertTrue(js.contains(RESOLVED) && js.contains(CANCELLED));
        store(true, null);
        for (int time = 0; time < 2; time++) {
            assertTrue(buy("gem").matches(".*\"callbackId\":\"purchaseSuccess\".*"
                    + "\"data\":\\{\"purchaseToken\":\"[^\"]+\",\"orderId\":\"[^\"]+\",\"productId\":\"gem\"}.*"));
        }
    }

    @Test
    public void restoresOwnedPurchasesAtStartAndWhenBoughtAgain() {
        Purchase paidEarlier = store(false, "gem");
        start();
        assertTrue(logged("Found existing purchase: " + paidEarlier.getOrderId()));
        list("gem");
        assertTrue(buy("gem").contains(CANCELLED));
        paidEarlier = store(false, "gem");
        String js = buy("gem");
        assertTrue(js.contains("Product already owned. It is being restored."));
        assertTrue(js.contains("\"callbackId\":\"purchaseSuccess\"") && js.contains(paidEarlier.getPurchaseToken()));
        assertTrue(buy("gem").contains(CANCELLED));
    }
}
