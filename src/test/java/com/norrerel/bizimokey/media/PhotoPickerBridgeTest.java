/*
 * Tests the photo pick flow. pick starts PhotoPickerActivity, which asks the system picker for
 * PICK_IMAGES, and the test answers that request by hand. On success, the photo is copied into
 * cache/bizimokey_pick and the listener gets JSON metadata about the copy. Each failure gets its
 * own error code, and a partial copy is removed. Only one pick may be open at a time. Pick ids can
 * be queried as pending or delivered, and clearTemp deletes the copies and returns how many it
 * removed.
 */
package com.norrerel.bizimokey.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerBridgeTest {

  /**
   * Records each callback in order. On success, the entry is the JSON metadata string itself.
   */
  private final List<String> events = new ArrayList<>();
  private final PhotoPickerListener listener = new PhotoPickerListener() {
    @Override public void onSuccess(String path) { events.add(path); }
    @Override public void onCancel() { events.add("cancel"); }
    @Override public void onError(String code, String message) { events.add("error " + code); }
  };
  private Application app;
  private Activity game;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Only activities that the manifest declares, or the device offers, can start.
    shadowOf(app).checkActivities(true);
    ComponentName systemPicker = new ComponentName("com.android.providers.media", "PhotoPicker");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(systemPicker);
    IntentFilter pickImages = new IntentFilter("android.provider.action.PICK_IMAGES");
    pickImages.addCategory(Intent.CATEGORY_DEFAULT);
    pickImages.addDataType("image/*");
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(systemPicker, pickImages);
    game = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** Starts PhotoPickerActivity as the system would, from the intent the bridge started. */
  private ShadowActivity openPicker() {
    // Robolectric records started activities without launching them. Building PhotoPickerActivity
    // from the recorded intent hands it the extras that the bridge set.
    Intent started = shadowOf(game).getNextStartedActivity();
    assertEquals(PhotoPickerActivity.class.getName(), started.getComponent().getClassName());
    return shadowOf(Robolectric.buildActivity(PhotoPickerActivity.class, started).setup().get());
  }

  /** Answers the system picker's intent as the user would. */
  private static void answer(ShadowActivity picker, int resultCode, Intent data) {
    Intent request = picker.getNextStartedActivityForResult().intent;
    assertEquals("android.provider.action.PICK_IMAGES", request.getAction());
    // receiveResult calls the picker activity's onActivityResult, which reports to the listener
    // before this returns.
    picker.receiveResult(request, resultCode, data);
  }

  private Intent photo(int bytes) throws IOException {
    File file = new File(app.getFilesDir(), "chosen.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      byte[] data = new byte[bytes];
      byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
      // Math.min keeps the signature copy inside the array. photo(0) gives an empty file, and
      // photo(100) gives the 8 signature bytes followed by 92 zeros.
      System.arraycopy(signature, 0, data, 0, Math.min(bytes, signature.length));
      out.write(data);
    }
    return new Intent().setData(Uri.fromFile(file));
  }

  private File[] cached() {
    return new File(app.getCacheDir(), "bizimokey_pick").listFiles();
  }

  @Test
  public void pickCopiesThePhotoIntoTheCacheAndTellsItsState() throws Exception {
    assertTrue(PhotoPickerBridge.isSupported(game));
    // The limit is 1000 bytes and the photo below is 100 bytes, so the copy is allowed.
    int id = PhotoPickerBridge.pick(game, 1000, listener);
    assertTrue(PhotoPickerBridge.isBusy());
    assertTrue(PhotoPickerBridge.isPending(id));
    assertFalse(PhotoPickerBridge.isDelivered(id));

    answer(openPicker(), Activity.RESULT_OK, photo(100));

    assertEquals(1, events.size());
    JSONObject meta = new JSONObject(events.get(0));
    File copy = new File(meta.getString("path"));
    assertEquals(new File(app.getCacheDir(), "bizimokey_pick"), copy.getParentFile());
    // The copy has the same byte count as the chosen file, and the metadata's length reports the
    // same number.
    assertEquals(100, copy.length());
    assertEquals(copy.getName(), meta.getString("fileName"));
    assertTrue(copy.getName().endsWith(".png"));
    assertEquals("image/png", meta.getString("mimeType"));
    assertEquals(100, meta.getLong("length"));
    assertEquals(PhotoPickerBridge.mode(), meta.getString("mode"));
    assertFalse(PhotoPickerBridge.isBusy());
    assertFalse(PhotoPickerBridge.isPending(id));
    assertTrue(PhotoPickerBridge.isDelivered(id));
  }

  @Test
  public void clearTempDeletesThePickedPhotosAndCountsThem() throws Exception {
    // A limit of 0 lets both the 100-byte and the 200-byte photos through.
    PhotoPickerBridge.pick(game, 0, listener);
    answer(openPicker(), Activity.RESULT_OK, photo(100));
    PhotoPickerBridge.pick(game, 0, listener);
    answer(openPicker(), Activity.RESULT_OK, photo(200));

    assertEquals(2, PhotoPickerBridge.clearTemp(game));
    assertEquals(0, cached().length);
    // A null context deletes nothing and returns 0.
    assertEquals(0, PhotoPickerBridge.clearTemp(null));
  }

  @Test
  public void cancelIsReportedOnce() {
    int id = PhotoPickerBridge.pick(game, 0, listener);
    // A cancel carries no data. It gives one onCancel and still marks the pick as delivered.
    answer(openPicker(), Activity.RESULT_CANCELED, null);
    assertEquals(List.of("cancel"), events);
    assertTrue(PhotoPickerBridge.isDelivered(id));
  }

  @Test
  public void secondPickWhileOneIsOpenIsBusy() {
    int first = PhotoPickerBridge.pick(game, 0, listener);
    // The second pick gets id 0 and its busy error at once. The first pick stays open and later
    // reports its own cancel.
    assertEquals(0, PhotoPickerBridge.pick(game, 0, listener));
    assertEquals(List.of("error busy"), events);
    assertTrue(PhotoPickerBridge.isPending(first));

    answer(openPicker(), Activity.RESULT_CANCELED, null);
    assertEquals(List.of("error busy", "cancel"), events);
  }

  @Test
  public void failedPicksGiveTheirErrorCodes() throws Exception {
    // A null activity fails at once with id 0, before anything starts, so there is no picker to
    // answer.
    assertEquals(0, PhotoPickerBridge.pick(null, 0, listener));

    PhotoPickerBridge.pick(game, 50, listener);
    // The limit is 50 bytes and the photo is 100 bytes, so this gives too_large.
    answer(openPicker(), Activity.RESULT_OK, photo(100));
    // The partial copy is deleted.
    assertEquals(0, cached().length);

    PhotoPickerBridge.pick(game, 0, listener);
    answer(openPicker(), Activity.RESULT_OK, null);

    PhotoPickerBridge.pick(game, 0, listener);
    answer(openPicker(), Activity.RESULT_OK, photo(0));

    assertEquals(List.of("error no_activity", "error too_large", "error no_uri", "error read_failed"),
        events);
    // Each failure releases the busy state. That is why every pick after a failure in this test
    // could start.
    assertFalse(PhotoPickerBridge.isBusy());
  }
}
