/*
 * Shows an error dialog naming the printer method that failed and the reason; an EpsonIoException
 * shows its status code instead of its text.
 */
package com.elvobex.printer;

import android.app.AlertDialog;
import android.content.Context;

import com.epson.epsonio.EpsonIoException;

/** Tells in a dialog which printer call failed, and why. */
public class ShowMsg {

	public static void showException(Exception e, String method, Context context) {
		String erreur = e.toString();
		if (e instanceof EpsonIoException)
			erreur = "status " + ((EpsonIoException) e).getStatus();
		new AlertDialog.Builder(context).setTitle("Erreur")
				.setMessage("Méthode : " + method + "\nErreur : " + erreur)
				.setPositiveButton("Ok", null).show();
	}
}
