/*
 * Runs the SignalGen activity under Robolectric and works it as a user would, with touches
 * dispatched to its buttons and faders, text set in its fields and menu clicks. It then checks the
 * text shown and the samples that ShadowPcmAudioTrack captures. JUnit builds a new instance for
 * each test, so every test starts from a freshly set-up activity at -20 dB and 1.00 kHz, and
 * stopAudio runs after each one. Audio checks take one second of 44100 samples and read frequency
 * from zero crossings, level from the peak and noise colour from how neighbouring samples
 * correlate.
 */
package vellatec.net.signalgen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class SignalGenTest {

    private ActivityController<SignalGen> controller = Robolectric.buildActivity(SignalGen.class).setup();
    private SignalGen app = controller.get();

    @After
    public void stopAudio() {
        // Runs after every test, even one that leaves a generator running or has already stopped
        // it.
        app.StopAudio();
    }

    private void touch(int id, int action, float x) {
        // Down time is 0 and the event time is now; y is fixed at 5 px, so only x varies between
        // calls.
        app.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 5, 0));
    }

    private void tap(int id, float x) {
        touch(id, MotionEvent.ACTION_DOWN, x);
        touch(id, MotionEvent.ACTION_UP, x);
    }

    private void tap(int id) {
        tap(id, 5);
    }

    /** Drags a fader's knob from x to x2 and lets go. */
    private void drag(int id, float x, float x2) {
        touch(id, MotionEvent.ACTION_DOWN, x);
        touch(id, MotionEvent.ACTION_MOVE, x2);
        touch(id, MotionEvent.ACTION_UP, x2);
    }

    /** Types into a field, then leaves it for the other field. */
    private void type(int id, String text, int next) {
        // The text is set while the field has focus, and moving focus on is what the tests count
        // on to have it taken.
        app.findViewById(id).requestFocus();
        ((TextView) app.findViewById(id)).setText(text);
        app.findViewById(next).requestFocus();
    }

    /** The text that a view shows. */
    private String shown(int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    private static int peak(short[] s) {
        int p = 0;
        // Each short is widened to int before Math.abs, so -32768 gives 32768 rather than
        // overflowing.
        for (short v : s) p = Math.max(p, Math.abs(v));
        return p;
    }

    /** Sign changes from below zero to zero or above: one a period of a sine. */
    private static int upCrossings(short[] s) {
        int n = 0;
        // Counting over 44100 samples compares directly with a frequency in hertz, since
        // assertSine treats them as one second.
        for (int i = 1; i < s.length; i++)
            if (s[i - 1] < 0 && s[i] >= 0) n++;
        return n;
    }

    /** Correlation of each sample with the next one. */
    private static double lagOne(short[] s) {
        // Subtracting the mean first makes this the lag-one autocorrelation: about 0 for white
        // noise, near 1 for slowly changing signals; an all-equal buffer gives 0/0, NaN, which
        // fails any range check.
        double mean = 0, var = 0, cov = 0;
        for (short v : s) mean += v;
        mean /= s.length;
        for (int i = 0; i < s.length; i++) {
            var += (s[i] - mean) * (s[i] - mean);
            if (i > 0) cov += (s[i] - mean) * (s[i - 1] - mean);
        }
        return cov / var;
    }

    /** Asserts that the generator plays a sine of freq Hz at the gain of dB. */
    private static void assertSine(double freq, double dB) throws InterruptedException {
        short[] s = ShadowPcmAudioTrack.next(44100);
        // Allows 1% plus one crossing: for 1000 Hz, 989 to 1011 up-crossings.
        assertEquals(freq, upCrossings(s), freq * 0.01 + 1);
        // Full scale 32767 is scaled by the dB value: -20 dB gives 3276.7, so the peak must lie
        // between 3275 and 3278.
        assertEquals(32767 * Math.pow(10, dB / 20), peak(s), 2);
    }

    /** Asserts that no more samples are written: the audio thread has ended. */
    private static void assertAudioStopped() throws InterruptedException {
        long writes = ShadowPcmAudioTrack.writes;
        // If no write comes in 100 ms, nothing is still producing samples.
        Thread.sleep(100);
        assertEquals(writes, ShadowPcmAudioTrack.writes);
    }

    @Test
    public void startShowsTheScreenAndHelpOnTheFirstThreeStarts() {
        // Builds a new activity for each start after the first; the shown-dialog list grows over
        // the whole test, so min(start, 3) means help appeared on each of the first three starts
        // and not on the fourth.
        for (int start = 1; start <= 4; start++) {
            if (start > 1) {
                controller = Robolectric.buildActivity(SignalGen.class).setup();
                app = controller.get();
            }
            assertEquals("-20 dB", shown(R.id.EditText01));
            assertEquals("1.00 kHz", shown(R.id.EditText02));
            assertTrue(app.findViewById(R.id.Fader01) instanceof HFader);
            assertTrue(app.findViewById(R.id.Fader02) instanceof HFader);
            assertEquals("White", shown(R.id.Button01));
            assertEquals("Pink", shown(R.id.Button02));
            assertEquals("Sine", shown(R.id.Button03));
            assertEquals("start " + start, Math.min(start, 3), ShadowDialog.getShownDialogs().size());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void helpMenuOpensTheDialogAndItsButtonsWork() {
        shadowOf(app).clickMenuItem(1);
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper, such as the dismissal, before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(help.isShowing());

        // No store app: the app stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, starting an intent that nothing resolves throws, which is how
        // a phone without a store app behaves here.
        shadowOf(app).clickMenuItem(1);
        // help still holds the first dialog, so this needs the menu to show that same dialog
        // again.
        help.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.isFinishing());

        // A store opens: the app closes
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        shadowOf(app).clickMenuItem(1);
        help.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button must have started a VIEW intent with a market URI and then finished
        // the activity.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        assertTrue(app.isFinishing());
    }

    @Test
    public void whiteNoisePlaysUntilTheLitButtonIsTappedAgain() throws InterruptedException {
        tap(R.id.Button01);
        assertTrue(app.findViewById(R.id.Button01).isPressed());
        short[] s = ShadowPcmAudioTrack.next(44100);
        double mean = 0;
        for (short v : s) mean += v;
        // Over one second the white noise must average within 50 of zero, show no link between
        // neighbours, and peak just under the -20 dB ceiling of 3276.7.
        assertEquals(0, mean / s.length, 50);
        assertEquals(0, lagOne(s), 0.05);
        assertTrue(peak(s) > 3000 && peak(s) <= 3277);

        tap(R.id.Button01);
        assertFalse(app.findViewById(R.id.Button01).isPressed());
        assertAudioStopped();
    }

    @Test
    public void pinkNoiseFollowsFromSampleToSample() throws InterruptedException {
        tap(R.id.Button02);
        assertTrue(app.findViewById(R.id.Button02).isPressed());
        // Neighbouring pink-noise samples must correlate above 0.5, where white noise stays near
        // 0.
        assertTrue(lagOne(ShadowPcmAudioTrack.next(44100)) > 0.5);
    }

    @Test
    public void sinePlaysAtTheFrequencyAndVolumeOnTheScreen() throws InterruptedException {
        tap(R.id.Button03);
        assertSine(1000, -20);
    }

    @Test
    public void anotherButtonSwitchesTheRunningGenerator() throws InterruptedException {
        tap(R.id.Button01);
        tap(R.id.Button03);
        assertFalse(app.findViewById(R.id.Button01).isPressed());
        assertTrue(app.findViewById(R.id.Button03).isPressed());
        assertSine(1000, -20);
    }

    @Test
    public void wakeLockIsHeldWhileResumedAndStopEndsTheAudio() throws InterruptedException {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        tap(R.id.Button03);
        // Waits for the first sample, so pause and stop meet a running generator.
        ShadowPcmAudioTrack.next(1);
        controller.pause();
        assertFalse(lock.isHeld());
        controller.stop();
        assertAudioStopped();
    }

    @Test
    public void volumeFaderSetsTheGainAndADoubleTapResetsIt() throws InterruptedException {
        tap(R.id.Button03);
        // The knob's left edge stands at 113 px for -20 dB; 28 px less is -30 dB
        drag(R.id.Fader01, 118, 90);
        assertEquals("-30 dB", shown(R.id.EditText01));
        assertSine(1000, -30);
        // Two taps in quick succession count as a double tap and restore the -20 dB default.
        tap(R.id.Fader01, 90);
        tap(R.id.Fader01, 90);
        assertEquals("-20 dB", shown(R.id.EditText01));
    }

    @Test
    public void frequencyFaderIsLogarithmicAndADoubleTapResetsIt() throws InterruptedException {
        tap(R.id.Button03);
        // The knob's left edge stands at 54 px for 1000 Hz; the scale runs from 0 to 170 px
        touch(R.id.Fader02, MotionEvent.ACTION_DOWN, 60);
        // Moves count from the press 6 px inside the knob: 24 px left gives 402 Hz, then 96 px
        // right 12.3 kHz and 31 px right 2.40 kHz.
        touch(R.id.Fader02, MotionEvent.ACTION_MOVE, 36);
        // Under 1 kHz the field shows whole hertz, from 1 kHz three significant digits in kHz.
        assertEquals("402 Hz", shown(R.id.EditText02));
        touch(R.id.Fader02, MotionEvent.ACTION_MOVE, 156);
        assertEquals("12.3 kHz", shown(R.id.EditText02));
        touch(R.id.Fader02, MotionEvent.ACTION_MOVE, 91);
        touch(R.id.Fader02, MotionEvent.ACTION_UP, 91);
        assertEquals("2.40 kHz", shown(R.id.EditText02));
        // The sound follows the exact fader value, 2401.7 Hz, not the rounded 2.40 kHz on screen.
        assertSine(2401.7, -20);
        tap(R.id.Fader02, 90);
        tap(R.id.Fader02, 90);
        assertEquals("1.00 kHz", shown(R.id.EditText02));
        assertSine(1000, -20);
    }

    @Test
    public void volumeFieldIsClampedAndMovesTheFader() throws InterruptedException {
        tap(R.id.Button03);
        // -80 is below the range and is held at the -60 dB minimum.
        type(R.id.EditText01, "-80", R.id.EditText02);
        assertEquals("-60 dB", shown(R.id.EditText01));
        assertSine(1000, -60);
        // Text that isn't a number stays in the field and moves nothing.
        type(R.id.EditText01, "abc", R.id.EditText02);
        assertEquals("abc", shown(R.id.EditText01));
        // The knob stands at 0 px: 85 px more is -30 dB
        drag(R.id.Fader01, 5, 90);
        // The drag from 5 px reaching -30 dB shows the knob stayed at -60 dB after the bad entry.
        assertEquals("-30 dB", shown(R.id.EditText01));
    }

    @Test
    public void frequencyFieldTakesKilohertzBelowTwentyAndKeepsTheRange() throws InterruptedException {
        tap(R.id.Button03);
        // A bare 5 is read as kilohertz.
        type(R.id.EditText02, "5", R.id.EditText01);
        assertEquals("5.00 kHz", shown(R.id.EditText02));
        assertSine(5000, -20);
        // The knob stands at 113 px for 5 kHz: 28 px less is 2.40 kHz
        drag(R.id.Fader02, 118, 90);
        assertEquals("2.40 kHz", shown(R.id.EditText02));
        // 0.5 ends at the 20 Hz minimum, and 30000 below ends at the 20.0 kHz maximum.
        type(R.id.EditText02, "0.5", R.id.EditText01);
        assertEquals("20 Hz", shown(R.id.EditText02));
        type(R.id.EditText02, "30000", R.id.EditText01);
        assertEquals("20.0 kHz", shown(R.id.EditText02));
        // Leaving the field with the maximum that it shows keeps it
        type(R.id.EditText02, "20.0 kHz", R.id.EditText01);
        // 20.0 is not below twenty, so this result can't come from the kilohertz reading of small
        // numbers alone.
        assertEquals("20.0 kHz", shown(R.id.EditText02));
    }
}
