/*
 * Binds Java calls to the native fmrds library: the static block loads it when the class
 * initializes, and the methods below are implemented there. FMinterface wraps these calls.
 */
package ca.gc.crc.libfmrds;

import android.util.Log;

public class FMmoduleLib {

	static {
		// Load failures are only logged, so class initialization still succeeds; any native call
		// afterwards would throw UnsatisfiedLinkError.
		try {
		    System.loadLibrary("fmrds") ;
		    Log.d("classFMmoduleLib","loadLibrary - Library loaded"); 
		} catch (Exception e) {
			Log.e("classFMmoduleLib","loadLibrary - Exception found: " + e.getMessage());
		} catch (UnsatisfiedLinkError lnk_e) {
			Log.e("classFMmoduleLib","loadLibrary - Link error: " + lnk_e.getMessage());
		}
	}
	
	private static final String TAG = "classFMmoduleLib";

 
    public native boolean openRadio();
    public native boolean closeRadio();
    public native boolean setBand(int band);
    public native boolean setSpacing(int spacing);
    public native boolean setEmphasis(int emphasis);
    public native boolean setChannel(int frequency);
    public native int seekChannel(int direction);
    public native boolean setVolume(int vol);
    public native int getPI();
    public native String getPS();
    public native String getRT();
        
    
    public native void processRDS();
    /**
     * byteCount says how many bytes of rawRDSgroup to decode; FMinterface passes 8.
     */
    public native void decodeRDS(byte[] rawRDSgroup, int byteCount);
    public native int getToggleBit();
    public native int getTag1Code();
    public native int getTag2Code();
    public native String getTag1();
    public native String getTag2();
}
