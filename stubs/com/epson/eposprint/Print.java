/*
 * Stand-in for the printer connection of Epson's ePOS-Print SDK, which no registry serves: it
 * sends what a Builder gathered to a network printer's raw port, 9100.
 */
package com.epson.eposprint;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Print {
	static final int PORT = 9100;

	private Socket socket;

	public void openPrinter(int deviceType, String address) throws EposException {
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(address, PORT), 5000);
		} catch (IOException e) {
			socket = null;
			throw new EposException("openPrinter " + address, e);
		}
	}

	/**
	 * Timeout and status are ignored here; the SDK waits up to timeout and reports the printer's
	 * status in status.
	 */
	public void sendData(Builder builder, int timeout, int[] status) throws EposException {
		if (socket == null)
			throw new EposException("sendData: printer not open", null);
		try {
			socket.getOutputStream().write(builder.getData());
			socket.getOutputStream().flush();
		} catch (IOException e) {
			throw new EposException("sendData", e);
		}
	}

	public void closePrinter() throws EposException {
		if (socket == null)
			throw new EposException("closePrinter: printer not open", null);
		try {
			socket.close();
		} catch (IOException e) {
			throw new EposException("closePrinter", e);
		} finally {
			socket = null;
		}
	}
}
