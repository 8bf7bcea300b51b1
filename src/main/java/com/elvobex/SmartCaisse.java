/*
 * The launcher screen. Each time it resumes, it reads "adresse", sends "ve02$" to the register on
 * a worker thread and keeps the demo flag and waiter names in static fields. It then posts 1 to
 * open Serveur, or 2 to show a failure toast. Once actif has been cleared, resuming finishes this
 * screen.
 */
package com.elvobex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.elvobex.connexion.serveurConnexion;
import com.elvobex.main.R;

import java.util.Arrays;

/**
 * The start: asks the main register for the version and the waiters' names, then opens Serveur.
 */
public class SmartCaisse extends Activity {
	/**
	 * Set true in onCreate; onResume finishes the screen when it is false.
	 */
	static boolean actif;
	static String adresse;
	static String[] serveurNom;
	static boolean versionDemo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acceuil3g);
		actif = true;
		Serveur.quitter = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once a quit is confirmed, this screen closes too. Otherwise every resume, as after the
		// preferences, tries the register again.
		if (!actif) {
			finish();
			return;
		}
		adresse = PreferenceManager.getDefaultSharedPreferences(this).getString("adresse", "");
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					serveurConnexion connexion = new serveurConnexion();
					connexion.adressIP(adresse);
					// Field 1 "1" is the demonstration version, fields 2 to 9 the waiters.
					String[] message_recu = connexion.EnvoiServeur("ve02$").split(";");
					versionDemo = message_recu[1].equals("1");
					// Always eight entries: a reply with fewer than 10 fields pads the missing
					// waiters with null. A reply with fewer than 2 fields throws one line above
					// and is reported as a failure.
					serveurNom = Arrays.copyOfRange(message_recu, 2, 10);
					progressHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					progressHandler.sendEmptyMessage(2);
				}
			}
		};
		thread.start();
	}

	/**
	 * Runs on the main thread, so it can start the next screen and show the toast that the worker
	 * thread cannot.
	 */
	Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				startActivity(new Intent(SmartCaisse.this, Serveur.class));
				break;
			case 2:
				Toast.makeText(SmartCaisse.this, "Echec connexion", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_smart_caisse, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item opens MesPreferences; the resume that follows retries the register
		// with the new address.
		if (item.getItemId() == R.id.menu_settings)
			startActivity(new Intent(this, MesPreferences.class));
		return super.onOptionsItemSelected(item);
	}
}
