/*
 * Main screen of a tone generator: three toggle buttons pick an output mode (1, 2 or 3, or 0 for
 * off), two HFader sliders and two text fields set volume in dB and frequency in Hz, and each
 * change is forwarded to an AudioOut running on its own thread. The current mode, frequency and
 * volume are kept in iMode, mFreq and mVolume so that a freshly created AudioOut can be primed
 * with them. Releasing a mode button calls SetButtons, which starts audio for a nonzero mode and
 * stops it for mode 0. onStop forces mode 0 and counts stops in preferences, and onCreate uses
 * that count to decide whether to show help.
 */
package vellatec.net.signalgen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SignalGen extends Activity {
	
	private TextView mtvol;
	private TextView mtfreq;
	private HFader mhfFreq;
	private HFader mhfVolume;
	private Button mButton_White;
	private Button mButton_Pink;
	private Button mButton_Sine;
	
    /**
     * Null whenever no audio thread is running; StartAudio and StopAudio treat it as the running
     * flag, and the listeners skip forwarding while it is null.
     */
    private AudioOut PlayAudioInstance = null;
    
    /**
     * These start equal to the fader defaults set in onCreate.
     */
    private float mVolume = -20f;
    private float mFreq = 1000f;
    
    int iMode = 0;
    int nos = 0;
    
    public static final String PREFS_NAME = "SGPrefs";
    
    SharedPreferences mPrefs;
    
    private PowerManager pm;
    private PowerManager.WakeLock wl;

    private Thread tho;

    private static final int DIALOG_HELP = 1;

    View.OnTouchListener mWhiteTListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

            final int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN ) {

            	// Mode changes on touch-down, so tapping the active button again returns to 0;
            	// returning true consumes the event, so the button's pressed look comes only from
            	// SetButtons on touch-up.
            	if( iMode==1 ) iMode=0;
            	else iMode = 1;
            	if (PlayAudioInstance != null)
                    PlayAudioInstance.setMode( iMode );
            }
            if (action == MotionEvent.ACTION_UP ) {

              	SetButtons();
            }
			return true;
		} 
    };
    
    View.OnTouchListener mPinkTListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

            final int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN ) {

            	// Same toggle as the first listener, for mode 2.
            	if( iMode==2 ) iMode=0;
            	else iMode = 2;
            	if (PlayAudioInstance != null)
                    PlayAudioInstance.setMode( iMode );
            }
            if (action == MotionEvent.ACTION_UP ) {

            	SetButtons();
            }
			return true;
		} 
    };
    
    View.OnTouchListener mSineTListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

            final int action = event.getAction();

            if (action == MotionEvent.ACTION_DOWN ) {

            	// Same toggle, for mode 3.
            	if( iMode==3 ) iMode=0;
            	else iMode = 3;
            	if (PlayAudioInstance != null)
                    PlayAudioInstance.setMode( iMode );
            }
            if (action == MotionEvent.ACTION_UP ) {

            	SetButtons();
            }
			return true;
		} 
    };
    
    onFaderListener mVolumeListener = new onFaderListener() {
    	
    	public boolean onHFader( float val ) {
    		mVolume = val;
    		
           	if (PlayAudioInstance != null)
            	PlayAudioInstance.setVolume( val );
           	// The label truncates toward zero, e.g. -19.7 shows as "-19 dB".
           	String s = String.valueOf((int)val) + " dB";
           	mtvol.setText( s );
           	return true;
    	}
    };
    
    onFaderListener mFreqListener = new onFaderListener() {
    	
    	public boolean onHFader( float val ) {
    		String s;
    		int ival=(int)val;
    		// Below 1000 the label is whole Hz, below 10000 it is kHz with two truncated decimals,
    		// otherwise kHz with one, so 12345 shows as "12.3 kHz".
    		if( val<1000 )
    			s = String.valueOf(ival)+" Hz";
    		else if( val<10000 )
    			s = Num2Str(val*0.001f,2)+" kHz";
    		else
    			s = Num2Str(val*0.001f,1)+" kHz";
    		mtfreq.setText( s );
           	if (PlayAudioInstance != null)
            	PlayAudioInstance.setFreq( val );
           	mFreq = val;
           	return true;
    	}
    };
    
    View.OnFocusChangeListener mtvollistener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			// Runs on both focus gain and loss; only the text before the first space is parsed, so
			// "-20 dB" yields -20, and unparsable text changes nothing.
			String r = CutChar( mtvol.getText() ).toString();
			
			try {
				
				float ret = Float.valueOf( r );
				
				// Clamped to the volume fader's -60..0 range before it is pushed to audio, the
				// fader and the label.
				if( ret < -60f ) ret = -60f;
				if( ret > 0f ) ret = 0f;
				
	           	if (PlayAudioInstance != null)
	            	PlayAudioInstance.setVolume( ret );
	           	mVolume = ret;
	           	mhfVolume.setVal( ret );
	           	String s = String.valueOf((int)ret) + " dB";
	           	mtvol.setText( s );
			}
			catch( NumberFormatException e ) {
				return;
			}
			
		}
	};
	
    View.OnFocusChangeListener mtfreqlistener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			String r = CutChar( mtfreq.getText() ).toString();
			
			try {
				
				float ret = Float.valueOf( r );

				// Values shown in kHz, and values below 20, are taken as kHz
				if( mtfreq.getText().toString().endsWith("kHz") ) ret*=1000f;
				// "1.50 kHz" parses as 1.5 and becomes 1500; a bare "5" becomes 5000; anything
				// below 1 becomes 20; anything above 20000 is capped.
				if( ret < 1f ) ret = 20f;
				else if( ret < 20f ) ret*=1000f;
				else if( ret > 20000 ) ret = 20000;

				String s;
		    	if( ret<1000 )
		    		s = String.valueOf((int)ret) + " Hz";
		    	else if( ret<10000 )
		    		s = Num2Str(ret*0.001f,2)+" kHz";
		    	else
		    		s = Num2Str(ret*0.001f,1)+" kHz";
		    	mtfreq.setText( s );

		    	if (PlayAudioInstance != null)
	            	PlayAudioInstance.setFreq( ret );

		    	// Moving the knob keeps fader, text and audio on the same clamped value.
		    	mhfFreq.setVal( ret );
		    	mFreq = ret;
			}
			catch( NumberFormatException e ) {
				return;
			}
			
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Partial wake lock that is held only between onResume and onPause.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ToneWorks");       

        mButton_White = (Button)findViewById(R.id.Button01);
        mButton_Pink = (Button)findViewById(R.id.Button02);
        mButton_Sine = (Button)findViewById(R.id.Button03);

        mhfVolume = (HFader)findViewById(R.id.Fader01);
        mhfFreq = (HFader)findViewById(R.id.Fader02);
        
        mtvol = (TextView)findViewById(R.id.EditText01);
        mtfreq = (TextView)findViewById(R.id.EditText02);

        mtvol.setOnFocusChangeListener(mtvollistener);
        mtfreq.setOnFocusChangeListener(mtfreqlistener);

        mButton_White.setOnTouchListener(mWhiteTListener);
        mButton_Pink.setOnTouchListener(mPinkTListener);
        mButton_Sine.setOnTouchListener(mSineTListener);
        
        mhfVolume.setOnFaderListener(mVolumeListener);
        // setRange must come before setVal, since setVal uses the range and mapping mode to place
        // the knob; volume is linear, while frequency uses the log mapping.
        mhfVolume.setRange(-60f, 0f, 0);
        mhfVolume.setDefVal(-20f);
        mhfVolume.setVal( -20f );
        
        mhfFreq.setOnFaderListener(mFreqListener);
        mhfFreq.setRange(20f, 20000f, 1);
        mhfFreq.setDefVal(1000f);
        mhfFreq.setVal( 1000f );
        
    	mPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	// numstart is incremented in each onStop, so help opens on creation until three stops have
    	// been recorded.
    	nos = mPrefs.getInt("numstart", 0);
    	if( nos < 3 )
    		showDialog( DIALOG_HELP );
    }
        
    /**
     * setPlaying(true) is called before the thread starts so that run() passes its wait loop.
     * Mode, frequency and volume are then copied in, because a new AudioOut starts with its own
     * defaults.
     */
    void StartAudio() {
    	
  	  	if (PlayAudioInstance == null) {
  	  		
  	  		PlayAudioInstance = new AudioOut(this);
  	  		PlayAudioInstance.setPlaying(true);
  	  		PlayAudioInstance.setMode( iMode );
  	  		PlayAudioInstance.setFreq( mFreq );
  	  		PlayAudioInstance.setVolume( mVolume );
  	  		tho = new Thread( PlayAudioInstance );
  	  		tho.start();
        } 
    }
    
    /**
     * Clearing the playing flag lets run() leave its loop and stop the track; join waits for that
     * before the reference is dropped, so a later StartAudio does not overlap two audio threads.
     */
    void StopAudio() {
    	
        if (PlayAudioInstance != null) {
            PlayAudioInstance.setPlaying(false);
            try {
                tho.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            PlayAudioInstance = null;
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Releases the lock taken by the matching onResume.
        wl.release();
    }
    
    @Override
    protected void onResume() {

        super.onResume();
        wl.acquire();
    }
    
    @Override
    protected void onStop() {
    	
      super.onStop();
      // Mode is cleared before stopping, so the next button press starts from the off state.
      iMode = 0;
      StopAudio();
      
      SharedPreferences.Editor editor = mPrefs.edit();
      editor.putInt("numstart", ++nos );
      editor.commit();
    }
    
    /**
     * Clears all three highlights, then presses the one matching iMode. Mode 0 stops audio; any
     * other mode starts it if it is not already running, and a running instance only had its mode
     * changed by the touch listener.
     */
    void SetButtons() {
    	
        mButton_White.setPressed(false);
        mButton_Pink.setPressed(false);
        mButton_Sine.setPressed(false);
		switch (iMode) 
        {
			case 1: mButton_White.setPressed(true);
						 
					break;
			case 2: mButton_Pink.setPressed(true);

						break;
			case 3: mButton_Sine.setPressed(true);

						break;
        }
		if( iMode==0 )
			StopAudio();
		else
			StartAudio();
    }
    
    /**
     * Truncates rather than rounds, peeling one digit per pass off the fractional part; e.g.
     * Num2Str(-2.25f,1) gives "-2.2".
     */
    String Num2Str( float val, int deci ) {
    	String s="";
    	if( val<0 ) {
    		val = -val;
    		s = "-";
    	}
    	s+=String.valueOf((int)val)+".";
    	for( int i=0 ; i<deci ; i++ ) {
    		val-=(int)val;
    		val*=10.0;
    		s+=String.valueOf((int)val);
    	}
    	return s;
    }
    
    /**
     * Returns the text before the first space, or all of it if there is no space.
     */
    CharSequence CutChar( CharSequence cs ) {
    	int i=0;
    	for( ; i<cs.length() ; i++ )
    		if( cs.charAt(i)==' ' )
    			break;
    	return cs.subSequence(0, i);
    }
    
    private static final int MENU_HELP = Menu.FIRST;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      
        menu.add(0, MENU_HELP, 0, "Help").setIcon(R.drawable.help_icon);
      return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean result = true;

      switch (item.getItemId()) {
	      case MENU_HELP:
	          showDialog( DIALOG_HELP );
	        break;
	      // Unknown items return false so the framework can handle them.
	      default:
	    	result = false;
        }
      
      return result;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	// Built once per id by the activity's managed dialogs and reused by later showDialog
    	// calls.
    	Dialog dialog=null;
    	
        switch(id) {
        
	        case DIALOG_HELP:
	        	
	        	dialog = new AlertDialog.Builder(this)
	            .setTitle( R.string.info )
	            .setMessage( R.string.helpstr )
	            .setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	            })
	            .setNeutralButton( R.string.apps, new DialogInterface.OnClickListener() {
	            	
		                // If no activity can handle the store intent, the dialog just closes;
		                // otherwise this activity finishes after launching it.
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	
		                    Intent myIntent=new Intent( Intent.ACTION_VIEW, Uri.parse( "market://search?q=toneworks.example" ) );
		                    
		                    try {
		                    	startActivity(myIntent);
		                    }
		                    catch( ActivityNotFoundException anfe ) {
		                    	
		                    	return;
		                    }

		              		finish();
		                }
	            })
	            .setNegativeButton( R.string.voiceproc, new DialogInterface.OnClickListener() {
	            	
	                // Same launch-then-finish behaviour as the neutral button, with a different
	                // store search.
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	
	                    Intent myIntent=new Intent( Intent.ACTION_VIEW, Uri.parse( "market://search?q=pname:vellatec.net.voiceproc" ) );
	                    
	                    try {
	                    	startActivity(myIntent);
	                    }
	                    catch( ActivityNotFoundException anfe ) {
	                    	
	                    	return;
	                    }

	              		finish();
	                }
	            })
	            .create();
	        	
	        	break;
	        	
	        default:
	        	dialog=null;
	        	break;
        }
        
        return dialog;        
    }
}
