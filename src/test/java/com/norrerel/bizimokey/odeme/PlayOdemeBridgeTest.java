/*
 * Tests the billing bridge against the BillingClient on the test classpath. fiyatlar returns a
 * JSON object of the prices the catalogue knows. satinAl ends as canceled while the store is
 * unpaid, or as a purchase JSON once a test switches the store to paid. An unknown product and a
 * missing activity each give their own error. bekleyenler lists the owned purchases as a JSON
 * array. Each test reads exactly one callback, after idling the main looper.
 */
package com.norrerel.bizimokey.odeme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingTestSwitch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayOdemeBridgeTest {

    private final List<String> calls = new ArrayList<>();
    private final OdemeListener listener = new OdemeListener() {
        @Override public void onSuccess(String value) { calls.add(value); }
        // The bridge's error codes are recorded with an "error " prefix, so they stand apart from
        // success values.
        @Override public void onError(String code) { calls.add("error " + code); }
    };
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void unpaid() {
        // The paid flag and the owned list are static and outlive a test. Setting the store back
        // to unpaid also empties the owned list, so the next test starts with an empty store.
        BillingTestSwitch.setPaid(false);
    }

    /** Lets the purchase flow that the store shows finish. */
    private String lastCall() {
        // Runs anything posted to the main looper, such as the purchase result from
        // launchBillingFlow. It also does no harm when the callback came synchronously. The single
        // call is removed, so the next lastCall sees only new calls.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.size());
        return calls.remove(0);
    }

    @Test
    public void fiyatlarGivesThePricesTheStoreKnows() throws Exception {
        // The unknown id and the empty entry are dropped, which leaves 2 of the 4 entries.
        PlayOdemeBridge.fiyatlar(game, "cip_1000,bilinmeyen,,reklamsiz", listener);
        JSONObject prices = new JSONObject(lastCall());
        assertEquals(2, prices.length());
        assertEquals("₺24,99", prices.getString("cip_1000"));
        assertEquals("₺49,99", prices.getString("reklamsiz"));

        // Both a null activity and an empty product list answer with an empty object, not an
        // error.
        PlayOdemeBridge.fiyatlar(null, "cip_1000", listener);
        assertEquals("{}", lastCall());
        PlayOdemeBridge.fiyatlar(game, "", listener);
        assertEquals("{}", lastCall());
    }

    @Test
    public void satinAlUnpaidIsCanceledAndOwnsNothing() {
        PlayOdemeBridge.satinAl(game, "cip_1000", "hesap-1", listener);
        // An unpaid store ends the flow with USER_CANCELED, which the bridge reports as iptal.
        assertEquals("error iptal", lastCall());
        PlayOdemeBridge.bekleyenler(game, listener);
        assertEquals("[]", lastCall());
    }

    @Test
    public void satinAlUnknownProductIsUrunYok() {
        // A null account id is accepted, and the failure comes only from the unknown product.
        PlayOdemeBridge.satinAl(game, "bilinmeyen", null, listener);
        assertEquals("error urun.yok", lastCall());
        PlayOdemeBridge.satinAl(null, "cip_1000", null, listener);
        assertEquals("error hata:activity yok", lastCall());
    }

    @Test
    public void satinAlPaidGivesThePurchaseThatBekleyenlerThenLists() throws Exception {
        BillingTestSwitch.setPaid(true);
        PlayOdemeBridge.satinAl(game, "cip_5000", "hesap-1", listener);
        JSONObject purchase = new JSONObject(lastCall());
        assertEquals("cip_5000", purchase.getString("productId"));
        // The token is base64 of the product id, account id and time, so it is never empty.
        assertFalse(purchase.getString("token").isEmpty());

        PlayOdemeBridge.bekleyenler(game, listener);
        JSONArray owned = new JSONArray(lastCall());
        assertEquals(1, owned.length());
        // The owned list returns the same purchase, and the bridge turns it into identical JSON.
        assertEquals(purchase.toString(), owned.getJSONObject(0).toString());
    }
}
