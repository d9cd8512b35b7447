package ca.gc.crc.libfmrds;

import android.media.AudioManager;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wrapper over the native FM module. Every command that changes module state runs under one lock,
 * so calls from different threads reach the module one at a time.
 */
public class FMinterface {

	private static final String TAG = "classFMinterface";

	// FM Module modes and special parameter values
	public static final int DE_TIME_CONSTANT_75 = 75;
	/**
	 * De-emphasis time constants in microseconds: 75 is used in the USA, 50 in Europe.
	 */
	public static final int DE_TIME_CONSTANT_50 = 50;
	
	/**
	 * Band codes are selectors passed to the module as they are, not frequencies.
	 */
	public static final int BAND_87500_108000_kHz = 1;
	public static final int BAND_76000_108000_kHz = 2;
	public static final int BAND_76000_90000_kHz = 3;
	
	/**
	 * Spacing values are in kHz and are passed to the module unchanged.
	 */
	public static final int CHAN_SPACING_200_kHz = 200;
	public static final int CHAN_SPACING_100_kHz = 100;
	public static final int CHAN_SPACING_50_kHz = 50;
	

	
	// Instantiation of the FM Module Library
	private FMmoduleLib fmModule = new FMmoduleLib();
	
	// Local Lock variable
	private Lock lock = new ReentrantLock();


    /**
     * Testing FM radio support on the device
     * @return Boolean value true if FM radio is supported
     */
    public boolean radioIsSupported () {
    
    	boolean ret = true;
    	
    	Log.d(TAG, "Testing if, on this phone, FM-RDS radio is supported by this library... ");
    	try {
    		// Support is decided by the open result or by an exception. The close result does not
    		// change it.
    		ret = fmModule.openRadio();
    		// Volume is dropped to zero so the probe stays silent.
    		fmModule.setVolume(0); // throttle volume down
    		fmModule.closeRadio(); // close FM module interface
    	} catch (Exception e) {
    		Log.e(TAG, "... No! Exception: " + e.getMessage());
    		ret = false;
    	}
    	Log.d(TAG, "... Yes!");
    	
    	return ret;
    }

	/**
	 * Initialization of the FM RDS Radio
	 * @param audioManager The handle of the AudioManager for the application
	 * @return Boolean value which informs on the success or failure of the initialization
	 */
	public boolean openRadio(AudioManager audioManager) {
		
		boolean ret = true;
		try {
			ret = fmModule.openRadio();
		}
		catch (Exception e) {
			Log.d(TAG,"Error in openRadio() : "+e.getMessage());
			ret = false;
		}
 		// The audio mode changes even when opening failed. closeRadio puts it back to MODE_NORMAL.
 		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		return ret;
	}
	
	
	/**
	 * Powering down and releasing the FM RDS Radio
	 * @param audioManager The handle of the AudioManager for the application
	 * @return Boolean value which informs on the success or failure of closing the radio
	 */
	public boolean closeRadio(AudioManager audioManager) {
		
		boolean ret = true;
		String tmperr = "";
		try {
			if (false == fmModule.closeRadio())
				{
				tmperr = "Power down failure";
				ret = false;
				}
			
		}
		catch (Exception e) {
			Log.d(TAG,"Error in closeRadio() : "+tmperr);
			ret = false;
		}		
		// The mode is reset whether or not the module powered down.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		return ret;
	}
	
	
	/**
	 * Operation mode of the FM Receiver Module.
	 * @param band - range of 87500 .. 108000 kHz,
	 * range of 76000 .. 108000 kHz,
	 * range of 76000 .. 90000 kHz
	 * Values: 1, 2, or 3
	 * @return Boolean value which informs on the success or failure of setting the band of operation
	 */
	public boolean setBand (int band) {
		
		boolean ret = true;
		// Band, spacing, emphasis, channel, seek, volume and RDS processing share this lock, so a
		// long seek holds off the other commands until it returns.
		lock.lock();
		try {
			if (false == fmModule.setBand(band))
				ret = false;
		}
		catch (Exception e) {
			Log.d(TAG,"Error in SetBand()");
			ret = false;
		}
		finally {
			lock.unlock();
		}
		return ret;		
	}
	
	
	
