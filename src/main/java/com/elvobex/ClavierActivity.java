/*
 * Builds the product keyboard for the current table and sends its taps to the main register.
 * onCreate asks for "clavier" with the table header, then fills a 4-column grid from the reply. A
 * tap sends "a" with the key's column and row, and a long tap opens a dialog to delete the
 * product, view its photo or take one. The kitchen button sends "cuisine" and may print the order.
 * Each network call runs on a worker thread that stores the reply in static fields and posts a
 * what code to progressHandler, which does all UI work on the main thread. The static entry points
 * rely on onCreate having set connexion, AenvoyerAd and progressHandler.
 */
package com.elvobex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvobex.adapter.GridviewAdapter;
import com.elvobex.connexion.serveurConnexion;
import com.elvobex.main.R;
import com.elvobex.printer.sendprinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The product keyboard of the table: one key per product of the main register, the table's ticket
 * and the kitchen order. Keys sit in a grid of 4 columns and are sent as their column and row.
 */
public class ClavierActivity extends Activity {
	/**
	 * Shared by envoi and envoiCuisine; set in onCreate to the address SmartCaisse read from the
	 * preferences.
	 */
	static serveurConnexion connexion;
	/**
	 * Last reply split on ';', written by a worker thread just before it posts, and read by the
	 * handler cases.
	 */
	static String[] retour;
	static String ticketDeCaisse;
	static Handler progressHandler;
	static String AenvoyerAd;
	/**
	 * Column and row of the last tapped key, kept so case 3 can find the key's name once the reply
	 * arrives.
	 */
	static int num_colon;
	static int num_lign;
	static String[] message_recu_formule;
	static String sbStr;
	static String nom_photo;

