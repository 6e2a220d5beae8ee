package vellatec.net.signalgen;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Runnable that streams 16-bit mono PCM to an AudioTrack. Samples come from the native DoGen, and
 * parameters are pushed with SetParam. The thread blocks until setPlaying(true).
 */
public class AudioOut implements Runnable {

    private int sampleFrequency = 44100; // Audio sampling frequency
    // Used for the when we pass a channel configuration to the AudioTrack constructor.
    private int channelConfiguration;
    // Used for the when we pass an audio format to the AudioTrack constructor.
    private final static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    // In order to ensure proper pause and resume functionality, this class uses
    // an instance of the Object class to keep us from racing the any calls to
    // Object.wait() inside the Runnable.run() with calls to Object.notify()
    // inside setPaused and setPlaying.
    private final Object mutex = new Object();
    private volatile boolean isPlaying;
    private volatile boolean isPaused;
    SignalGen App;
    
    int IsOK=0;
    
    int frameSize = 1024; 
    short sBuffer[] = null;
    int cnt=0;
    float fVolume = 0.1f;
    float fDeltFreq = 0.1f;
    int iMode = 0;

    float ROBERT = 0.01f;
        
    public AudioOut( SignalGen parent ) {
            
      setSampFrequency( sampleFrequency );
      setChannelConfiguration( AudioFormat.CHANNEL_CONFIGURATION_MONO );
      setPaused( false );

      sBuffer = new short[ frameSize ];
        
      App = parent;
    }

