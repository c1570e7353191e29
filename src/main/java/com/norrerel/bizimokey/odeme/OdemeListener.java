package com.norrerel.bizimokey.odeme;

/**
 * Google Play faturası sonucu.
 */
public interface OdemeListener {
    /**
     * code makine tarafından okunur: iptal, bekliyor, urun.yok, kullanilamaz,
     * hata:<kod> <mesaj>.
     */
    void onSuccess(String value);
    /**
     * Receives the codes listed above, e.g. "iptal" or "urun.yok".
     */
    void onError(String code);
}
