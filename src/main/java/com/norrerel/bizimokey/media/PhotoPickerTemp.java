package com.norrerel.bizimokey.media;

import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * Fotoğraf seçici geçici dosya yardımcıları.
 *
 * Dizin: <cache>/bizimokey_pick
 */
final class PhotoPickerTemp {

    private static final String DIR = "bizimokey_pick";
    /** Bundan eski geçici dosyalar süpürme sırasında silinir. */
    private static final long MAX_AGE_MS = 60L * 60L * 1000L;

    private PhotoPickerTemp() {}

    static File dir(Context context) {
        File dir = new File(context.getCacheDir(), DIR);
        // The mkdirs result is ignored. If the directory is missing, listFiles returns null, which
        // sweep and clear treat as empty.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** Rastgele adlı yeni geçici dosya yolu; uzantı boşsa "img". */
    static File newFile(Context context, String extension) {
        String ext = (extension == null || extension.length() == 0) ? "img" : extension;
        // The UUID without dashes is 32 hex characters, e.g. "pick_" + 32 hex + ".jpg".
        String name = "pick_" + UUID.randomUUID().toString().replace("-", "") + "." + ext;
        return new File(dir(context), name);
    }

    /** {@link #MAX_AGE_MS}'ten eski dosyaları sil. */
    static void sweep(Context context) {
        File[] files = dir(context).listFiles();
        if (files == null) return;
        long cutoff = System.currentTimeMillis() - MAX_AGE_MS;
        for (File f : files) {
            // Subdirectories are skipped and failed deletes are ignored.
            if (f.isFile() && f.lastModified() < cutoff) f.delete();
        }
    }

    /**
     * Klasördeki her dosyayı sil; silinen dosya sayısı.
     */
    static int clear(Context context) {
        File[] files = dir(context).listFiles();
        if (files == null) return 0;
        int n = 0;
        for (File f : files) {
            // Only successful deletions are counted.
            if (f.isFile() && f.delete()) n++;
        }
        return n;
    }
}
