/*
 * Tests how HapticsBridge turns a JSON payload of scale, optional androidEffect and pulse/pause
 * steps into a vibration. The path depends on what the Robolectric vibrator reports. Supported
 * primitives give a composition. Amplitude control gives an amplitude waveform, even when a
 * predefined effect is named. With neither, a large enough scale gives the predefined effect, and
 * otherwise the steps become an off/on duration pattern. Malformed, null or zero-scale payloads
 * play nothing.
 */
package com.norrerel.bizimokey.haptics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.VibrationEffect.Composition;
import android.os.Vibrator;
import android.os.vibrator.PrebakedSegment;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowVibrator.PrimitiveEffect;

@RunWith(RobolectricTestRunner.class)
public class HapticsBridgeTest {

  /**
   * Shared steps: a 100 ms pulse at half strength, a 50 ms pause, then a 100 ms pulse at full
   * strength.
   */
  private static final String STEPS = "\"steps\":[{\"type\":\"pulse\",\"durationMs\":100,\"strength\":0.5},"
      + "{\"type\":\"pause\",\"durationMs\":50},{\"type\":\"pulse\",\"durationMs\":100,\"strength\":1}]";

  private ShadowVibrator vibrator;

  /** The vibrator's last effect, as segments: a predefined effect is one prebaked segment. */
  private static final class LastEffect extends ShadowVibrator {
    static int predefinedId() {
      return ((PrebakedSegment) vibrationEffectSegments.get(0)).getEffectId();
    }
  }

  @Before
  public void setUp() {
    Context context = RuntimeEnvironment.getApplication();
    // init runs first, so the bridge and this shadow work on the application's one vibrator
    // service.
    HapticsBridge.init(context);
    vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
  }

  @Test
  public void plainVibratorGetsDurationWaveformStartingWithThePulse() {
    assertTrue(HapticsBridge.hasVibrator());
    assertFalse(HapticsBridge.hasAmplitudeControl());
    HapticsBridge.play("{\"scale\":1," + STEPS + "}");
    // 100 ms at strength 0.5 lasts 70 ms; the leading 0 is the pattern's off time.
    assertArrayEquals(new long[] {0, 70, 50, 100}, vibrator.getPattern());

    // Pulses in a row make one on time, and pauses in a row one off time.
    HapticsBridge.play("{\"scale\":1,\"steps\":[{\"type\":\"pulse\",\"durationMs\":100,\"strength\":0.5},"
        + "{\"type\":\"pulse\",\"durationMs\":100,\"strength\":1},{\"type\":\"pause\",\"durationMs\":50},"
        + "{\"type\":\"pause\",\"durationMs\":30},{\"type\":\"pulse\",\"durationMs\":100,\"strength\":1}]}");
    // The two pulses last 70 + 100 = 170 ms on, the two pauses 50 + 30 = 80 ms off, and the last
    // pulse 100 ms.
    assertArrayEquals(new long[] {0, 170, 80, 100}, vibrator.getPattern());
  }

  @Test
  public void amplitudeControlGetsAmplitudeWaveformBeforePredefined() {
    vibrator.setHasAmplitudeControl(true);
    assertTrue(HapticsBridge.hasAmplitudeControl());
    HapticsBridge.play("{\"scale\":1,\"androidEffect\":\"DOUBLE_CLICK\"," + STEPS + "}");
    // getPattern holds only the timings of the amplitude waveform. They begin with the pulse, with
    // no leading off time, and the named DOUBLE_CLICK is not used.
    assertArrayEquals(new long[] {100, 50, 100}, vibrator.getPattern());
  }

  @Test
  public void supportedPrimitivesGetComposition() {
    vibrator.setSupportedPrimitives(Arrays.asList(Composition.PRIMITIVE_CLICK));
    HapticsBridge.play("{\"scale\":0.5,\"androidEffect\":\"DOUBLE_CLICK\"," + STEPS + "}");
    // DOUBLE_CLICK becomes two clicks, each at the payload scale of 0.5, with the second delayed
    // by 35 ms. The steps are ignored.
    assertEquals(Arrays.asList(new PrimitiveEffect(Composition.PRIMITIVE_CLICK, 0.5f, 0),
        new PrimitiveEffect(Composition.PRIMITIVE_CLICK, 0.5f, 35)), vibrator.getPrimitiveSegmentsInPrimitiveEffects());
  }

  @Test
  public void heavyClickFallsBackToThudRaisedFifteenPercent() {
    vibrator.setSupportedPrimitives(Arrays.asList(Composition.PRIMITIVE_THUD));
    // With only THUD supported, HEAVY_CLICK plays as a thud at 0.8 × 1.15 = 0.92.
    HapticsBridge.play("{\"scale\":0.8,\"androidEffect\":\"HEAVY_CLICK\"}");
    assertEquals(Arrays.asList(new PrimitiveEffect(Composition.PRIMITIVE_THUD, 0.92f, 0)),
        vibrator.getPrimitiveSegmentsInPrimitiveEffects());
  }

  @Test
  public void predefinedEffectOnlyFromMinimumScale() {
    // With no primitives and no amplitude control, scale 0.5 is enough for the predefined effect.
    HapticsBridge.play("{\"scale\":0.5,\"androidEffect\":\"DOUBLE_CLICK\"," + STEPS + "}");
    assertEquals(VibrationEffect.EFFECT_DOUBLE_CLICK, LastEffect.predefinedId());

    HapticsBridge.play("{\"scale\":0.1,\"androidEffect\":\"DOUBLE_CLICK\"," + STEPS + "}");
    // Scale 0.1 is below the threshold for the predefined effect, so the scaled steps play as a
    // duration pattern instead.
    assertArrayEquals(new long[] {0, 43, 50, 46}, vibrator.getPattern());
  }

  @Test
  public void badPayloadOrZeroScalePlaysNothing() {
    // Four bad payloads: a zero scale, truncated JSON, an unknown step type and null. A null
    // pattern afterwards shows that no waveform was ever started.
    HapticsBridge.play("{\"scale\":0," + STEPS + "}");
    HapticsBridge.play("{\"scale\":1,\"steps\":[");
    HapticsBridge.play("{\"scale\":1,\"steps\":[{\"type\":\"buzz\",\"durationMs\":100}]}");
    HapticsBridge.play(null);
    assertFalse(vibrator.isVibrating());
    assertNull(vibrator.getPattern());
  }

  @Test
  public void cancelStopsTheVibrator() {
    HapticsBridge.play("{\"scale\":1," + STEPS + "}");
    assertTrue(vibrator.isVibrating());
    HapticsBridge.cancel();
    assertTrue(vibrator.isCancelled());
    assertFalse(vibrator.isVibrating());
  }
}
