package com.norrerel.bizimokey.media;

/**
 * Fotoğraf seçici sonucu.
 */
public interface PhotoPickerListener {

    /**
     * @param path seçilen fotoğrafın yerel dosya yolu.
     */
    void onSuccess(String path);

    /** Kullanıcı seçimi iptal etti. */
    void onCancel();

    /**
     * Hata. code makine tarafından okunur, message insanın okuyacağı açıklamadır.
     */
    void onError(String code, String message);
}
