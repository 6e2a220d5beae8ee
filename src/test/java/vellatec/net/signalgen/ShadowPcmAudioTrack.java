/*
 * Captures the audio that AudioOut writes under Robolectric: every short-array write is counted,
 * and while a test waits in next its samples are also copied into a shared buffer. Writer and
 * waiter lock the same class monitor, so the notifyAll after each write wakes the waiting test to
 * check whether the buffer is full.
 */
package vellatec.net.signalgen;

import android.media.AudioTrack;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack, which also takes the 16-bit samples that AudioOut writes, so the
 * tests can read what the generator made.
 */
@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {

    /**
     * Null when no test waits, so writes are then only counted.
     */
    private static short[] samples;
    private static int count;
    static volatile long writes;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        synchronized (ShadowPcmAudioTrack.class) {
            writes++;
            for (int i = 0; samples != null && i < size && count < samples.length; i++)
                samples[count++] = data[offset + i];
            ShadowPcmAudioTrack.class.notifyAll();
        }
        return size;
    }

    /** The next n samples written, after a first buffer that may still hold the old settings. */
    static synchronized short[] next(int n) throws InterruptedException {
        // The first 1024 slots take samples that are thrown away; if five seconds pass first, the
        // result is shorter than n.
        samples = new short[1024 + n];
        count = 0;
        long end = System.currentTimeMillis() + 5000;
        while (count < samples.length && System.currentTimeMillis() < end)
            ShadowPcmAudioTrack.class.wait(100);
        short[] got = Arrays.copyOfRange(samples, 1024, count);
        samples = null;
        return got;
    }
}
