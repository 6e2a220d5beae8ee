/*
 * Callback through which HFader reports a value chosen by touch.
 */
package vellatec.net.signalgen;

public interface onFaderListener {

	boolean onHFader( float val );
}
