/*
 * Applet that, on init, reads a three-axis FITS image named by the "fitsurl" applet parameter,
 * writes the spectrum at one fixed pixel to a FITS file and writes a VOTable grid of RA/DEC points
 * to /tmp. loadFITSCube fills the shared fields (cube, axis, crpix, crval, cdelt) from the first
 * HDU. saveFITSSpectrum and createVOT only read those fields, so they must run after it, and init
 * calls them in that order. Each method catches and prints its own exceptions. A failed load
 * therefore leaves fields null, and the later steps then fail inside their own handlers.
 */
package alremex;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;

import javax.swing.JApplet;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.util.BufferedDataOutputStream;

public class FITSDemo extends JApplet  {
	private static final long serialVersionUID = 6L;


	/**
	 * Pixel data as returned by the FITS kernel; its first index runs along the third header axis,
	 * which the spectrum loop walks for i below axis[2].
	 */
	float[][][] cube;
	/**
	 * Lengths of NAXIS1..NAXIS3 at indices 0..2; null until loadFITSCube succeeds.
	 */
	int[] axis;
	/**
	 * Per-axis reference value, reference pixel and step from the header; createVOT uses only
	 * indices 0 and 1.
	 */
	float crval[];
	float crpix[];
	float cdelt[];
	/**
	 * Static, so the same path is both permission-checked in init and used as the spectrum output.
	 */
	static String spectrumFilename = "/tmp/test_spectrum1.fits";
	
	/**
	 * Index is zero-based (0 for NAXIS1); calling before a successful load throws
	 * NullPointerException.
	 */
	public int getAxis(int a) {
		return axis[a];
	}
	

	/**
	 * Applet entry point: loads the FITS cube, saves a spectrum and writes a VOT catalog.
	 */	
	@Override
	public void init() {
		System.out.println("This is FITSDemo serialVersionUID=6.");
		
		try {
			// A refused check is only printed inside checkSecurityManager, so init goes on loading
			// regardless.
			checkSecurityManager(spectrumFilename);
			System.out.println("Starting and loading FITS cube");
			loadFITSCube();
			
			//extract spectrum from a given x/y position
			int x=20;
			// Fixed sample position; it must lie within the cube's second and third index ranges.
			int y=30; 	

			saveFITSSpectrum(x,y,spectrumFilename);
			
			String catalogFilename = "/tmp/test_catalog.xml";
			System.out.println("Creating VOT catalog corresponding to the FITS cube in " + catalogFilename);
			createVOT(catalogFilename);
			
		} catch( Exception e ) {
			// Exceptions are printed and swallowed, so the applet stays running after any failure.
			System.out.println("Got exception during applet init(): ");
			System.out.println("Exception:" + e.toString());
			System.out.println("Exception message:" + e.getMessage());
			System.out.println("Stack:");
			e.printStackTrace();
		}
	}
		
	/**
	 * call security manager to check write/delete permission
	 */
	public void checkSecurityManager(String fileName) {
		try {
			System.out.println("Checking Security Manager");
			SecurityManager security = System.getSecurityManager();
			if (security != null) {
				System.out.println("- Checking writing to " + fileName);
				security.checkWrite(fileName);
				System.out.println("  => Checking ok");

				System.out.println("- Checking deleting " + fileName);
				security.checkDelete(fileName);
				System.out.println("  => Checking ok");
			}
		} catch( Exception e ) {
			System.out.println("Got exception during checkSecurityManager(): ");
			System.out.println("Exception:" + e.toString());
			System.out.println("Exception message:" + e.getMessage());
			System.out.println("Stack:");
			e.printStackTrace();
		}
	}
	
