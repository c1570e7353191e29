/*
 * Drives every bridge once, in order, against a Robolectric activity: haptics, then a photo pick,
 * then the two sign-ins, then the billing calls. The photo pick is answered by hand: the test
 * builds the picker activity and feeds it a result. Callbacks are printed and nothing is asserted,
 * so only an exception makes the run fail. The Google account added first is the one the sign-ins
 * find. The main looper is idled before bekleyenler so that the purchase flows posted by satinAl
 * have already called back.
 */
package com.norrerel.bizimokey;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.norrerel.bizimokey.auth.AuthTokenListener;
import com.norrerel.bizimokey.auth.GoogleSignInBridge;
import com.norrerel.bizimokey.auth.PlayGamesBridge;
import com.norrerel.bizimokey.haptics.HapticsBridge;
import com.norrerel.bizimokey.media.PhotoPickerActivity;
import com.norrerel.bizimokey.media.PhotoPickerBridge;
import com.norrerel.bizimokey.media.PhotoPickerListener;
import com.norrerel.bizimokey.odeme.OdemeListener;
import com.norrerel.bizimokey.odeme.PlayOdemeBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVibrator;

/**
 * The start: does the game's part, Robolectric standing in for the device. It calls every bridge
 * as the game does and prints each listener callback. Run it with mvn test -Dtest=HostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** Prints each callback; done counts down on the first. */
    private static final class Printer implements AuthTokenListener, OdemeListener, PhotoPickerListener {
        /**
         * Labels each printed line, so callbacks from different bridges can be told apart in the
         * output.
         */
        private final String job;
        /**
         * Only the Google sign-in printer is awaited. Later callbacks on the same printer still
         * print, because counting down a latch that is already at zero does nothing.
         */
        final CountDownLatch done = new CountDownLatch(1);

        Printer(String job) { this.job = job; }

        private void print(String callback) {
            System.out.println(job + " -> " + callback);
            done.countDown();
        }

        /**
         * This onSuccess and the one-argument onError serve both AuthTokenListener and
         * OdemeListener, whose methods share these signatures. onCancel and the two-argument
         * onError come from PhotoPickerListener.
         */
        @Override public void onSuccess(String value) { print("onSuccess(" + value + ")"); }
        @Override public void onError(String message) { print("onError(" + message + ")"); }
        @Override public void onCancel() { print("onCancel()"); }
        @Override public void onError(String code, String message) { print("onError(" + code + ", " + message + ")"); }
    }

    @Test
    public void run() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // CredentialManager looks up accounts of type com.google, so this account is what the
        // Google sign-in answers with. Without it, that sign-in reports that the device has no
        // Google account.
        shadowOf(AccountManager.get(game)).addAccount(new Account("oyuncu@example.com", "com.google"));

        HapticsBridge.init(game);
        System.out.println("haptics: hasVibrator=" + HapticsBridge.hasVibrator()
                + " hasAmplitudeControl=" + HapticsBridge.hasAmplitudeControl());
        // Robolectric's vibrator has no amplitude control by default (HapticsBridgeTest asserts
        // this), so these steps play as an off/on duration pattern, which getPattern then returns.
        HapticsBridge.play("{\"scale\":0.8,\"steps\":[{\"type\":\"pulse\",\"durationMs\":60,\"strength\":1},"
                + "{\"type\":\"pause\",\"durationMs\":40},{\"type\":\"pulse\",\"durationMs\":60,\"strength\":0.5}]}");
        ShadowVibrator vibrator = shadowOf(game.getSystemService(Vibrator.class));
        System.out.println("haptics: the vibrator got off/on pattern " + Arrays.toString(vibrator.getPattern()));
        HapticsBridge.cancel();
        System.out.println("haptics: cancelled=" + vibrator.isCancelled());

        System.out.println("photo: supported=" + PhotoPickerBridge.isSupported(game) + " mode=" + PhotoPickerBridge.mode());
        // 1 << 20 is 1,048,576 bytes, the size limit for the picked photo. The id is kept so that
        // isDelivered can be asked about this pick later.
        int id = PhotoPickerBridge.pick(game, 1 << 20, new Printer("photo pick"));
        // The system starts the picker activity, which opens the system photo picker ...
        ShadowActivity picker = shadowOf(Robolectric.buildActivity(PhotoPickerActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get());
        // ... where the user chooses a photo.
        File photo = new File(game.getFilesDir(), "secilen.png");
        // A real, non-empty PNG is written because an empty file ends the pick with read_failed,
        // as PhotoPickerBridgeTest shows.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult delivers the result to the picker activity's onActivityResult. That call
        // reaches the listener, so the photo pick line is printed before the next statement.
        picker.receiveResult(picker.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        System.out.println("photo: isDelivered=" + PhotoPickerBridge.isDelivered(id) + " isBusy=" + PhotoPickerBridge.isBusy());
        // Prints 1, the single copy made by this pick.
        System.out.println("photo: clearTemp deleted " + PhotoPickerBridge.clearTemp(game));

        Printer google = new Printer("Google sign-in");
        GoogleSignInBridge.signIn(game, "1234-web.apps.example", google);
        // The Google callback arrives off the main thread, so the test waits up to five seconds
        // for it. The result of await is ignored, and the run goes on even if no callback came.
        google.done.await(5, TimeUnit.SECONDS);
        PlayGamesBridge.signIn(game, "1234-web.apps.example", new Printer("Play Games sign-in"));

        // The empty product list gives "{}", but these ids are real ones. PlayOdemeBridgeTest
        // shows that the catalogue prices cip_1000 and reklamsiz.
        PlayOdemeBridge.fiyatlar(game, "cip_1000,cip_5000,reklamsiz", new Printer("prices"));
        // The store answers unpaid here, so this flow ends with onError(iptal) once the main
        // looper runs.
        PlayOdemeBridge.satinAl(game, "cip_1000", "hesap-1", new Printer("buy cip_1000"));
        PlayOdemeBridge.satinAl(game, "yok_boyle", "hesap-1", new Printer("buy yok_boyle"));
        // Runs the purchase flows that launchBillingFlow posted to the main looper, so their
        // callbacks print before the owned list is asked for.
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing was bought while unpaid, so this prints an empty JSON array.
        PlayOdemeBridge.bekleyenler(game, new Printer("owned purchases"));
    }
}
