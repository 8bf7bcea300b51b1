package com.elvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import caisse.CaissePrincipale;
import com.elvobex.connexion.serveurConnexion;

/** Runs the app as it joins its screens, against the main register stand-in on this machine. */
abstract class AppliTest {
	Application app;
	CaissePrincipale caisse;
	ActivityController<? extends Activity> courante;
	final List<ActivityController<? extends Activity>> ecrans = new ArrayList<>();

	@Before
	public void demarrer() throws IOException {
		app = RuntimeEnvironment.getApplication();
		ChoixTable.table = true;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("adresse", "127.0.0.1").commit();
		caisse = new CaissePrincipale(Paths.get("stubs/caisse/caisse.txt"));
		caisse.start();
	}

	@After
	public void arreter() throws IOException {
		caisse.stop();
		// A socket is null when the test never reached the screen that opens it.
		for (ServerSocket s : new ServerSocket[] { ChoixTable.serverSocket, MenuPrinicpal.serverSocket, Payement.serverSocket })
			if (s != null)
				s.close();
	}

	/** Lets the main looper run until the condition holds. */
	static void attendre(BooleanSupplier condition) {
		// Gives up after 5 seconds. Each round runs the messages posted to the main looper, so
		// that handler work from worker threads gets done, then sleeps 10 ms.
		long fin = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > fin)
				fail("délai dépassé");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the app from its launcher screen. */
	SmartCaisse lancer() {
		ActivityController<SmartCaisse> c = Robolectric.buildActivity(SmartCaisse.class).setup();
		ecrans.add(courante = c);
		return c.get();
	}

	/** Opens the next screen that the app started, as Android would: the current one pauses. */
	<T extends Activity> T suivante(Class<T> classe) {
		attendreEcran();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(classe.getName(), intent.getComponent().getClassName());
		// Pausing the current screen before building the next one mirrors Android, so a later
		// resume of an earlier screen runs its onResume again.
		courante.pause();
		ActivityController<T> c = Robolectric.buildActivity(classe, intent).setup();
		ecrans.add(courante = c);
		return c.get();
	}

	/** The controller of the last screen of that class that the test opened. */
	ActivityController<? extends Activity> ecran(Class<? extends Activity> classe) {
		// Searches newest first, so the latest instance of a class wins; returns null when there
		// is none.
		for (int i = ecrans.size() - 1; i >= 0; i--)
			if (classe.isInstance(ecrans.get(i).get()))
				return ecrans.get(i);
		return null;
	}

	/** Logs in as waiter 2, who has no code, and answers the printer question. */
	ChoixTable choixTable() {
		connecter();
		return suivante(ChoixTable.class);
	}

	/** The login, until the app starts the table choice. */
	void connecter() {
		lancer();
		Serveur serveur = suivante(Serveur.class);
		cliquer(dialogue(), DialogInterface.BUTTON_NEGATIVE);
		serveur.findViewById(com.elvobex.main.R.id.serveur2).performClick();
		attendreEcran();
	}

	void attendreEcran() {
		attendre(() -> shadowOf(app).peekNextStartedActivity() != null);
	}

	/** Table 5 with its covers, on the main menu. */
	MenuPrinicpal menu(String couverts) {
		return menu(choixTable(), couverts);
	}

	MenuPrinicpal menu(ChoixTable choix, String couverts) {
		((TextView) choix.findViewById(com.elvobex.main.R.id.edit_table2)).setText("5");
		choix.findViewById(com.elvobex.main.R.id.valid_table).performClick();
		// The covers dialog shows up once the register has answered. Its negative button confirms
		// the covers and leads to MenuPrinicpal.
		attendre(() -> dialogue() != null);
		champ(dialogue()).setText(couverts);
		cliquer(dialogue(), DialogInterface.BUTTON_NEGATIVE);
		return suivante(MenuPrinicpal.class);
	}

	/** Sends a message to the register as the app does, for a state that a test starts from. */
	static String caisse(String message) {
		serveurConnexion connexion = new serveurConnexion();
		connexion.adressIP("127.0.0.1");
		return connexion.EnvoiServeur(message);
	}

	/** A network printer on this machine: what the next connection to its port 9100 prints. */
	static FutureTask<String> imprimante() throws IOException {
		// The port is bound before the app prints, so its connection is not refused. The 5 second
		// timeout makes accept throw instead of hanging, and the text read until the client closes
		// is decoded as windows-1252.
		ServerSocket port = new ServerSocket(9100);
		port.setSoTimeout(5000);
		FutureTask<String> imprime = new FutureTask<>(() -> {
			try (ServerSocket s = port; Socket client = s.accept()) {
				return new String(client.getInputStream().readAllBytes(), "windows-1252");
			}
		});
		new Thread(imprime).start();
		return imprime;
	}

	static AlertDialog dialogue() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog that is still showing counts, so a dismissed latest dialog gives null.
		return d != null && d.isShowing() ? d : null;
	}

	static String messageDialogue() {
		attendre(() -> dialogue() != null);
		return shadowOf(dialogue()).getMessage().toString();
	}

	static TextView champ(AlertDialog d) {
		return (TextView) shadowOf(d).getView();
	}

	static void cliquer(AlertDialog d, int bouton) {
		d.getButton(bouton).performClick();
		// Idling afterwards runs whatever the click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void cliquer(View vue) {
		vue.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void attendreToast(String texte) {
		attendre(() -> texte.equals(toast()));
	}
}
