/*
 * Lets the user pick one image and hands it back as a cached file. onCreate opens either the
 * system photo picker (ACTION_PICK_IMAGES) or the document intent from PhotoPickerBridge, and a
 * saved-state flag keeps a recreated activity from opening it a second time. onActivityResult
 * turns the result into exactly one deliverCancel, deliverError or deliverSuccess call for the
 * same requestId, then finishes. On success, copyToCache streams the content into a cache file
 * under a size cap, works out the MIME type, renames the file to a matching extension and builds a
 * metadata JSON string.
 */
package com.norrerel.bizimokey.media;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * BizimOkey foto seçici aktivitesi.
 *
 * Verilen moda göre Sistem Fotoğraf Seçici'yi (photo_picker) ya da
 * Dosya Seçici'yi açar, seçilen fotoğrafı uygulamanın önbelleğine
 * kopyalar ve sonucu köprü üzerinden ({@link PhotoPickerBridge#deliverSuccess},
 * deliverCancel, deliverError) bildirir.
 *
 * Aktivite yeniden oluşturulursa STATE_LAUNCHED bayrağı picker'ın
 * ikinci kez açılmasını engeller.
 */
public final class PhotoPickerActivity extends Activity {

  private static final String TAG = "BizimOkeyPhotoPicker";
  private static final int REQ_PICK = 0x9101;
  /**
   * Saved with the activity state; once true, a recreated activity only waits for onActivityResult
   * instead of starting a second picker.
   */
  private static final String STATE_LAUNCHED = "bo_launched";

  private int requestId;
  /**
   * A value of zero or below means no size cap, because copy only checks the limit when maxBytes >
   * 0.
   */
  private long maxBytes;
  private String mode;
  private boolean launched;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Intent in = getIntent();
    // A missing intent yields request id 0, which is still used for every delivery.
    requestId = in == null ? 0 : in.getIntExtra(PhotoPickerBridge.EXTRA_REQUEST_ID, 0);
    maxBytes = PhotoPickerBridge.maxBytesOf(in);
    mode = PhotoPickerBridge.mode();

    final boolean restored = savedInstanceState != null
        && savedInstanceState.getBoolean(STATE_LAUNCHED, false);
    launched = restored;

    if (restored) {
      // Picker zaten açılmış; sonucu onActivityResult'ta bekle, tekrar açma.
      return;
    }

    try {
      startActivityForResult(pickIntent(), REQ_PICK);
      // Set only after startActivityForResult returns without throwing, so a failed launch is
      // never saved as launched.
      launched = true;
    } catch (Throwable t) {
      // When no activity can handle the intent, the throwable's text is reported as no_picker and
      // the activity closes without waiting for a result.
      PhotoPickerBridge.deliverError(requestId, "no_picker", String.valueOf(t));
      finish();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putBoolean(STATE_LAUNCHED, launched);
  }

  /** Moda göre picker intent üretir. */
  private Intent pickIntent() {
    // Photo picker mode restricts the choice to JPEG and PNG. Any other mode value uses the
    // bridge's document intent.
    if (PhotoPickerBridge.MODE_PHOTO_PICKER.equals(mode)) {
      final Intent ppi = new Intent(MediaStore.ACTION_PICK_IMAGES);
      ppi.setType("image/*");
      ppi.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
      return ppi;
    }
    return PhotoPickerBridge.openDocumentIntent();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results for any other request code are ignored and do not finish the activity.
    if (requestCode != REQ_PICK) return;

    final Uri uri = uriOf(data);
    Log.i(TAG, "result resultCode=" + resultCode + " hasUri=" + (uri != null));

    // A result is a cancel only when it is canceled and carries no uri. A canceled result that
    // still has a uri goes on to the copy, and a non-canceled result without a uri becomes no_uri.
    if (resultCode == RESULT_CANCELED && uri == null) {
      Log.i(TAG, "callback=cancel (kullanıcı iptali)");
      PhotoPickerBridge.deliverCancel(requestId);
      finish();
      return;
    }
    if (uri == null) {
      Log.w(TAG, "callback=error code=no_uri (resultCode=" + resultCode + ")");
      PhotoPickerBridge.deliverError(requestId, "no_uri",
          "Seçilen fotoğraf alınamadı (resultCode=" + resultCode + ").");
      finish();
      return;
    }

    // Each branch delivers exactly once. The final Throwable catch keeps an unexpected failure
    // from ending with no callback at all.
    try {
      final String metadataJson = copyToCache(uri);
      Log.i(TAG, "callback=success");
      PhotoPickerBridge.deliverSuccess(requestId, metadataJson);
    } catch (TooLargeException e) {
      Log.w(TAG, "callback=error code=too_large");
      PhotoPickerBridge.deliverError(requestId, "too_large", e.getMessage());
    } catch (SecurityException e) {
      Log.w(TAG, "callback=error code=permission_denied ("
          + e.getClass().getSimpleName() + ")");
      PhotoPickerBridge.deliverError(requestId, "permission_denied",
          "Fotoğraf okuma izni alınamadı: " + e.getClass().getSimpleName());
    } catch (IOException e) {
      Log.w(TAG, "callback=error code=read_failed ("
          + e.getClass().getSimpleName() + ")");
      PhotoPickerBridge.deliverError(requestId, "read_failed",
          "Fotoğraf okunamadı: " + e.getClass().getSimpleName());
    } catch (Throwable t) {
      // Dönüş callback'i asla yutulmasın — bilinmeyen istisna da hata
      // olarak bildirilir.
      Log.w(TAG, "callback=error code=read_failed ("
          + t.getClass().getSimpleName() + ")");
      PhotoPickerBridge.deliverError(requestId, "read_failed",
          "Fotoğraf okunamadı: " + t.getClass().getSimpleName());
    }
    // Reached after success and after every error branch.
    finish();
  }

  /** Tek-seçim (getData) ya da çoklu (ClipData ilk öğe) sonucundan uri. */
  private static Uri uriOf(Intent data) {
    if (data == null) return null;
    // A single-selection result wins. For a multi-item ClipData only the first item is used.
    final Uri single = data.getData();
    if (single != null) return single;
    final ClipData clip = data.getClipData();
    if (clip != null && clip.getItemCount() > 0) {
      return clip.getItemAt(0).getUri();
    }
    return null;
  }

  /**
   * Uri akışını uygulama önbelleğine yazar; metadata JSON döner.
   * Boyut üst sınırını aşarsa yarım dosyayı siler ve TooLargeException
   * fırlatır; IOException ise okuma hatasıdır. Her başarısızlık yolu
   * etiketli bir log bırakır (cache copy fail: ...).
   */
  private String copyToCache(Uri uri) throws Exception {
    final ContentResolver resolver = getContentResolver();
    // The copy goes to a temporary name first and gets its real extension only after the MIME type
    // is known.
    final File dest = PhotoPickerTemp.newFile(this, "tmp");
    Log.i(TAG, "openInputStream start");
    final long bytes;
    try (InputStream in = resolver.openInputStream(uri);
         OutputStream out = new FileOutputStream(dest)) {
      // A null stream is turned into an IOException, so the IOException catch deletes the partial
      // file and reports read_failed.
      if (in == null) {
        throw new IOException("Fotoğraf akışı açılamadı (stream null).");
      }
      Log.i(TAG, "openInputStream ok, copy start");
      // Every catch rethrows, so bytes is always assigned once control leaves the try.
      bytes = copy(in, out);
    } catch (TooLargeException e) {
      dest.delete();
      Log.w(TAG, "cache copy fail: too_large");
      throw e;
    } catch (SecurityException e) {
      dest.delete();
      Log.w(TAG, "cache copy fail: SecurityException (URI grant yok)");
      throw e;
    } catch (IOException e) {
      dest.delete();
      Log.w(TAG, "cache copy fail: IOException "
          + e.getClass().getSimpleName());
      throw e;
    }
    // An empty copy is deleted and reported as an IOException, so the caller maps it to
    // read_failed.
    if (bytes <= 0) {
      dest.delete();
      Log.w(TAG, "cache copy fail: empty");
      throw new IOException("Fotoğraf boş.");
    }
    String mime = safeType(resolver, uri);
    // The magic-byte sniff runs only when the resolver gives no type or throws.
    if (mime == null) mime = sniff(dest);
    final String displayName = queryDisplayName(resolver, uri);
    // If renameTo fails, the file keeps its original name and that path is returned.
    final File renamed = rename(dest, extensionOf(mime, displayName));
    // The provider's display name is preferred, so fileName can differ from the name of the file
    // on disk.
    final String fileName = displayName == null || displayName.length() == 0
        ? renamed.getName() : displayName;
    final String path = renamed.getAbsolutePath();
    Log.i(TAG, "cache copy ok bytes=" + bytes + " mime=" + mime);
    // The JSON is built by hand. Each string value goes through esc, and length is written as a
    // bare number.
    return "{\"path\":\"" + esc(path) + "\""
        + ",\"fileName\":\"" + esc(fileName) + "\""
        + ",\"mimeType\":\"" + esc(mime) + "\""
        + ",\"length\":" + bytes
        + ",\"mode\":\"" + esc(mode) + "\"}";
  }

  private long copy(InputStream in, OutputStream out) throws IOException, TooLargeException {
    final byte[] buf = new byte[16 * 1024];
    long total = 0L;
    int n;
    // The limit is checked before each write. With maxBytes 20000 and 16 KiB reads, the first
    // 16384 bytes are written, then the next read brings total to 32768 and it throws. A file of
    // exactly maxBytes passes.
    while ((n = in.read(buf)) > 0) {
      total += n;
      if (maxBytes > 0 && total > maxBytes) {
        throw new TooLargeException("Fotoğraf çok büyük.");
      }
      out.write(buf, 0, n);
    }
    return total;
  }

  private static String safeType(ContentResolver cr, Uri uri) {
    try {
      final String t = cr.getType(uri);
      // An empty type is treated like null, so the caller falls back to sniffing.
      return t == null || t.length() == 0 ? null : t;
    } catch (Throwable t) {
      Log.i(TAG, "getType reddedildi: " + t.getClass().getSimpleName());
      return null;
    }
  }

  private static String sniff(File file) {
    try (InputStream in = new FileInputStream(file)) {
      final byte[] b = new byte[8];
      final int n = in.read(b);
      // PNG needs a full 8-byte read but compares only the first four bytes. JPEG compares three.
      // Anything else, including a read failure, defaults to image/jpeg.
      if (n >= 8
          && (b[0] & 0xff) == 0x89 && b[1] == 0x50 && b[2] == 0x4E && b[3] == 0x47) {
        return "image/png";
      }
      if (n >= 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8 && (b[2] & 0xff) == 0xFF) {
        return "image/jpeg";
      }
    } catch (Throwable ignored) {
    }
    return "image/jpeg";
  }

  private static File rename(File file, String ext) {
    final String name = file.getName();
    final int dot = name.lastIndexOf('.');
    // With dot > 0, a name that starts with a dot keeps its whole name as the base. Only the part
    // after the last dot is replaced.
    final String base = dot > 0 ? name.substring(0, dot) : name;
    final File target = new File(file.getParentFile(), base + "." + ext);
    return file.renameTo(target) ? target : file;
  }

  private static String queryDisplayName(ContentResolver cr, Uri uri) {
    try (Cursor c = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (c != null && c.moveToFirst() && !c.isNull(0)) {
        return c.getString(0);
      }
    } catch (Throwable t) {
      Log.i(TAG, "display name sorgusu reddedildi: " + t.getClass().getSimpleName());
    }
    return null;
  }

  private static String extensionOf(String mime, String displayName) {
    // mime is never null here, because sniff always returns a value.
    final String m = mime.toLowerCase();
    if (m.contains("png")) return "png";
    // The MIME type is checked before the display name. For example, "image/webp" with "a.JPEG"
    // yields "jpg", and no match at all yields "img".
    if (m.contains("jpeg") || m.contains("jpg")) return "jpg";
    if (displayName != null) {
      final String d = displayName.toLowerCase();
      if (d.endsWith(".png")) return "png";
      if (d.endsWith(".jpg") || d.endsWith(".jpeg")) return "jpg";
    }
    return "img";
  }

  /** Yalnız metadata JSON için JSON-String kaçışı (dosya yolu vb.). */
  private static String esc(String s) {
    if (s == null) return "";
    final StringBuilder sb = new StringBuilder(s.length() + 8);
    for (int i = 0; i < s.length(); i++) {
      final char c = s.charAt(i);
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '"':  sb.append("\\\""); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        default:
          if (c < 0x20) {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    return sb.toString();
  }

  /**
   * A private checked type, so the caller can tell a size-cap failure apart from an IOException
   * and report too_large.
   */
  private static final class TooLargeException extends Exception {
    TooLargeException(String m) { super(m); }
  }
}
