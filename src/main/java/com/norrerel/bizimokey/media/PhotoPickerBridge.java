/*
 * Runs at most one photo pick at a time and routes its single result to the listener given when it
 * started. pick checks for a usable picker, claims a new request id under LOCK, sweeps old temp
 * files and starts PhotoPickerActivity with the id and byte limit as extras. The activity later
 * reports back through deliverSuccess, deliverCancel or deliverError. Each of these goes through
 * take, which hands out the stored listener only for the active id and then clears it, so a result
 * for an old or repeated id is logged and dropped. The static request fields are read and written
 * only while holding LOCK.
 */
package com.norrerel.bizimokey.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.util.Log;

/**
 * Fotoğraf seçici köprüsü. Seçilen fotoğraf, dinleyiciye yerel dosya yolu olarak iletilir.
 */
public final class PhotoPickerBridge {

    private static final String TAG = "BizimOkeyPhotoPicker";

    /** İstek kimliği. */
    static final String EXTRA_REQUEST_ID = "com.norrerel.bizimokey.media.requestId";
    /** İstek anındaki en büyük bayt sınırı (activity'ye iletmek için). */
    static final String EXTRA_MAX_BYTES = "com.norrerel.bizimokey.media.maxBytes";

    /**
     * Guards the four request fields below; every method that touches them does so inside a
     * synchronized block on this object.
     */
    private static final Object LOCK = new Object();

    /**
     * Values returned by mode(): the first when the system photo picker is available, the second
     * when only the document picker can be used.
     */
    static final String MODE_PHOTO_PICKER = "photo_picker";
    static final String MODE_OPEN_DOCUMENT = "open_document";

    /**
     * Starts at 1 so that 0 stays free to mean "no request", which pick returns when nothing
     * started and which take, isPending and isDelivered reject.
     */
    private static int sNextRequestId = 1;
    /**
     * 0 means idle; any other value is the id whose result has not been delivered yet.
     */
    private static int sActiveRequestId = 0;
    /**
     * Holds only the most recent delivered id, so isDelivered on an earlier id turns false once a
     * newer request is delivered.
     */
    private static int sDeliveredRequestId = 0;
    /**
     * Set together with sActiveRequestId in pick and cleared together with it in take.
     */
    private static PhotoPickerListener sListener;

    private PhotoPickerBridge() {}

