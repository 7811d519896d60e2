/*
 * Gates the MIDlet on a check made by Registrator. When the check returns an empty string, a
 * Registrator is built and kept in a static field, and its RegThread is started under the
 * demo-count and registration condition. Otherwise the current screen is cleared and the MIDlet is
 * ended.
 */
import Reg.Registrator;

import RegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RegStarter {
	static Registrator registrator = null;
	private static String appInfo = "3 in 1 Bubble Beats,/icon.png,Main";

	public static void start(MIDlet dlet) {
		boolean registratorCreated = false;

		String warning;
		// Any non-empty result skips creation and leads to the shutdown branch below.
		if ((warning = Registrator.CheckMidletsSecutiry(dlet, new String[] {appInfo})).compareTo("") == 0) {
			registrator = new Registrator(dlet);
			registratorCreated = true;
		}

		if (registratorCreated) {
			RegThread regThread = new RegThread(dlet, registrator);

			// only run registrator on first 4 times and if not registered
			if (registrator.getDemoModeElapsed() < 4 ||
					!registrator.isRegistered()) {
				regThread.start();
			}
		}
		else {
			// get display
			try {
				Display display = Display.getDisplay(dlet);
				// remove current screen
				display.setCurrent(null);
				// Ends the MIDlet; an exception on the way is only printed.
				dlet.notifyDestroyed();
			}
			catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}
}
