/*
 * Stand-in for the exception of Epson's ePOS-Print SDK, which no registry serves.
 */
package com.epson.eposprint;

public class EposException extends Exception {
	public EposException(String message, Throwable cause) {
		super(message, cause);
	}
}