    /**
     * Seçici kullanılabilir mi. Modern seçici yoksa sistem belge seçicisi
     * (ACTION_OPEN_DOCUMENT) aranır.
     */
    public static boolean isSupported(Context context) {
        if (context == null) return false;
        if (isModernPickerAvailable()) return true;
        // Without the modern picker, support depends on some installed activity handling the image
        // document intent from openDocumentIntent.
        return openDocumentIntent().resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isModernPickerAvailable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // On API 30 to 32 availability depends on the R extension version being at least
                // 2; any throwable from the lookup counts as unavailable.
                return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2;
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    public static String mode() {
        return isModernPickerAvailable() ? MODE_PHOTO_PICKER : MODE_OPEN_DOCUMENT;
    }

    /** Bekleyen istek var mı. */
    public static boolean isBusy() {
        synchronized (LOCK) {
            return sActiveRequestId != 0;
        }
    }

    /** Bu istek hâlâ bekliyor mu. */
    public static boolean isPending(int requestId) {
        synchronized (LOCK) {
            // Rejecting 0 keeps isPending(0) false even while idle, when sActiveRequestId is also
            // 0.
            return requestId != 0 && requestId == sActiveRequestId;
        }
    }

    /** İsteğin sonucu (başarı/hata/iptal) zaten iletilmiş mi. */
    public static boolean isDelivered(int requestId) {
        synchronized (LOCK) {
            return requestId != 0 && requestId == sDeliveredRequestId;
        }
    }

    /**
     * Seçiciyi aç. 0 dönerse istek başlamadı; aksi halde istek kimliği döner.
     */
    public static int pick(Activity activity, long maxBytes, PhotoPickerListener listener) {
        // With no listener there is nowhere to report, so it returns 0 silently without starting
        // anything.
        if (listener == null) return 0;
        if (activity == null) {
            listener.onError("no_activity", "Android activity yok.");
            return 0;
        }
        if (!isSupported(activity)) {
            listener.onError("no_picker", "Bu cihazda fotoğraf seçici yok.");
            return 0;
        }
        int requestId;
        synchronized (LOCK) {
            // The busy check and the claim happen in one locked block, so two concurrent callers
            // cannot both claim; the busy error goes to the new caller's listener and the pending
            // request is left untouched.
            if (sActiveRequestId != 0) {
                listener.onError("busy", "Fotoğraf seçici zaten açık.");
                return 0;
            }
            // Example: the first call gets id 1 and leaves sNextRequestId at 2.
            requestId = sNextRequestId++;
            sActiveRequestId = requestId;
            sListener = listener;
        }
        try {
            // Eski cache dosyalarını süpür (sürekli dolmasın).
            PhotoPickerTemp.sweep(activity);

            Intent intent = new Intent(activity, PhotoPickerActivity.class);
            intent.putExtra(EXTRA_REQUEST_ID, requestId);
            intent.putExtra(EXTRA_MAX_BYTES, maxBytes);
            activity.startActivity(intent);
            Log.i(TAG, "pick start id=" + requestId + " mode=" + mode());
            return requestId;
        } catch (Throwable ex) {
            // A failed launch finishes the claimed request at once, clearing the busy state and
            // reporting "no_picker"; the id is still returned, so isDelivered(id) is already true
            // for the caller.
            deliverError(requestId, "no_picker", message(ex));
            return requestId;
        }
    }

    /** Geçici dosyaların hepsini sil; silinen dosya sayısı. */
    public static int clearTemp(Context context) {
        if (context == null) return 0;
        try {
            return PhotoPickerTemp.clear(context);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    // --- Sonuç iletimi. ---

    static void deliverSuccess(int requestId, String cachePath) {
        // take returns null for a stale or already delivered id, so a second delivery for the same
        // id only logs.
        PhotoPickerListener l = take(requestId);
        Log.i(TAG, "deliver success id=" + requestId + " listener=" + (l != null));
        if (l != null) l.onSuccess(cachePath);
    }

    static void deliverCancel(int requestId) {
        PhotoPickerListener l = take(requestId);
        Log.i(TAG, "deliver cancel id=" + requestId + " listener=" + (l != null));
        if (l != null) l.onCancel();
    }

    static void deliverError(int requestId, String code, String message) {
        PhotoPickerListener l = take(requestId);
        Log.w(TAG, "deliver error id=" + requestId + " code=" + code
                + " listener=" + (l != null));
        // A null message becomes an empty string, so the listener never receives null here.
        if (l != null) l.onError(code, message == null ? "" : message);
    }

    static long maxBytesOf(Intent intent) {
        return intent == null ? 0L : intent.getLongExtra(EXTRA_MAX_BYTES, 0L);
    }

    private static PhotoPickerListener take(int requestId) {
        synchronized (LOCK) {
            // An id of 0 or one that is not active leaves all state unchanged.
            if (requestId == 0 || requestId != sActiveRequestId) return null;
            PhotoPickerListener l = sListener;
            sActiveRequestId = 0;
            sListener = null;
            // State is cleared and the delivered id recorded before the lock is released; the
            // deliver methods call the listener afterwards, outside the lock.
            sDeliveredRequestId = requestId;
            return l;
        }
    }

    static Intent openDocumentIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // The generic image type lets the picker open, while EXTRA_MIME_TYPES narrows the choice
        // to JPEG and PNG.
        intent.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[] {"image/jpeg", "image/png"});
        return intent;
    }

    private static String message(Throwable ex) {
        if (ex == null) return "";
        String m = ex.getMessage();
        // Falls back to the class name when the message is null or empty, e.g. a bare
        // NullPointerException yields "NullPointerException".
        return (m == null || m.length() == 0) ? ex.getClass().getSimpleName() : m;
    }
}