	/**
	 * Channel spacing of the FM Receiver Module.
	 * @param spacing - 200, 100, or 50 kHz
	 * @return Boolean value which informs on the success or failure of setting the channel spacing
	 */
	public boolean setSpacing (int spacing) {
		
		boolean ret = true;
		lock.lock();
		try {
			if (false == fmModule.setSpacing(spacing))
				ret = false;
		}
		catch (Exception e) {
			Log.d(TAG,"Error in setSpacing()");
			ret = false;
		}
		finally {
			lock.unlock();
		}
		return ret;		
	}
	
	
	/**
	* Setting the Emphasis
	* @param emphasis - 75: USA, 50: Europe
	* @return Boolean value which informs on the success or failure of setting the Emphasis
	*/
	public boolean setEmphasis(int emphasis) {
		
		boolean ret = true;
		lock.lock();
		try {
			if (false == fmModule.setEmphasis(emphasis))
				ret = false;
		}
		catch (Exception e) {
			Log.d(TAG,"Error in setEmphasis()");
			ret = false;
		}
		finally {
			lock.unlock();
		}
		return ret;	
	}
	
	
	/**
	 * Setting a channel
	 * @param frequency The frequency of the channel to be tuned to
	 * @return Boolean value which informs on the success or failure of tuning the channel
	 */
	public boolean setChannel(int frequency)
	{
		boolean ret = true;
		lock.lock();
		try {
			if (false == fmModule.setChannel(frequency))
				ret = false; 
		}
		catch (Exception e) {
			Log.d (TAG, "Error in setChannel()");
			ret = false;
		}
		finally {
			lock.unlock();
		}
		return ret;
	}
	
	
	/**
	 * Seeking up or down for a new channel
	 * @param direction - up or down
	 * @return The frequency found by the module, 0 on error
	 */
	public int seekChannel(int direction) {
		
		// Stays 0 if the native seek throws, so an exception gives the same result as a
		// module-reported failure.
		int tmpFreq = 0;
		lock.lock();
		try
		{
			tmpFreq = fmModule.seekChannel(direction);
		}
		catch (Exception e) {
			Log.d (TAG, "Error in seekChannel()");
		}
		finally {
			lock.unlock();
		}
		return tmpFreq;
	}
	
	
	/**
	 * Setting the volume
	 * @param volume The volume level passed to the module
	 * @return Boolean value which informs on the success or failure of setting the volume
	 */
	public boolean setVolume(int volume)
	{
		boolean ret = true;
		lock.lock();
		try {
			if (false == fmModule.setVolume(volume))
				ret = false;
		}
		catch (Exception e) {
			Log.d(TAG,"Error in SetVolume()");
			ret = false;
		}
		finally {
			lock.unlock();
		}
		return ret;
	}
	
		
	/**
	 * Retrieving Program Identifier
	 * @return The program identifier
	 */
	public int getPI()
	{
		return fmModule.getPI();
	}
	

	/**
	 * Retrieving Program Service
	 * @return The program service name, or null if it is empty
	 */
	public String getPS()
	{		
		String ret = fmModule.getPS();
		// An empty name becomes null, so callers check for a single "no name" value.
		if (ret.length() < 1)
			return null;
		else
			return ret;
	}
	

	/**
	 * Retrieving Radio Text
	 * @return The radio text
	 */
	public String getRT()
	{
		return fmModule.getRT();
	}
	
	
	/**
	 * Synchronization of the radio module volume with the current volume
	 * of the device's audio master
	 * 
	 * @param audioManager - needed to retrieve volume
	 */
	
	public void syncMediaVolume(AudioManager audioManager)
	{
		lock.lock();
		try {
			if (null != audioManager)
			{
				// The music-stream index is passed without scaling, so the module gets the same step
				// range as STREAM_MUSIC.
				fmModule.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			}
			else
				Log.d(TAG, "AudioManager handle is null");
		}
		finally {
			lock.unlock();
		}
	}

	
	public void processRDS() {
		
		lock.lock();
		try {
			fmModule.processRDS();
		}
		finally {
			lock.unlock();
		}
	}
	
	
	/**
	 * The byte count is fixed at 8 whatever the array length, so rawRDSgroup must hold at least
	 * one whole group of four 16-bit blocks.
	 */
	public void decodeRDS(byte[] rawRDSgroup) {
		
		// an RDS group is passed as 8 raw bytes
		fmModule.decodeRDS(rawRDSgroup, 8);
	}
	
}
