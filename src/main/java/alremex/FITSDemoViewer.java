package alremex;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

/**
 * Stands in for the browser's applet host (Java plug-in or appletviewer): it hands FITSDemo
 * the fitsurl parameter given on the command line and calls init(), and does nothing more.
 */
public class FITSDemoViewer implements AppletStub {
	private final String fitsUrl;

	public FITSDemoViewer(String fitsUrl) {
		this.fitsUrl = fitsUrl;
	}

	public static void main(String[] args) {
		FITSDemo applet = new FITSDemo();
		applet.setStub(new FITSDemoViewer(args.length > 0 ? args[0] : null));
		applet.init();
	}

	@Override
	public String getParameter(String name) {
		return "fitsurl".equals(name) ? fitsUrl : null;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public URL getDocumentBase() {
		return null;
	}

	@Override
	public URL getCodeBase() {
		return null;
	}

	@Override
	public AppletContext getAppletContext() {
		return null;
	}

	@Override
	public void appletResize(int width, int height) {
	}
}
