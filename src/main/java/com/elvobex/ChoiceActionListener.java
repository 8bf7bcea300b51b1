/*
 * Handles a choice in a three-item dialog opened for the key named in touche. Item 0 sends envoi
 * to the server on a worker thread and keeps the reply's first ';' field as
 * ClavierActivity.ticketDeCaisse. Item 1 shows that key's photo, and item 2 takes a new photo
 * under the same name.
 */
package com.elvobex;

import android.content.DialogInterface;

class ChoiceActionListener implements DialogInterface.OnClickListener 
{
	private final String touche;
	private final String envoi;
	
	ChoiceActionListener(String nomTouche, String envoi1)
	{
		touche = nomTouche;
		envoi = envoi1;
	}

	public void onClick(DialogInterface dialog, int item)
	{

		switch (item)
		{
		case 0:
			
			Thread threadCaisse2 = new Thread() {
				public void run() 
				{
					try {

						ClavierActivity.retour = ClavierActivity.connexion.EnvoiServeur(envoi).split(";");
						ClavierActivity.ticketDeCaisse = ClavierActivity.retour[0];
						ClavierActivity.progressHandler.sendEmptyMessage(1);
					}catch (Exception e) {
						ClavierActivity.progressHandler.sendEmptyMessage(13);
					}

				}
			};
			threadCaisse2.start();
			break;
		case 1:
			ClavierActivity.affiche_photo(touche);
			break;
		case 2:


			ClavierActivity.nom_photo = touche;
			ClavierActivity.prendre_photo();

			break;

		}
	}
	
	}
