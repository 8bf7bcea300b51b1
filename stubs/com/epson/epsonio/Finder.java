/*
 * Stand-in for Epson's printer discovery, which no registry serves. It sends nothing on the
 * network: the printers it finds, at each poll, are those named at that moment in the system
 * property epson.printers (addresses split by commas). With no such setting it fails to start,
 * as a device without network would.
 */
package com.epson.epsonio;

import android.content.Context;

public class Finder {
	/** The status of a discovery that cannot start. */
	public static final int NO_NETWORK = 2;

	private static boolean started;

	public static synchronized void start(Context context, int deviceType, String address) throws EpsonIoException {
		if (setting() == null)
			throw new EpsonIoException(NO_NETWORK);
		started = true;
	}

	public static synchronized void stop() throws EpsonIoException {
		started = false;
	}

	public static synchronized String[] getResult() throws EpsonIoException {
		String printers = setting();
		return started && printers != null ? printers.split("\\s*,\\s*") : null;
	}

	private static String setting() {
		String printers = System.getProperty("epson.printers");
		return printers == null || printers.trim().isEmpty() ? null : printers.trim();
	}
}
