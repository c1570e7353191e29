/*
 * Wraps Play Billing for one-time (INAPP) products behind three asynchronous calls that answer
 * through an OdemeListener with strings: fiyatlar returns a JSON object of product id to formatted
 * price, satinAl launches a purchase, and bekleyenler returns a JSON array of purchased items.
 * Each call goes through baglan, which reuses one lazily built BillingClient and runs the work at
 * once if it is ready, or after a successful connection. Purchase results do not return to satinAl
 * directly: the client's purchases listener, satinAlmaSonucu, takes the listener stored in
 * satinAlan and clears it. Billing failures are turned into short codes by hataKodu.
 */
package com.norrerel.bizimokey.odeme;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Play faturası köprüsü.
 */
public final class PlayOdemeBridge {

    /**
     * Built once and shared by every call; it is created from the application context, so it does
     * not keep the first activity alive.
     */
    private static BillingClient istemci;
    /**
     * Set on the UI thread just before launchBillingFlow and taken by satinAlmaSonucu; starting
     * another purchase before a result arrives replaces it.
     */
    private static OdemeListener satinAlan;

    private PlayOdemeBridge() {}

    /**
     * Tek BillingClient'ı yaratır (ilk çağrıda) ve döndürür.
     */
    private static synchronized BillingClient istemci(Context baglam) {
        // The method is synchronized, so concurrent first calls still build only one client.
        if (istemci == null) {
            // Pending purchases are enabled for one-time products, so a result can arrive in
            // PENDING state, which satinAlmaSonucu handles; auto reconnection leaves reconnecting
            // after a disconnect to the client.
            istemci = BillingClient.newBuilder(baglam.getApplicationContext())
                    .setListener(PlayOdemeBridge::satinAlmaSonucu)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts().build())
                    .enableAutoServiceReconnection()
                    .build();
        }
        return istemci;
    }

    /** Client hazırsa işi hemen çalıştırır; değilse bağlanıp sonra çalıştırır. */
    private static void baglan(Context baglam, OdemeListener dinleyici, Hazir calis) {
        BillingClient istemci = istemci(baglam);
        // A ready client runs the work synchronously on the caller's thread.
        if (istemci.isReady()) {
            calis.calis(istemci);
            return;
        }
        istemci.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult sonuc) {
                // On a setup failure the work is dropped and only the listener of the call that
                // triggered the connection hears the mapped code.
                if (sonuc.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    calis.calis(istemci);
                } else {
                    dinleyici.onError(hataKodu(sonuc));
                }
            }
            @Override public void onBillingServiceDisconnected() {
                // Yeniden bağlanma enableAutoServiceReconnection ile client'a bırakılır.
            }
        });
    }

    private static QueryProductDetailsParams urunSorgu(String[] urunKimlikleri) {
        List<QueryProductDetailsParams.Product> urunler = new ArrayList<>();
        for (String kimlik : urunKimlikleri) {
            // Null or empty ids are skipped, e.g. "a,,b" splits into "a", "" and "b" and queries
            // only a and b.
            if (kimlik == null || kimlik.isEmpty()) continue;
            urunler.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(kimlik)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        return QueryProductDetailsParams.newBuilder().setProductList(urunler).build();
    }

    /** Virgülle ayrılmış ürünlerin yerel fiyat metinlerini JSON nesnesi olarak döndürür. */
    public static void fiyatlar(Activity activity, String urunKimlikleri, OdemeListener dinleyici) {
        // A missing activity or an empty id list answers "{}" at once without touching billing.
        if (activity == null || urunKimlikleri == null || urunKimlikleri.isEmpty()) {
            dinleyici.onSuccess("{}");
            return;
        }
        // The parts are not trimmed, so "a, b" queries "a" and " b".
        String[] parcalar = urunKimlikleri.split(",");
        baglan(activity, dinleyici, (istemci) -> istemci.queryProductDetailsAsync(
                urunSorgu(parcalar), (sonuc, ayrintilar) -> {
            if (sonuc.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                dinleyici.onError(hataKodu(sonuc));
                return;
            }
            try {
                JSONObject nesne = new JSONObject();
                // Products without a one-time offer are left out, and ids unknown to Play return
                // no details, so the object can have fewer keys than ids requested.
                for (ProductDetails urun : ayrintilar.getProductDetailsList()) {
                    ProductDetails.OneTimePurchaseOfferDetails fiyat =
                            urun.getOneTimePurchaseOfferDetails();
                    if (fiyat != null) {
                        nesne.put(urun.getProductId(), fiyat.getFormattedPrice());
                    }
                }
                dinleyici.onSuccess(nesne.toString());
            } catch (Exception ex) {
                dinleyici.onError("hata:" + ex.getMessage());
            }
        }));
    }

    /**
     * Satın alma akışını başlatır. Sonuç satinAlmaSonucu üzerinden dinleyiciye gelir.
     */
    public static void satinAl(Activity aktivite, String urunKimlik,
            String hesapToken, OdemeListener dinleyici) {
        if (aktivite == null) {
            dinleyici.onError("hata:activity yok");
            return;
        }
        baglan(aktivite, dinleyici, (istemci) -> istemci.queryProductDetailsAsync(
                urunSorgu(new String[] { urunKimlik }), (sonuc, ayrintilar) -> {
            if (sonuc.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                dinleyici.onError(hataKodu(sonuc));
                return;
            }
            List<ProductDetails> urunler = ayrintilar.getProductDetailsList();
            // An empty details list means the single requested id was not found, reported as
            // "urun.yok".
            if (urunler.isEmpty()) {
                dinleyici.onError("urun.yok");
                return;
            }
            // Only one id was queried, so the first entry is the product to buy.
            ProductDetails urun = urunler.get(0);
            BillingFlowParams.ProductDetailsParams.Builder akis =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(urun);
            ProductDetails.OneTimePurchaseOfferDetails teklif =
                    urun.getOneTimePurchaseOfferDetails();
            // The offer token is set only when present and non-empty.
            if (teklif != null && teklif.getOfferToken() != null && !teklif.getOfferToken().isEmpty()) {
                akis.setOfferToken(teklif.getOfferToken());
            }
            List<BillingFlowParams.ProductDetailsParams> akislar = new ArrayList<>();
            akislar.add(akis.build());

            BillingFlowParams.Builder parametreler =
                    BillingFlowParams.newBuilder().setProductDetailsParamsList(akislar);
            // The account token is attached only when the caller passes a non-empty one.
            if (hesapToken != null && !hesapToken.isEmpty()) {
                parametreler.setObfuscatedAccountId(hesapToken);
            }
            BillingFlowParams akisParametreleri = parametreler.build();
            // The flow is launched on the UI thread, and satinAlan is set before launchBillingFlow
            // so that a result arriving during the launch finds its listener.
            aktivite.runOnUiThread(() -> {
                satinAlan = dinleyici;
                BillingResult baslat = istemci.launchBillingFlow(aktivite, akisParametreleri);
                // When the launch fails no purchase result is expected, so satinAlan is cleared
                // and the mapped code goes to the listener on the UI thread.
                if (baslat.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // Akış başlamadı: bekleyen dinleyiciyi sıfırla ve hatayı bildir.
                    satinAlan = null;
                    dinleyici.onError(hataKodu(baslat));
                }
            });
        }));
    }

    /**
     * PurchasesUpdatedListener: sonucu bekleyen satın alma dinleyicisine iletir.
     */
    private static void satinAlmaSonucu(BillingResult sonuc, List<Purchase> satinAlmalar) {
        // Read then clear, so a result reaches a listener at most once; updates with no waiting
        // listener, such as those after a failed launch, are dropped.
        OdemeListener dinleyici = satinAlan;
        satinAlan = null;
        if (dinleyici == null) return;
        // A null or empty list with an OK code also lands here; OK has no case in hataKodu, so the
        // default branch yields "hata:" with that code and the debug message.
        if (sonuc.getResponseCode() != BillingClient.BillingResponseCode.OK
                || satinAlmalar == null || satinAlmalar.isEmpty()) {
            dinleyici.onError(hataKodu(sonuc));
            return;
        }
        // Only the first purchase in the update is examined.
        Purchase satinAlma = satinAlmalar.get(0);
        // A pending purchase gives no token here; bekleyenler lists only PURCHASED entries, so it
        // appears there once purchased.
        if (satinAlma.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            dinleyici.onError("bekliyor");
            return;
        }
        try {
            dinleyici.onSuccess(satinAlmaJson(satinAlma).toString());
        } catch (Exception ex) {
            dinleyici.onError("hata:" + ex.getMessage());
        }
    }

    /**
     * Satın alınmış (PURCHASED) uygulama içi ürünleri JSON dizisi olarak döndürür.
     */
    public static void bekleyenler(Activity aktivite, OdemeListener dinleyici) {
        // A missing activity answers an empty array instead of an error.
        if (aktivite == null) { dinleyici.onSuccess("[]"); return; }
        baglan(aktivite, dinleyici, (istemci) -> istemci.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                (sonuc, satinAlmalar) -> {
            if (sonuc.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                dinleyici.onError(hataKodu(sonuc));
                return;
            }
            try {
                JSONArray dizi = new JSONArray();
                for (Purchase satinAlma : satinAlmalar) {
                    // Only PURCHASED entries are kept; pending ones are skipped.
                    if (satinAlma.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        dizi.put(satinAlmaJson(satinAlma));
                    }
                }
                dinleyici.onSuccess(dizi.toString());
            } catch (Exception ex) {
                dinleyici.onError("hata:" + ex.getMessage());
            }
        }));
    }

    /**
     * satinAlmaSonucu and bekleyenler both use this shape, so each item carries "productId" (the
     * first product, or "" when none) and "token".
     */
    private static JSONObject satinAlmaJson(Purchase satinAlma) throws Exception {
        JSONObject nesne = new JSONObject();
        List<String> urunler = satinAlma.getProducts();
        nesne.put("productId", urunler.isEmpty() ? "" : urunler.get(0));
        nesne.put("token", satinAlma.getPurchaseToken());
        return nesne;
    }

    /** BillingResponseCode değerlerini dinleyiciye giden hata kodlarına çevirir. */
    private static String hataKodu(BillingResult sonuc) {
        // Four service, network or billing states collapse to "kullanilamaz", and
        // ITEM_ALREADY_OWNED shares "bekliyor" with a pending purchase; any other code, e.g.
        // DEVELOPER_ERROR, becomes "hata:" followed by the numeric code, a space and the debug
        // message.
        switch (sonuc.getResponseCode()) {
            case BillingClient.BillingResponseCode.USER_CANCELED: return "iptal";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "bekliyor";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "kullanilamaz";
            case BillingClient.BillingResponseCode.NETWORK_ERROR: return "kullanilamaz";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return "kullanilamaz";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "kullanilamaz";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "urun.yok";
            default: return "hata:" + sonuc.getResponseCode() + " " + sonuc.getDebugMessage();
        }
    }

    /** Client hazır olduğunda çalışacak iş. */
    private interface Hazir { void calis(BillingClient istemci); }
}
