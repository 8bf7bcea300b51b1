/*
 * Turns the checked rows of a multi-choice dialog into a request for the server. Each row adds "1"
 * if checked or "--" if not, joined and ended by '$', so rows checked, unchecked, checked give
 * "1$--$1$". The checked labels also go into ClavierActivity.sbStr, one per "\n- " line. The
 * request is sent on a worker thread through ClavierActivity.connexion, and the reply is split on
 * ';' into ClavierActivity's shared fields before its progressHandler is told.
 */
package com.elvobex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.ListView;

class SelectionSendListener implements DialogInterface.OnClickListener
{
	private final CharSequence[] dilogList;
	private final int num;
	private final String touche;
	private final String prefixe;

	// Constructor
	SelectionSendListener(CharSequence[] listSelect, int nb, String nomTouche, String prefixe)
	{
		dilogList = listSelect;
		num = nb;
		touche = nomTouche;
		this.prefixe = prefixe;
	}

	/**
	 * The incoming i is overwritten by the loop, which walks every row. The result depends only on
	 * the check states, not on which button was pressed.
	 */
	public void onClick(DialogInterface dialog, int i)
	{
		ListView lv = ((AlertDialog)dialog).getListView();

		StringBuilder sb = new StringBuilder();
		final StringBuilder stringAenv = new StringBuilder();
		sb.append("\n");
		for (i = 0 ; i < dilogList.length; i++)
		{
			boolean checked = lv.isItemChecked(i);
			if (checked)
			{
				sb.append("\n- ");
				if (stringAenv.length() > 0 )
					stringAenv.append("$");
				sb.append(lv.getItemAtPosition(i));
				stringAenv.append("1");
			}
			else
			{
				if (stringAenv.length() > 0 )
					stringAenv.append("$");
				stringAenv.append("--");
			}
		}
		ClavierActivity.sbStr = sb.toString();
		stringAenv.append("$");

		// num 10 uses the "arc" prefix, "formule" adds column and row, and any other case uses
		// prefixe. Every failure posts message 13.
		if (num == 10)
		{
			final Thread threadCaisse = new Thread() {
				public void run() 
				{
					try {

						ClavierActivity.retour = ClavierActivity.connexion.EnvoiServeur("arc"+ClavierActivity.AenvoyerAd+stringAenv).split(";");
						ClavierActivity.progressHandler.sendEmptyMessage(2);
					}catch (Exception e) {
						ClavierActivity.progressHandler.sendEmptyMessage(13);
					}

				}

			};
			threadCaisse.start();

		}
		else if (touche.equalsIgnoreCase("formule"))
		{
			Thread threadCaisse = new Thread() 
			{
				public void run() 
				{
					try
					{
						ClavierActivity.message_recu_formule = ClavierActivity.connexion.EnvoiServeur("b"+ClavierActivity.AenvoyerAd+ClavierActivity.num_colon+"$"+ClavierActivity.num_lign+"$"+stringAenv).split(";");
						ClavierActivity.progressHandler.sendEmptyMessage(2);
					}
					catch (Exception e) {
						ClavierActivity.progressHandler.sendEmptyMessage(13);
					}
				}
			};
			threadCaisse.start();
		}
		else
		{
			Thread threadCaisse = new Thread() 
			{
				public void run() 
				{
					try
					{
						ClavierActivity.retour = ClavierActivity.connexion.EnvoiServeur(prefixe+ClavierActivity.AenvoyerAd+stringAenv).split(";");
						ClavierActivity.progressHandler.sendEmptyMessage(2);
						// Message 2 is posted before ticketDeCaisse is set from the reply's first
						// field, and message 1 follows after it.
						ClavierActivity.ticketDeCaisse = ClavierActivity.retour[0];
						ClavierActivity.progressHandler.sendEmptyMessage(1);
					}
					catch (Exception e) {
						ClavierActivity.progressHandler.sendEmptyMessage(13);
					}
				}
			};
			threadCaisse.start();
		}


		Log.e("voile l'envoi", ""+stringAenv);
	}
	
}
