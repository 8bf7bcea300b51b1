/*
 * Stand-in for the exception of Epson's printer discovery, which no registry serves: it carries
 * the status that the stand-in Finder gives.
 */
package com.epson.epsonio;

public class EpsonIoException extends Exception {
	private final int status;

	public EpsonIoException(int status) {
		super("status " + status);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
