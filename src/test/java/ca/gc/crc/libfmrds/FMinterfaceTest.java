/*
 * Runs FMinterface under Robolectric against a chip whose stations come from the file named by
 * FMRDS_STATIONS. open() gives every test a radio on the 87.5–108 MHz band with 200 kHz spacing,
 * and close() shuts it, so a test may retune or close freely. RDS groups are either pulled from
 * the tuned station by processRDS() or fed to decodeRDS() as bytes built by group().
 */
package ca.gc.crc.libfmrds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stand-in chip receives the stations of src/test/resources/stations.txt: 88100, 101100 and
 * 105900 kHz.
 */
@RunWith(RobolectricTestRunner.class)
public class FMinterfaceTest {

	private final FMinterface fm = new FMinterface();
	private AudioManager audioManager;

	@Before
	public void open() {
		audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		assertTrue(fm.openRadio(audioManager));
		assertTrue(fm.setBand(FMinterface.BAND_87500_108000_kHz));
		assertTrue(fm.setSpacing(FMinterface.CHAN_SPACING_200_kHz));
	}

	@After
	public void close() {
		fm.closeRadio(audioManager);
	}

	/**
	 * Packs four 16-bit RDS blocks into the eight big-endian bytes decodeRDS() takes; each cast
	 * keeps the low 8 bits, so a = 0x1234 gives 0x12, 0x34.
	 */
	private static byte[] group(int a, int b, int c, int d) {
		return new byte[] { (byte) (a >> 8), (byte) a, (byte) (b >> 8), (byte) b,
				(byte) (c >> 8), (byte) c, (byte) (d >> 8), (byte) d };
	}

	@Test
	public void probesSupport() {
		assertTrue(fm.radioIsSupported());
	}

	@Test
	public void openAndCloseSetTheAudioMode() {
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
		// After the first close, the audio mode returns to normal; a second close, tuning and
		// seeking on the closed radio all fail, with the seek reporting 0.
		assertTrue(fm.closeRadio(audioManager));
		assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
		assertFalse(fm.closeRadio(audioManager));
		assertFalse(fm.setChannel(101100));
		assertEquals(0, fm.seekChannel(1));
	}

	@Test
	public void openFailsWithoutAStationFile() {
		File stations = new File(System.getenv("FMRDS_STATIONS"));
		File away = new File(stations.getPath() + ".away");
		fm.closeRadio(audioManager);
		assertTrue(stations.renameTo(away));
		try {
			// A failed open still leaves the communication audio mode set, and the finally moves
			// the file back so that later tests can open the radio.
			assertFalse(fm.openRadio(audioManager));
			assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
		} finally {
			away.renameTo(stations);
		}
	}

	@Test
	public void bandSpacingAndEmphasisTakeOnlyTheirValues() {
		assertTrue(fm.setBand(FMinterface.BAND_76000_90000_kHz));
		// 4 is not a band constant, and 95000 lies outside the 76–90 MHz band just set, while
		// 89000 is inside it.
		assertFalse(fm.setBand(4));
		assertFalse(fm.setChannel(95000));
		assertTrue(fm.setChannel(89000));
		assertTrue(fm.setBand(FMinterface.BAND_87500_108000_kHz));
		assertTrue(fm.setChannel(101000));
		assertTrue(fm.setSpacing(FMinterface.CHAN_SPACING_100_kHz));
		assertFalse(fm.setSpacing(150));
		assertEquals(101100, fm.seekChannel(1));
		assertTrue(fm.setEmphasis(FMinterface.DE_TIME_CONSTANT_50));
		assertFalse(fm.setEmphasis(60));
	}

	@Test
	public void tunesInsideTheBandOnly() {
		assertTrue(fm.setChannel(108000));
		assertFalse(fm.setChannel(87400));
		assertFalse(fm.setChannel(108100));
	}

	@Test
	public void seeksUpDownAndStopsAtTheEdge() {
		assertTrue(fm.setChannel(87500));
		assertEquals(88100, fm.seekChannel(1));
		assertEquals(101100, fm.seekChannel(1));
		assertEquals(88100, fm.seekChannel(-1));
		assertTrue(fm.setChannel(105900));
		// No station lies above 105900, so the seek returns 0, and the PI that follows shows the
		// chip still on 105900.
		assertEquals(0, fm.seekChannel(1));
		// the chip is back on 105900
		fm.processRDS();
		assertEquals(0x4F3C, fm.getPI());
	}

	@Test
	public void setsVolumeInRange() {
		assertTrue(fm.setVolume(15));
		assertFalse(fm.setVolume(16));
		assertFalse(fm.setVolume(-1));
	}

	@Test
	public void readsAStationsRds() {
		assertTrue(fm.setChannel(101100));
		for (int i = 0; i < 9; i++) {
			fm.processRDS();
		}
		assertEquals(0xC201, fm.getPI());
		assertEquals("NEWS 101", fm.getPS());
		assertEquals("Top stories at nine", fm.getRT());
	}

	@Test
	public void decodesPsWhenWholeAndDropsTextWhenTheFlagChanges() {
		assertTrue(fm.setChannel(88100));
		// Block B 0x040n is a type 0A group carrying segment n, and block D holds two PS
		// characters, so the name stays null until all four segments have arrived.
		fm.decodeRDS(group(0x1234, 0x0400, 0, 0x4142));
		fm.decodeRDS(group(0x1234, 0x0401, 0, 0x4344));
		fm.decodeRDS(group(0x1234, 0x0402, 0, 0x4546));
		assertNull(fm.getPS());
		fm.decodeRDS(group(0x1234, 0x0403, 0, 0x4748));
		assertEquals("ABCDEFGH", fm.getPS());
		// A type 2A RadioText group, segment 0, with A/B flag 0; the 0x0D carriage return ends the
		// text after three characters.
		fm.decodeRDS(group(0x1234, 0x2000, 0x4869, 0x210D));
		assertEquals("Hi!", fm.getRT());
		// The flipped A/B flag drops the stored text, so segment 1 on its own reads as empty until
		// segment 0 arrives with the same flag.
		fm.decodeRDS(group(0x1234, 0x2011, 0x6162, 0x6364));
		assertEquals("", fm.getRT());
		fm.decodeRDS(group(0x1234, 0x2010, 0x5758, 0x595A));
		assertEquals("WXYZabcd", fm.getRT());
	}

	@Test
	public void readsRadioTextPlusTags() {
		// FMmoduleLib is tuned without openRadio, and its RadioText Plus tags are checked only
		// after twelve groups.
		FMmoduleLib module = new FMmoduleLib();
		assertTrue(module.setChannel(105900));
		assertEquals("", module.getTag1());
		for (int i = 0; i < 12; i++) {
			module.processRDS();
		}
		assertEquals(1, module.getToggleBit());
		assertEquals(4, module.getTag1Code());
		assertEquals("Rush", module.getTag1());
		assertEquals(1, module.getTag2Code());
		assertEquals("Limelight", module.getTag2());
	}
}