     @Override
     public void run() {
        synchronized (mutex) {
            // Block until playback has been requested via setPlaying(true).
            while (!isPlaying) {
                try {
                    // Wait for notification from another thread before
                    // continuing.
                	mutex.wait();
                } catch (InterruptedException e) {
                    throw new IllegalStateException("Wait() interrupted!", e);
                }
            }
        }
        
        // Raise the thread priority so audio output is not starved.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        
        // Set up the AudioTrack object for playing.
        final int bufferSize = frameSize*5*2;
        // The AudioTrack buffer size is in bytes: 1024 samples * 5 frames * 2 bytes per sample =
        // 10240 bytes.
        AudioTrack playInstance = new AudioTrack( AudioManager.STREAM_MUSIC,
                getFrequency(), getChannelConfiguration(), getAudioEncoding(),
                bufferSize, AudioTrack.MODE_STREAM);
        
        // If the track cannot be created or started, IsOK becomes -1 and the thread ends. IsOK = 1
        // marks a playing track.
        if( playInstance.getState()== AudioTrack.STATE_UNINITIALIZED) {
       	 	IsOK = -1;
       	 	return;
        }
        
        try {
        	playInstance.play();
        }
        catch (IllegalStateException isc) {
       	 	IsOK = -1;
       	 	return;
        }
        
        IsOK = 1;
        // The stream is forced to maximum volume, so the output level is set only by the gain
        // passed to SetParam.
        AudioManager mAudioManager = (AudioManager) App.getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setMode (AudioManager.MODE_NORMAL);
        mAudioManager.setStreamVolume( AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        /*
         * Keep generating and writing to the AudioTrack object until we're stopped.
         * AudioTrack.write() blocks until the data has been queued.
         */

        setMode(iMode);
       
        while (isPlaying) {
            synchronized (mutex) {
                // The timed wait lets the loop recheck isPlaying. setPlaying(false) sends no
                // notify, so a paused thread still exits within 250 ms.
                if (isPaused) {
                    try {
                        // Use a timeout value when waiting to ensure
                        // responsiveness.
                        final long timeoutMs = 250;
                        mutex.wait(timeoutMs);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException("Wait() interrupted!", e);
                    }
                    // Start back at the beginning of the while loop to ensure
                    // we haven't fallen through.
                    continue;
                }
            }

            if( sBuffer== null )
            	continue;
    
            // DoGen fills the first frameSize samples. write() blocks until they are queued, which
            // paces this loop to the sample rate.
            DoGen( sBuffer, frameSize );
            
            int bufferRead = playInstance.write( sBuffer, 0, frameSize);
                    
                            // Check the return value of the write call in case
                            // there was an error.
                            if (bufferRead == AudioTrack.ERROR_INVALID_OPERATION) {
                                    throw new IllegalStateException(
                                                    "read() returned AudioRecord.ERROR_INVALID_OPERATION");
                            } else if (bufferRead == AudioTrack.ERROR_BAD_VALUE) {
                                    throw new IllegalStateException(
                                                    "read() returned AudioRecord.ERROR_BAD_VALUE");
                            } else if (bufferRead == AudioTrack.ERROR_INVALID_OPERATION) {
                                    throw new IllegalStateException(
                                                    "read() returned AudioRecord.ERROR_INVALID_OPERATION");
                            }

         }
        playInstance.stop();
    }

    /**
     * Each setter stores its own value and resends all three under mutex, so the native side
     * always gets a full, consistent set.
     */
    public void setMode( int mode ) {
    	
    	synchronized (mutex) {
    		iMode= mode;
    		SetParam( fVolume, fDeltFreq, iMode );
    	}
    }
    
    /**
     * The result depends on sampleFrequency, so setSampFrequency must come first. Example: 1000 Hz
     * at 44100 gives 1000/44100*2π ≈ 0.1425 rad per sample.
     */
    public void setFreq( float freq ) {
    	
    	synchronized (mutex) {
    		// Phase increment per sample in radians
    		fDeltFreq = freq/sampleFrequency*(2f*(float)Math.PI);
    		SetParam( fVolume, fDeltFreq, iMode );
    	}
    }
       
    /**
     * vol is in dB and the gain is 10^(vol/20): -20 dB gives 0.1, 0 dB gives 1.0 and -60 dB gives
     * 0.001.
     */
    public void setVolume( float vol ) {
    	
    	synchronized (mutex) {
    		// dB to linear gain
    		fVolume = (float)Math.pow(10.,vol*0.05);
    		SetParam( fVolume, fDeltFreq, iMode );
    	}
    }

    /**
     * Only true notifies, waking the thread blocked in run()'s initial wait. false is picked up by
     * the loop's flag check.
     */
    public void setPlaying(boolean isPlaying) {
        synchronized (mutex) {
            this.isPlaying = isPlaying;
            // Notify the waiting audio thread that playback has been
            // requested.
            if (this.isPlaying) {
                // Send notification to continue.
            	mutex.notify();
            }
        }
    }

    public boolean isPlaying() {
        synchronized (mutex) {
            return this.isPlaying;
        }
    }

    public void setSampFrequency(int frequency) {
        this.sampleFrequency = frequency;
    }

    public int getFrequency() {
        return this.sampleFrequency;
    }

    public void setChannelConfiguration(int channelConfiguration) {
        this.channelConfiguration = channelConfiguration;
    }

    public int getChannelConfiguration() {
        return this.channelConfiguration;
    }

    public int getAudioEncoding() {
        return AudioOut.audioEncoding;
    }

    public void setPaused(boolean isPaused) {
        synchronized (mutex) {
            this.isPaused = isPaused;
        }
    }

    public boolean isPaused() {
        synchronized (mutex) {
            return this.isPaused;
        }
    }

    /**
     * buffer receives len samples. In SetParam, fVolume is a linear gain, fDeltFreq is radians per
     * sample, and iMode is 0 to 3 as set by SignalGen's buttons.
     */
    public native void DoGen( short[] buffer, int len);   
    public native void SetParam( float fVolume, float fDeltFreq, int iMode );

    static {
    	   // The native library must be loaded before any native method runs. The static block
    	   // does this when the class loads.
    	   System.loadLibrary("SignalGen-jni");
    }
}
