/*
 * Stand-in for the print job builder of Epson's ePOS-Print SDK, which no registry serves: it
 * gathers the text and the printer commands (ESC/POS) that Print sends.
 */
package com.epson.eposprint;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class Builder {
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public Builder(String printerModel, int lang) {
		// ESC @ resets the printer, ESC t 16 selects the code page Windows-1252.
		add(0x1b, '@', 0x1b, 't', 16);
	}

	public void addTextFont(int font) {
		add(0x1b, 'M', font);
	}

	public void addTextSize(int width, int height) {
		add(0x1d, '!', (Math.max(width, 1) - 1) << 4 | (Math.max(height, 1) - 1));
	}

	public void addTextDouble(int dw, int dh) {
		add(0x1b, '!', (dw == 1 ? 0x20 : 0) | (dh == 1 ? 0x10 : 0));
	}

	public void addText(String text) {
		byte[] bytes = text.getBytes(Charset.forName("windows-1252"));
		data.write(bytes, 0, bytes.length);
	}

	public void addCut(int type) {
		// The cut type is ignored: this stub always feeds and cuts, whereas the SDK's type chooses
		// whether to feed first.
		add(0x1d, 'V', 66, 0);
	}

	public void addPulse(int drawer, int time) {
		add(0x1b, 'p', drawer, 50, 250);
	}

	byte[] getData() {
		return data.toByteArray();
	}

	private void add(int... bytes) {
		for (int b : bytes)
			data.write(b);
	}
}
