package com.norrerel.bizimokey.haptics;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Haptik uyarılarını Android {@link Vibrator} API'lerine köprüler.
 *
 * Strateji:
 * <ul>
 *   <li>API 31+ cihazda {@code androidEffect} (CLICK, DOUBLE_CLICK,
 *       HEAVY_CLICK, TICK) önce primitive composition olarak denenir.</li>
 *   <li>Olmazsa ve amplitude kontrolü varsa steps listesinden amplitude'lı
 *       waveform kurulur.</li>
 *   <li>Olmazsa API 29+ cihazda predefined effect denenir.</li>
 *   <li>En son steps listesinden on/off duration pattern'ı çalınır.</li>
 *   <li>Vibrator yoksa veya hata olursa sessizce no-op (yalnız log).</li>
 * </ul>
 */
public final class HapticsBridge {

  private static final String TAG = "BizimOkeyHaptics";

  private static final int DOUBLE_CLICK_GAP_MS = 35;

  // Predefined effect yalnızca scale bu değere eşit ya da üstündeyse
  // kullanılır; altındaysa steps'e düşülür.
  private static final double PREDEFINED_MIN_SCALE = 0.15;

  private static Context sContext;

  private HapticsBridge() {}

  public static void init(Context ctx) {
    // Only the application context is kept, so this static field never holds an Activity. A null
    // argument clears it, and every later call then does nothing.
    sContext = ctx == null ? null : ctx.getApplicationContext();
  }

  private static Vibrator vibratorFromManager(Context ctx) {
    VibratorManager vm =
        (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
    if (vm == null) return null;
    return vm.getDefaultVibrator();
  }

  @SuppressWarnings("deprecation")
  private static Vibrator vibrator() {
    try {
      if (sContext == null) return null;
      // API 31+ reads the vibrator through VibratorManager. Older levels use the deprecated
      // VIBRATOR_SERVICE, which is why the warning is suppressed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        return vibratorFromManager(sContext);
      }
      return (Vibrator) sContext.getSystemService(Context.VIBRATOR_SERVICE);
    } catch (Throwable t) {
      Log.w(TAG, "vibrator: " + t);
      return null;
    }
  }

  public static boolean hasVibrator() {
    try {
      final Vibrator v = vibrator();
      return v != null && v.hasVibrator();
    } catch (Throwable t) {
      Log.w(TAG, "hasVibrator: " + t);
      return false;
    }
  }

  public static boolean hasAmplitudeControl() {
    try {
      final Vibrator v = vibrator();
      return v != null && v.hasVibrator() && v.hasAmplitudeControl();
    } catch (Throwable t) {
      Log.w(TAG, "hasAmplitudeControl: " + t);
      return false;
    }
  }

  /**
   * Step zarfını tek seferde uygular. Bilinmeyen step türleri,
   * eksik değerler, hatalı JSON sessizce no-op zinciriyle biter.
   */
  public static void play(String payloadJson) {
    try {
      if (payloadJson == null || payloadJson.length() == 0) return;
      final Vibrator v = vibrator();
      if (v == null || !v.hasVibrator()) return;
      final JSONObject o = new JSONObject(payloadJson);
      // A missing, NaN or negative scale clamps to 0 and plays nothing. Values above 1 clamp to 1.
      final double scale = clamp01(o.optDouble("scale", 0.0));
      if (scale <= 0.0) return;
      // Without androidEffect the name is empty, which matches no mapping, so the primitive and
      // predefined stages both decline.
      final String androidEffect = o.has("androidEffect")
          ? o.optString("androidEffect", "")
          : "";
      final JSONArray steps = o.optJSONArray("steps");
      final boolean hasSteps = steps != null && steps.length() > 0;

      // 1) API 31+ primitive composition.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          && tryPrimitive(v, androidEffect, scale)) {
        return;
      }

      // 2) Amplitude kontrolü varsa steps'i amplitude'lı waveform'a çevir.
      if (hasSteps
          && v.hasAmplitudeControl()
          && playAmplitudeWaveform(v, steps, scale)) {
        return;
      }

      // 3) API 29+ predefined effect — scale yeterince yüksekse.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          && tryPredefined(v, androidEffect, scale)) {
        return;
      }

