/*
 * Horizontal slider view that draws a knob bitmap over a scale bitmap at pixel offset ipos,
 * mapping ipos to a value between fmin and fmax either linearly or logarithmically, as chosen by
 * setRange. setVal places the knob from a value, while touch drags move it and report the new
 * value to the listener given to setOnFaderListener, which must be set before touches arrive.
 */
package vellatec.net.signalgen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HFader extends View {

    private Bitmap mScale;    
    private Bitmap mKnob;
    
    private int minx = 0;
    private int maxx = 170;
    private int ipos = minx;
    private float fmin = 0;
    private float fmax = 1f;
    private float frange = fmax-fmin;
    /**
     * Value units per pixel; setRange and setBmpOffset recompute it whenever either the range or
     * the pixel span changes.
     */
    private float fak = (fmax-fmin)/(maxx-minx);
	private float defval = 0f;
    
    private long lastdwn = 0;
    private int isDwn = 0;
    /**
     * Grab point: a drag moves the knob relative to these, not to the raw touch x.
     */
    private int dwnpos = 0;
    private int dwnval = 0;

    onFaderListener hfcb;
    
    private float X1;
    private float X2;
    private float Y1;
    private float Y2;
    
    private int isLog=0;
    
    public HFader(Context context, AttributeSet attrs) {

        super(context, attrs);
        setFocusable(true);

        mScale = BitmapFactory.decodeResource(getResources(), R.drawable.scale);
        mKnob = BitmapFactory.decodeResource(getResources(), R.drawable.knob);

    }
    
    public void setDefVal( float val ) {
    	defval = val;
    }
    
    public void setVal( float val ) {
    	
    	// Inverse of the log formula in onTouchEvent: the logarithm runs 0..4 and is scaled to
    	// 0..frange, then to pixels. For 20..20000 Hz on the default 0..170 span, 1000 Hz lands
    	// near pixel 54 instead of the linear 8.
    	if( isLog==1 )
    		ipos = (int)( Y1*Math.log( 1.+(val-fmin)*X1*Y2 )/fak )+minx;
    	else
    		ipos = (int)( (val-fmin)/fak )+minx;

    	invalidate();
    }
    
    public void setOnFaderListener(onFaderListener sethfcb ) {
    	hfcb = sethfcb;
    }
    
    public void setBmpOffset( int min, int max ) {
    	minx = min;
    	maxx = max;
    	fak = (fmax-fmin)/(maxx-minx);
    }
    
    public void setRange( float min, float max, int mode ) {
    	fmin = min;
    	fmax = max;
    	fak = (fmax-fmin)/(maxx-minx);
    	
    	frange = fmax-fmin;
    	
    	if( mode== 1 ) {
    		// These make X1*Y2 equal (e^4-1)/frange and X2 equal 1/(e^4-1).
    		X1 = 4.f/frange;
    		Y2 = 53.59815f; // Math.exp(4.f) - 1
    		X2 = 1.f/Y2;
    		Y1 = 1.f/X1;
    		Y2/=4.f;
    		isLog = 1;
    	}
    	else {
    		isLog = 0;
    	}
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mScale, 0, 0, null);
        canvas.drawBitmap(mKnob, ipos, 0, null);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
       final int action = event.getAction();
        
       	int ix = (int)event.getX();

       	long now = System.currentTimeMillis();
       	
         if( action == MotionEvent.ACTION_DOWN ||
            ( action == MotionEvent.ACTION_MOVE && isDwn==0 ) ) {
    		
	       	// The grab zone runs from 10 px left to 25 px right of the knob's left edge.
	       	if( (ix>ipos-10) && (ix<ipos+25) ) {
	       		
	       		// A second touch-down within 500 ms resets to the default value
	       		if( action == MotionEvent.ACTION_DOWN && now - lastdwn < 500 ) {
	       			hfcb.onHFader( defval );
	       			setVal( defval );
	       		}
	       		else {
	       			dwnpos = ix;
	       			dwnval = ipos;
	       			isDwn = 1;
	       		}
	       		// Also set when a move starts a grab, so a quick touch-down after that resets the
	       		// value too.
	       		lastdwn = now;
	       	}
       	}
       	
       	if( action == MotionEvent.ACTION_UP ) {
       		isDwn = 0;
       	}
       	
       	if( action == MotionEvent.ACTION_MOVE && isDwn >= 1 ) {

       		int dif = ix - dwnpos;
       		
       		int dwndif = dwnval+dif;
       		// Clamping the pixel keeps the reported value within fmin..fmax.
       		if( dwndif < minx ) dwndif = minx; 
       		if( dwndif > maxx ) dwndif = maxx; 
       		ipos = dwndif;
        	
       		float val;
       		if( isLog==1 )
       			val = (float)( fmin + frange*( Math.exp( (ipos-minx)*fak*X1 ) - 1. ) *X2 );
       		else
       			val = (ipos-minx)*fak+fmin;
       		hfcb.onHFader( val );
       		
            invalidate();
       	}

       	return true;
    }
    
    @Override
    protected void onMeasure(int  widthMeasureSpec, int  heightMeasureSpec)
    {
        setMeasuredDimension(mScale.getWidth(), mScale.getHeight());	
    }
}
