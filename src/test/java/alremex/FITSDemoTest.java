/*
 * Tests FITSDemo end to end by writing small FITS image files with fixed WCS keywords into a
 * temporary folder, loading them through a FITSDemoViewer stub and checking what the applet
 * returns or writes. The cases cover the full command-line run, axis order, the saved
 * one-dimensional spectrum and its file handle, the VOTable RA column and the denied-write path of
 * checkSecurityManager.
 */
package alremex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilePermission;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.util.BufferedFile;

public class FITSDemoTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A cube of NAXIS3=4, NAXIS2=25, NAXIS1=35 where cube[k][j][i] = 100k + 10j + i/10. */
	private static float[][][] cube() {
		// Each value encodes its own indices, e.g. c[2][20][30] = 200 + 200 + 3.0 = 403.
		float[][][] c = new float[4][25][35];
		for (int k = 0; k < 4; k++)
			for (int j = 0; j < 25; j++)
				for (int i = 0; i < 35; i++)
					c[k][j][i] = 100 * k + 10 * j + i / 10f;
		return c;
	}

	/** Writes data as a FITS image with CRPIXn=5, CRVALn=10, CDELTn=0.5 and returns its path. */
	private String write(Object data) throws Exception {
		// The WCS keywords are added for all three axes even when the array is two-dimensional.
		BasicHDU hdu = FitsFactory.HDUFactory(data);
		for (int n = 1; n <= 3; n++) {
			hdu.addValue("CRPIX" + n, 5.0, "");
			hdu.addValue("CRVAL" + n, 10.0, "");
			hdu.addValue("CDELT" + n, 0.5, "");
		}
		Fits fits = new Fits();
		fits.addHDU(hdu);
		File file = tmp.newFile();
		BufferedFile out = new BufferedFile(file, "rw");
		fits.write(out);
		// Closing flushes the file before FITSDemo opens it by path.
		out.close();
		return file.getPath();
	}

	private FITSDemo loaded(Object data) throws Exception {
		FITSDemo applet = new FITSDemo();
		// The stub answers the fitsurl parameter with the freshly written path.
		applet.setStub(new FITSDemoViewer(write(data)));
		applet.loadFITSCube();
		return applet;
	}

	private static float[] spectrum(String file) throws Exception {
		return (float[]) new Fits(file).readHDU().getKernel();
	}

	/** Counts this process's open file handles on the file, from Linux's /proc/self/fd. */
	private static long openHandles(String file) throws Exception {
		String path = new File(file).getCanonicalPath();
		long n = 0;
		// Entries under /proc/self/fd are symlinks, so canonical paths resolve them to the real
		// file for comparison.
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().equals(path))
				n++;
		return n;
	}

	@Test
	public void startSavesTheSpectrumAtX20Y30AndWritesTheCatalog() throws Exception {
		float[][][] c = cube();
		// The assertion below expects 0, not -5, at plane index 2 of this spectrum.
		c[2][20][30] = -5f;
		// Removing outputs of earlier runs keeps the assertions from passing on stale files.
		new File(FITSDemo.spectrumFilename).delete();
		new File("/tmp/test_catalog.xml").delete();

		FITSDemoViewer.main(new String[] { write(c) });

		// 203 = 100·0 + 10·20 + 30/10, so the spectrum runs along NAXIS3 at row index 20, column
		// index 30.
		assertArrayEquals(new float[] { 203f, 303f, 0f, 503f }, spectrum(FITSDemo.spectrumFilename), 0f);
		assertTrue(Files.readString(new File("/tmp/test_catalog.xml").toPath()).contains("<TR><TD>8.0</TD><TD>8.0</TD></TR>"));
	}

	@Test
	public void loadReadsTheAxesInNaxisOrderAndRefusesA2dImage() throws Exception {
		FITSDemo applet = loaded(cube());
		assertArrayEquals(new int[] { 35, 25, 4 },
				new int[] { applet.getAxis(0), applet.getAxis(1), applet.getAxis(2) });

		FITSDemo flat = loaded(new float[25][35]);
		// A two-dimensional image is expected to leave the axes unset, so getAxis fails with
		// NullPointerException.
		assertThrows(NullPointerException.class, () -> flat.getAxis(0));
	}

	@Test
	public void saveFITSSpectrumWritesAndClosesA1dImageOfNaxis3Values() throws Exception {
		String file = tmp.getRoot() + "/spectrum.fits";
		// Expected values such as 30.7 = 10·3 + 7/10 show the first argument picks the row and the
		// second the column.
		loaded(cube()).saveFITSSpectrum(3, 7, file);
		// Zero handles means the spectrum file was closed before saveFITSSpectrum returned.
		assertEquals(0, openHandles(file));

		BasicHDU hdu = new Fits(file).readHDU();
		assertEquals(1, hdu.getHeader().getIntValue("NAXIS"));
		assertArrayEquals(new float[] { 30.7f, 130.7f, 230.7f, 330.7f }, (float[]) hdu.getKernel(), 1e-4f);
	}

	@Test
	public void createVOTWritesTheRaRangeAndReturnsItsUrl() throws Exception {
		String file = tmp.getRoot() + "/catalog.xml";
		assertEquals("file://" + file, loaded(cube()).createVOT(file));

		List<Float> ra = new ArrayList<>();
		Matcher row = Pattern.compile("<TR><TD>([^<]*)</TD>").matcher(Files.readString(new File(file).toPath()));
		while (row.find())
			ra.add(Float.valueOf(row.group(1)));
		// 8.0 = CRVAL 10 + (1 − CRPIX 5) × CDELT 0.5.
		assertEquals(8.0f, ra.get(0), 0f);
		assertEquals(12.5f, ra.get(ra.size() - 1), 0f);
	}

	@Test
	@SuppressWarnings("removal")
	public void checkSecurityManagerLogsADeniedWriteAndReturns() throws Exception {
		String file = tmp.getRoot() + "/denied.fits";
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(log, true));
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
				// Only a write to this one path is refused, so every other permission check,
				// including removing the manager, still passes.
				if (p instanceof FilePermission && p.getName().equals(file) && p.getActions().contains("write"))
					throw new SecurityException("write denied");
			}
		});
		try {
			new FITSDemo().checkSecurityManager(file);
		} finally {
			System.setSecurityManager(null);
			System.setOut(stdout);
		}
		assertTrue(log.toString().contains("Exception:java.lang.SecurityException: write denied"));
		// The absence of "Checking ok" shows the method returned right after logging the refused
		// write.
		assertFalse(log.toString().contains("Checking ok"));
	}
}