	/**
	 *Creates a vot table for a grid in the same shape as a FITS image
	 */
	public String createVOT(String fileName) {
		String url = "file://" + fileName;
		BufferedWriter bw = null;
		
		System.out.println("Creating VOT catalog in " + fileName);
		
		try{
			bw = new BufferedWriter(new FileWriter(fileName));
		
			bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			bw.write("<VOTABLE version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.ivoa.net/xml/VOTable/v1.1\"  xsi:schemaLocation=\"http://www.ivoa.net/xml/VOTable/v1.1 http://www.ivoa.net/xml/VOTable/v1.1\">\n");
			bw.write("\t"+"<DESCRIPTION>Grid for image</DESCRIPTION>\n");
			bw.write("\t"+"<DEFINITIONS><COOSYS ID=\"J2000\" system=\"eq_FK5\" equinox=\"J2000\"/></DEFINITIONS>\n");
			bw.write("\t"+"<RESOURCE ID=\"catalog1\" name=\"the_grid\">\n");
			bw.write("\t"+"<DESCRIPTION>resource</DESCRIPTION>\n");
			bw.write("\t\t"+"<TABLE ID=\"table1\" name=\"the_table\">\n");
			bw.write("\t\t\t"+"<DESCRIPTION>The catalogue</DESCRIPTION>\n");
			bw.write("\t\t\t"+"<FIELD name=\"RA\" ref=\"J2000\" ucd=\"pos.eq.ra;meta.main\" datatype=\"float\"> <DESCRIPTION>RA value</DESCRIPTION> </FIELD>\n");
			bw.write("\t\t\t"+"<FIELD name=\"DEC\" ref=\"J2000\" ucd=\"pos.eq.dec;meta.main\" datatype=\"float\"> <DESCRIPTION>DEC value</DESCRIPTION> </FIELD>\n");
			bw.write("\t\t\t"+"<DATA> <TABLEDATA>\n");
			
			float crval0 = crval[0];
			float crval1 = crval[1];
			float crpix0 = crpix[0];
			float crpix1 = crpix[1];
			float cdelt0 = cdelt[0];
			float cdelt1 = cdelt[1];
			// Example: crval0=10, crpix0=5, cdelt0=0.5 gives raMin=8 and raMax=13, so ra takes 8,
			// 8.5, ... 12.5, which is ten values. A zero or negative step makes raMin >= raMax,
			// and then no rows are written.
			float raMin = crval0 - (crpix0-1) * cdelt0;
			float raMax = crval0 + (crpix0+1) * cdelt0;
			float decMin = crval1 - (crpix1-1) * cdelt1;
			float decMax = crval1 + (crpix1+1) * cdelt1;
			
			// RA is the outer loop and DEC the inner one, giving one TR per pair. Float
			// accumulation of the step can add or drop the last value.
			for (float ra=raMin; ra<raMax; ra+=cdelt0) {
				for (float dec=decMin; dec<decMax; dec+=cdelt1) {
					bw.write("\t\t\t\t"+"<TR><TD>"+ra+"</TD><TD>"+dec+"</TD></TR>\n");
				}
			}
			
			bw.write("\t\t\t"+"</TABLEDATA> </DATA>\n");
			bw.write("\t\t"+"</TABLE>\n");
			bw.write("\t"+"</RESOURCE>\n");
			bw.write("</VOTABLE>\n");
			
			// Closing here flushes the buffered rows before the URL is returned.
			bw.close();
		} catch( Exception e ) {
			System.out.println("Got exception while writing VOT catalog: ");
			System.out.println("Exception:" + e.toString());
			System.out.println("Exception message:" + e.getMessage());
			System.out.println("Stack:");
			e.printStackTrace();
		} finally {
			// Also closes the writer when writing failed; closing it twice does nothing.
			if (bw != null) try { bw.close(); } catch( Exception e ) { e.printStackTrace(); }
		}
		
		return url;
	}
	
	
	/**
	 *Extracts spectrum information from a FITS cube at a given x/y position and saves to fitsFilename
	 */
	public void saveFITSSpectrum(int x, int y, String fitsFilename) throws FitsException {
		// As in init, a refused check is only printed and extraction proceeds.
		checkSecurityManager(fitsFilename);
		try{
			System.out.println("Extracting spectrum of size " + axis[2] + " for x=" + x + " y=" + y);
			// One entry per plane along NAXIS3.
			float[] spectrum = new float[axis[2]];
			for( int i = 0 ; i < axis[2] ; ++i ) {
				// Negative samples become 0, e.g. -2.5 gives 0; NaN fails the comparison and is
				// copied unchanged.
				if( cube[i][x][y]<0) {
					spectrum[i]=0;
					System.out.println("*** NB: Set value=0 for i=" + i + " x=" + x + " y=" + y);
				}
				else
					spectrum[i] = cube[i][x][y];
			}
			System.out.println("Creating FITS file " + fitsFilename + " for spectrum");
			Fits fitFile = new Fits();		
			// The one-dimensional float array becomes the file's only image HDU.
			fitFile.addHDU(FitsFactory.HDUFactory(spectrum));
			BufferedDataOutputStream bdos = new BufferedDataOutputStream(new FileOutputStream(fitsFilename));
			System.out.println("Writing FITS file " + fitsFilename);
			fitFile.write(bdos);
			bdos.close();
			
		} catch(Exception e) {
			System.err.println("Got exception in saveFITSSpectrum: ");
			System.err.println("Exception:" + e.toString());
			System.err.println("Exception message:" + e.getMessage());
			System.err.println("Stack:");
			e.printStackTrace();
		}
	}
		
	
	/**
	 *Loads the data from a 3d FITS file
	 *This function will not work if the FITS data is not in 3d 
	 */
	public void loadFITSCube() throws FitsException {
			
		try{
			// The parameter value is passed unchanged to the Fits constructor.
			String fitsUrl = this.getParameter("fitsurl");
			
			System.out.println("Attempting to load fits url=" + fitsUrl);
			
			Fits f = new Fits(fitsUrl);
			System.out.println("Reading FITS HDU");
			// Only the first HDU is read, so the cube must be the primary image.
			BasicHDU bhdu = f.readHDU();
			bhdu.info();
		
			Header h = bhdu.getHeader();
			
			// BITPIX is only printed. The cast at the kernel line below still requires float data,
			// otherwise a ClassCastException is thrown after the axis and WCS fields are already
			// set.
			int bitpix = h.getIntValue("BITPIX");
			System.out.println("Found BITPIX=" + bitpix);
			int naxis = h.getIntValue("NAXIS");
			System.out.println("Found NAXIS=" + naxis);
			// The exception is caught below, so with wrong dimensions the fields keep their
			// earlier values.
			if (naxis!=3) 
				throw new Exception ("BAD NUMBER OF AXES, NAXIS SHOULD BE 3");
			
			axis = new int[3];
			for( int i = 0 ; i < 3 ; ++i ) {
				axis[i] = h.getIntValue("NAXIS"+(i+1));
				System.out.println("Found naxis[" + i + "]=NAXIS" + (i+1) + "=" + axis[i]);				
			}
			
			crpix = new float[3];
			for( int i = 0 ; i < 3 ; ++i ) {
				crpix[i] = h.getFloatValue("CRPIX"+(i+1));
				System.out.println("Found crpix[" + i + "]=CRPIX" + (i+1) + "=" + crpix[i]);				
			}
			crval = new float[3];
			for( int i = 0 ; i < 3 ; ++i ) {
				crval[i] = h.getFloatValue("CRVAL"+(i+1));
				System.out.println("Found crval[" + i + "]=CRVAL" + (i+1) + "=" + crval[i]);				
			}
			cdelt = new float[3];
			for( int i = 0 ; i < 3 ; ++i ) {
				cdelt[i] = h.getFloatValue("CDELT"+(i+1));
				System.out.println("Found cdelt[" + i + "]=CDELT" + (i+1) + "=" + cdelt[i]);				
			}
	
			// The kernel is used directly, without copying into new arrays.
			cube = (float[][][])bhdu.getData().getKernel();
			System.out.println("Data loaded");
			
		} catch(Exception e) {
			System.err.println("Got exception in loadFITSCube(): ");
			System.err.println("Exception:" + e.toString());
			System.err.println("Exception message:" + e.getMessage());
			System.err.println("Stack:");
			e.printStackTrace();
		}
	}
	
}
