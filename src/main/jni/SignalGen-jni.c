/*
 * SignalGen-jni: the generator behind AudioOut. SetParam keeps the linear gain, the phase step in
 * radians per sample and the mode (0 off, 1 white noise, 2 pink noise, 3 sine); DoGen fills a
 * buffer of 16-bit samples with the signal of that mode.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>

static float fVolume = 0.1f;
static float fDeltFreq = 0.1f;
static int iMode = 0;
static double dPhase = 0.;
static uint32_t seed = 22222;
static float b0 = 0.f, b1 = 0.f, b2 = 0.f;

/* Uniform white noise in [-1, 1) */
static float White( void ) {
	seed = seed*1664525u + 1013904223u;
	return (int32_t)seed / 2147483648.f;
}

/* White noise through three one-pole filters, falling about 3 dB per octave */
static float Pink( void ) {
	float w = White();
	b0 = 0.99765f*b0 + w*0.0990460f;
	b1 = 0.96300f*b1 + w*0.2965164f;
	b2 = 0.57000f*b2 + w*1.0526913f;
	return ( b0 + b1 + b2 + w*0.1848f )*0.25f;
}

JNIEXPORT void JNICALL Java_vellatec_net_signalgen_AudioOut_SetParam( JNIEnv *env, jobject obj,
		jfloat vol, jfloat deltfreq, jint mode ) {
	fVolume = vol;
	fDeltFreq = deltfreq;
	iMode = mode;
}

JNIEXPORT void JNICALL Java_vellatec_net_signalgen_AudioOut_DoGen( JNIEnv *env, jobject obj,
		jshortArray buffer, jint len ) {
	jshort *buf = (*env)->GetShortArrayElements( env, buffer, NULL );
	int i;
	for( i=0 ; i<len ; i++ ) {
		float v = 0.f;
		switch( iMode ) {
			case 1: v = White(); break;
			case 2: v = Pink(); break;
			case 3:
				v = (float)sin( dPhase );
				// The phase carries on into the next buffer, so a tone has no clicks
				dPhase += fDeltFreq;
				if( dPhase >= 2.*M_PI ) dPhase -= 2.*M_PI;
				break;
		}
		v *= fVolume*32767.f;
		if( v > 32767.f ) v = 32767.f;
		if( v < -32767.f ) v = -32767.f;
		buf[i] = (jshort)v;
	}
	(*env)->ReleaseShortArrayElements( env, buffer, buf, 0 );
}
