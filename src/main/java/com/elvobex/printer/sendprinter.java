/*
 * Prints a "~"-separated string on the printer at the given IP address. When num is 1, the first
 * piece gets its own text settings, and the job ends with a cut and a pulse. For any other num,
 * every piece gets the same settings, and the job ends with a cut only. The printer is opened,
 * sent the job with a ten-second timeout, and closed. Build or send failures are logged.
 */
package com.elvobex.printer;

import android.content.Context;
import android.util.Log;

import com.epson.eposprint.Builder;
import com.epson.eposprint.EposException;
import com.epson.eposprint.Print;

public class sendprinter {

	public void print(String aImpr, Context context, String ip, int num) {
		Log.e("impression", "aImp :" + aImpr+"ip: "+ip+" num: "+num);
		// Each piece is added in order with no separator, so "A~B" prints as "AB" unless the
		// pieces carry their own newlines.
		String impr[] = aImpr.split("~");
		int dev = 0;
		Print mPrinter = new Print();
		// sendData writes the printer status into pStatus[0], which is not read afterwards.
		int[] pStatus = { 0 };
		try {
			try {
				Builder mBuilder = new Builder("TM-T88V", 0);
				if (num == 1) {

					for (int i = 0; i < impr.length; i++) {
						// Only the first piece gets addTextDouble(0, 1), reset to (0, 0) right
						// after so the later pieces print without it.
						if (i == 0) {
							mBuilder.addTextFont(2);
							mBuilder.addTextSize(2, 8);
							mBuilder.addTextDouble(0, 1);
							mBuilder.addText(impr[0]);
							mBuilder.addTextDouble(0, 0);
						} else
							mBuilder.addText(impr[i]);
					}
					mBuilder.addText("\n\n");
					mBuilder.addCut(1);

					// The pulse is added only in this branch, never when num is not 1.
					mBuilder.addPulse(0, 0);
				} else {
					for (int i = 0; i < impr.length; i++) {

						mBuilder.addTextFont(2);
						mBuilder.addTextSize(2, 8);
						mBuilder.addTextDouble(0, 0);
						mBuilder.addText(impr[i]);
					}
					mBuilder.addText("\n\n");
					mBuilder.addCut(1);

				}
				mPrinter.openPrinter(dev, ip);

				mPrinter.sendData(mBuilder, 10 * 1000, pStatus);
				mPrinter.closePrinter();
			} catch (EposException e) {
				// Closes the printer on a build or send failure, then hands the failure to the
				// outer catch, which logs it; an exception from this close goes there instead.
				mPrinter.closePrinter();
				throw e;
			}
		} catch (EposException e) {
			Log.e("t'inki", "vjvbj" + e.getMessage());
			e.printStackTrace();
		}
	}

}