	TextView ticket;
	GridView gridView;
	/**
	 * Key names in grid order, where position = row * 4 + column; cases 3 and 4 index into it.
	 */
	ArrayList<String> noms = new ArrayList<String>();
	String nomTouche;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clavier);
		// Tells ChoixTable, when tables are off, that it can close itself.
		Serveur.accesserveur = true;
		ticket = (TextView) findViewById(R.id.layout_ticket_list);
		gridView = (GridView) findViewById(R.id.gridView);
		// Header for every message: with table "5", covers "2" and waiter "2" it is "$5$2$2$", so
		// a tap on column 1, row 0 sends "a$5$2$2$1$0$".
		AenvoyerAd = "$" + ChoixTable.num_table + "$" + ChoixTable.nbr_couvert + "$" + Serveur.serveur + "$";
		connexion = new serveurConnexion();
		connexion.adressIP(SmartCaisse.adresse);
		progressHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// The "clavier" reply: the ticket, then one NAME;COLOUR pair per key.
					ArrayList<String> couleurs = new ArrayList<String>();
					// Starting at 1 skips the ticket, and i + 1 < length drops an unpaired
					// trailing field: "T;A;c1;B;c2" gives keys A and B, while "T;A;c1;B" gives
					// only A.
					for (int i = 1; i + 1 < retour.length; i += 2) {
						noms.add(retour[i]);
						couleurs.add(retour[i + 1]);
					}
					gridView.setAdapter(new GridviewAdapter(ClavierActivity.this, noms, couleurs, ClavierActivity.this));
					ticket.setText(ticketDeCaisse);
					break;
				case 1:
					ticket.setText(ticketDeCaisse);
					break;
				case 2:
					// The reply to a choice: after the formula it is in message_recu_formule.
					Toast.makeText(ClavierActivity.this, sbStr, Toast.LENGTH_SHORT).show();
					// Relies on nomTouche having been set by an earlier case 3; for a formula the
					// dialog's choices come from message_recu_formule rather than from retour.
					afficheReponse(nomTouche.equalsIgnoreCase("formule") ? message_recu_formule : retour);
					break;
				case 3:
					// Recovers the key's name from the stored position: column 2, row 1 gives
					// index 6.
					nomTouche = noms.get(num_lign * 4 + num_colon);
					afficheReponse(retour);
					break;
				case 4:
					// arg1 is the grid position: position 5 gives column 1 and row 1, so the
					// delete message ends in "1$1$"; the listener receives this message together
					// with the product name.
					final String envoi = "s" + AenvoyerAd + msg.arg1 % 4 + "$" + msg.arg1 / 4 + "$";
					new AlertDialog.Builder(ClavierActivity.this).setTitle(noms.get(msg.arg1))
							.setItems(new CharSequence[] { "Supprimer", "Voir la photo", "Prendre une photo" },
									new ChoiceActionListener(noms.get(msg.arg1), envoi))
							.show();
					break;
				case 5:
					// Photos live in the app's private files directory under the file name passed
					// in msg.obj, which is the same directory onActivityResult writes to.
					File photo = new File(getFilesDir(), (String) msg.obj);
					if (photo.exists()) {
						ImageView image = new ImageView(ClavierActivity.this);
						image.setImageBitmap(BitmapFactory.decodeFile(photo.getPath()));
						new AlertDialog.Builder(ClavierActivity.this).setTitle((String) msg.obj).setView(image)
								.setPositiveButton("Ok", null).show();
					} else
						Toast.makeText(ClavierActivity.this, "Pas de photo", Toast.LENGTH_SHORT).show();
					break;
				case 6:
					// Request code 1 is the only one onActivityResult acts on.
					startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
					break;
				case 13:
					Toast.makeText(ClavierActivity.this, "Echec envoi", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		Button envoi_cuisine = (Button) findViewById(R.id.envoi_cuisinee);
		envoi_cuisine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				envoiCuisine();
			}
		});

		// Must come after progressHandler is created, because the reply is posted to it.
		envoi(0, "clavier" + AenvoyerAd);
	}

	/** Sends a message and posts what, with the reply in retour and its ticket; 13 on failure. */
	static void envoi(final int what, final String message) {
		Thread thread = new Thread() {
			public void run() {
				try {
					// If EnvoiServeur throws, retour and ticketDeCaisse keep their previous values
					// and only what 13 is posted.
					retour = connexion.EnvoiServeur(message).split(";");
					ticketDeCaisse = retour[0];
					progressHandler.sendEmptyMessage(what);
				} catch (Exception e) {
					progressHandler.sendEmptyMessage(13);
				}
			}
		};
		thread.start();
	}

	/** Shows the ticket of a key reply, and the dialog of its choices when it asks for some. */
	void afficheReponse(String[] reponse) {
		// A reply is the ticket, then a type, then the choices; with only one or two fields just
		// the ticket is shown. For "T;10;Frites;Riz", type "10" is passed on as 10 and the dialog
		// offers two choices; any other type is passed on as 0.
		ticket.setText(reponse[0]);
		if (reponse.length > 2) {
			String type = reponse[1];
			CharSequence[] choix = Arrays.copyOfRange(reponse, 2, reponse.length);
			new AlertDialog.Builder(this).setTitle(nomTouche).setMultiChoiceItems(choix, null, null)
					.setPositiveButton("Ok", new SelectionSendListener(choix, type.equals("10") ? 10 : 0, nomTouche, type))
					.show();
		}
	}

	public static void toucheSelect(int position) {
		// Position 6 gives column 2 and row 1, so the message ends in "2$1$"; case 3 runs when the
		// register answers.
		num_colon = position % 4;
		num_lign = position / 4;
		envoi(3, "a" + AenvoyerAd + num_colon + "$" + num_lign + "$");
	}

	public static void toucheSelectLong(int position) {
		// Posted rather than run directly, so that the dialog is built on the main thread.
		progressHandler.obtainMessage(4, position, 0).sendToTarget();
	}

	public static void affiche_photo(String nom) {
		progressHandler.obtainMessage(5, nom).sendToTarget();
	}

	public static void prendre_photo() {
		progressHandler.sendEmptyMessage(6);
	}

	void envoiCuisine() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Thread thread = new Thread() {
			public void run() {
				try {
					// Field 0 is the ticket, field 1 the kitchen order.
					retour = connexion.EnvoiServeur("cuisine" + AenvoyerAd).split(";");
					ticketDeCaisse = retour[0];
					progressHandler.sendEmptyMessage(1);
					// Printing happens only when impWifi2 is on and impCuisine holds more than 5
					// characters. It runs on this worker thread after the ticket has been posted.
					// A reply with no second field throws here, so 13 is posted after the ticket
					// was already shown.
					if (preferences.getBoolean("impWifi2", false) && preferences.getString("impCuisine", "").length() > 5)
						new sendprinter().print(retour[1], ClavierActivity.this, preferences.getString("impCuisine", ""), 2);
				} catch (Exception e) {
					progressHandler.sendEmptyMessage(13);
				}
			}
		};
		thread.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera hands back its picture in "data", saved under the product's name.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			try {
				// The camera's small bitmap is saved as a JPEG at quality 90 under nom_photo,
				// where case 5 can read it back; a cancelled capture is ignored.
				Bitmap photo = (Bitmap) data.getExtras().get("data");
				FileOutputStream out = openFileOutput(nom_photo, MODE_PRIVATE);
				photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
