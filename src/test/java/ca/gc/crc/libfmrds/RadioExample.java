/*
 * Takes the radio through the order of calls an app uses: probe support, open, set band, spacing,
 * de-emphasis and volume, seek upward until seekChannel returns 0, then close.
 */
package ca.gc.crc.libfmrds;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part, run by mvn test -Dtest=RadioExample: it seeks up through every station from the
 * band's start and prints what each one sends.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioExample {

	@Test
	public void listStations() {
		AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		FMinterface fm = new FMinterface();
		if (!fm.radioIsSupported()) {
			System.out.println("FM radio is not supported on this phone");
			return;
		}
		fm.openRadio(audioManager);
		fm.setBand(FMinterface.BAND_87500_108000_kHz);
		fm.setSpacing(FMinterface.CHAN_SPACING_200_kHz);
		fm.setEmphasis(FMinterface.DE_TIME_CONSTANT_75);
		fm.syncMediaVolume(audioManager);
		// Each station found gets 64 processRDS calls before its PI, PS and RT are printed, and PS
		// can still print as null if its name was never whole.
		for (int frequency = fm.seekChannel(1); frequency != 0; frequency = fm.seekChannel(1)) {
			for (int i = 0; i < 64; i++) {
				fm.processRDS();
			}
			System.out.println(frequency + " kHz  PI " + String.format("%04X", fm.getPI())
					+ "  PS " + fm.getPS() + "  RT " + fm.getRT());
		}
		fm.closeRadio(audioManager);
	}
}