      // 4) Duration-on/off waveform fallback (amplitude yok ama pulse/pause
      //    ayrımı duration ile yansıyor).
      if (hasSteps) {
        playDurationWaveform(v, steps, scale);
      }
    } catch (Throwable t) {
      Log.w(TAG, "play: " + t);
    }
  }

  public static void cancel() {
    try {
      final Vibrator v = vibrator();
      if (v != null) v.cancel();
    } catch (Throwable t) {
      Log.w(TAG, "cancel: " + t);
    }
  }

  // ────────────────────────────── internals ──────────────────────────

  /**
   * Primitive composition — DOUBLE_CLICK için iki CLICK primitive art
   * arda, HEAVY_CLICK için tek CLICK (desteklenmiyorsa THUD) primitive,
   * scale %15 artırılmış ve 1.0'da sınırlı.
   */
  private static boolean tryPrimitive(
      Vibrator v, String androidEffect, double scale) {
    // This plays two CLICK primitives, the second starting DOUBLE_CLICK_GAP_MS (35 ms) after the
    // first. An unsupported primitive returns false so the caller falls through.
    if ("DOUBLE_CLICK".equals(androidEffect)) {
      if (!v.areAllPrimitivesSupported(
          VibrationEffect.Composition.PRIMITIVE_CLICK)) return false;
      final float s = (float) scale;
      final VibrationEffect effect = VibrationEffect.startComposition()
          .addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, s, 0)
          .addPrimitive(
              VibrationEffect.Composition.PRIMITIVE_CLICK, s,
              DOUBLE_CLICK_GAP_MS)
          .compose();
      v.vibrate(effect);
      return true;
    }
    if ("HEAVY_CLICK".equals(androidEffect)) {
      final int primitive;
      if (v.areAllPrimitivesSupported(
          VibrationEffect.Composition.PRIMITIVE_CLICK)) {
        primitive = VibrationEffect.Composition.PRIMITIVE_CLICK;
      } else if (v.areAllPrimitivesSupported(
          VibrationEffect.Composition.PRIMITIVE_THUD)) {
        primitive = VibrationEffect.Composition.PRIMITIVE_THUD;
      } else {
        return false;
      }
      // Scale'i %15 yukarı çek, 1.0'da sınırla.
      final float s = (float) Math.min(1.0, scale * 1.15);
      final VibrationEffect effect = VibrationEffect.startComposition()
          .addPrimitive(primitive, s, 0)
          .compose();
      v.vibrate(effect);
      return true;
    }
    // CLICK / TICK capability'sini de primitive olarak parse edebiliriz.
    final Integer primitive = mapPrimitive(androidEffect);
    if (primitive == null) return false;
    if (!v.areAllPrimitivesSupported(primitive)) return false;
    final VibrationEffect effect = VibrationEffect.startComposition()
        .addPrimitive(primitive, (float) scale, 0)
        .compose();
    v.vibrate(effect);
    return true;
  }

  private static Integer mapPrimitive(String androidEffect) {
    if (androidEffect == null) return null;
    switch (androidEffect) {
      case "CLICK":
        return VibrationEffect.Composition.PRIMITIVE_CLICK;
      case "TICK":
        return VibrationEffect.Composition.PRIMITIVE_TICK;
      default:
        return null;
    }
  }

  /** API 29+ predefined — yalnızca scale yeterli olduğunda. */
  private static boolean tryPredefined(
      Vibrator v, String androidEffect, double scale) {
    final Integer predefined = mapPredefined(androidEffect);
    if (predefined == null) return false;
    // Predefined effects take no intensity, so scale only gates them. Below 0.15 the caller moves
    // on to the duration waveform.
    if (scale < PREDEFINED_MIN_SCALE) return false;
    final VibrationEffect effect = VibrationEffect.createPredefined(predefined);
    v.vibrate(effect);
    return true;
  }

  private static Integer mapPredefined(String androidEffect) {
    if (androidEffect == null) return null;
    switch (androidEffect) {
      case "CLICK":
        return VibrationEffect.EFFECT_CLICK;
      case "DOUBLE_CLICK":
        return VibrationEffect.EFFECT_DOUBLE_CLICK;
      case "HEAVY_CLICK":
        return VibrationEffect.EFFECT_HEAVY_CLICK;
      case "TICK":
        return VibrationEffect.EFFECT_TICK;
      default:
        return null;
    }
  }

  /**
   * steps dizisini amplitude'lı waveform'a çevir. pulse adımları
   * {@code strength * scale * 255} amplitude'ına düşer; pause adımları
   * sıfır amplitude'da bir durak bırakır. Kullanılabilir step yoksa → false
   * (çağıran fallback'e geçer).
   */
  private static boolean playAmplitudeWaveform(
      Vibrator v, JSONArray steps, double scale) {
    long[] timings = new long[steps.length()];
    int[] amplitudes = new int[steps.length()];
    int count = 0;
    for (int i = 0; i < steps.length(); i++) {
      JSONObject step = steps.optJSONObject(i);
      if (step == null) continue;
      final String type = step.optString("type", "");
      // Missing or zero durations become 1 ms, so every accepted step keeps its slot.
      final long durationMs = Math.max(1, step.optLong("durationMs", 0));
      if ("pulse".equals(type)) {
        final double strength = clamp01(step.optDouble("strength", 0.0));
        // Example: strength 0.5 and scale 0.8 give round(102.0) = 102. The floor of 1 keeps a
        // pulse from becoming amplitude 0, which the waveform treats as off.
        int amp = (int) Math.round(strength * scale * VibrationEffect.MAX_AMPLITUDE);
        if (amp < 1) amp = 1;
        if (amp > VibrationEffect.MAX_AMPLITUDE) amp = VibrationEffect.MAX_AMPLITUDE;
        timings[count] = durationMs;
        amplitudes[count] = amp;
        count++;
      } else if ("pause".equals(type)) {
        timings[count] = durationMs;
        amplitudes[count] = 0;
        count++;
      }
    }
    // When no step has type pulse or pause this returns false, and the caller tries predefined
    // effects next.
    if (count == 0) return false;
    final VibrationEffect effect = VibrationEffect.createWaveform(
        Arrays.copyOf(timings, count),
        Arrays.copyOf(amplitudes, count),
        -1);
    v.vibrate(effect);
    return true;
  }

  /**
   * Amplitude kontrolü yokken duration-on/off pattern'ı üret. Strength
   * düşükse pulse süresi kısalır (en az %40); tam strength ve scale'de
   * süre değişmez.
   */
  private static boolean playDurationWaveform(
      Vibrator v, JSONArray steps, double scale) {
    long[] timings = new long[steps.length() + 1];
    int count = 0;
    for (int i = 0; i < steps.length(); i++) {
      JSONObject step = steps.optJSONObject(i);
      if (step == null) continue;
      final String type = step.optString("type", "");
      final long durationMs = Math.max(0, step.optLong("durationMs", 0));
      // The pattern alternates off and on times, starting with off: a leading pulse follows a
      // 0 ms pause, and a step of the same type as the one before it lengthens that one.
      if ("pulse".equals(type)) {
        if (count == 0) timings[count++] = 0;
        final double strength = clamp01(step.optDouble("strength", 0.0));
        // Example: a 100 ms pulse with strength 0.5 and scale 1.0 lasts 100 * (0.4 + 0.3) = 70 ms.
        // Strength 0 still gives 40 ms.
        final long scaled = Math.max(
            1, Math.round(durationMs * (0.4 + 0.6 * strength * scale)));
        if (count % 2 == 0) timings[count - 1] += scaled;
        else timings[count++] = scaled;
      } else if ("pause".equals(type)) {
        final long pause = Math.max(1, durationMs);
        if (count % 2 == 1) timings[count - 1] += pause;
        else timings[count++] = pause;
      }
    }
    if (count == 0) return false;
    final VibrationEffect effect =
        VibrationEffect.createWaveform(Arrays.copyOf(timings, count), -1);
    v.vibrate(effect);
    return true;
  }

  private static double clamp01(double v) {
    // NaN maps to 0, since it would otherwise slip through both comparisons.
    if (Double.isNaN(v)) return 0.0;
    return v < 0.0 ? 0.0 : (v > 1.0 ? 1.0 : v);
  }
}
