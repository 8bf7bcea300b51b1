/*
 * Tests behaviour shared by the screens. It covers opening the settings from each options menu, a
 * confirmed back key closing every screen, register messages pushed to port 2000 shown by the
 * screen in front, and the background changing with orientation.
 */
package com.elvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.elvobex.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class EcransTest extends AppliTest {

	/** Picks an item of the screen's options menu, as a tap on it does. */
	static void menu(Activity ecran, int id, String titre) {
		// The menu is filled by the screen's own onCreateOptionsMenu, and the title is checked
		// before the item is handed to onOptionsItemSelected, as a tap would be.
		RoboMenu menu = new RoboMenu(ecran);
		ecran.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertEquals(titre, item.getTitle().toString());
		ecran.onOptionsItemSelected(item);
	}

	@Test
	public void lesPreferencesSOuvrentDuMenuDeChaqueEcran() {
		menu("3");
		for (Class<? extends Activity> classe : new Class[] { Serveur.class, ChoixTable.class, MenuPrinicpal.class }) {
			Activity ecran = ecran(classe).get();
			menu(ecran, R.id.menu_settings, "Préférences");
			assertEquals(MesPreferences.class.getName(), shadowOf(ecran).getNextStartedActivity().getComponent().getClassName());
		}
		MesPreferences preferences = Robolectric.buildActivity(MesPreferences.class).setup().get();
		assertNotNull(preferences.findPreference("adresse"));
	}

	@Test
	public void quitterFermeTousLesEcrans() {
		menu("3");
		// Goes from the front screen backwards, confirming "Voulez vous quitter" on each one.
		for (Class<? extends Activity> classe : new Class[] { MenuPrinicpal.class, ChoixTable.class, Serveur.class }) {
			Activity ecran = ecran(classe).get();
			ecran.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertEquals("Voulez vous quitter", messageDialogue());
			cliquer(dialogue(), DialogInterface.BUTTON_POSITIVE);
			assertTrue(ecran.isFinishing());
		}
		// Resuming the launcher after the quit makes its onResume finish it, because actif was
		// cleared.
		SmartCaisse debut = (SmartCaisse) ecran(SmartCaisse.class).resume().get();
		assertTrue(debut.isFinishing());
	}

	@Test
	public void quitterDuMenuFermeLesEcransEnDessous() {
		menu("3");
		// A single confirmed quit on the menu is enough: each lower screen finishes as soon as it
		// resumes.
		courante.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		cliquer(dialogue(), DialogInterface.BUTTON_POSITIVE);
		for (Class<? extends Activity> classe : new Class[] { ChoixTable.class, Serveur.class, SmartCaisse.class })
			assertTrue(ecran(classe).resume().get().isFinishing());
	}

	/** Sends lines to the screen in front, as the main register does, and reads the dialogs shown. */
	static void messagesDeLaCaisse(String... lignes) throws Exception {
		// Counts the dialogs already shown, so only the new ones are checked. The lines are sent
		// in UTF-8, one per message, and each must show up as its own dialog, in order, with the
		// prefix.
		int avant = ShadowDialog.getShownDialogs().size();
		try (Socket socket = new Socket("127.0.0.1", 2000)) {
			socket.getOutputStream().write((String.join("\n", lignes) + "\n").getBytes(StandardCharsets.UTF_8));
		}
		attendre(() -> ShadowDialog.getShownDialogs().size() >= avant + lignes.length);
		for (int i = 0; i < lignes.length; i++) {
			AlertDialog message = (AlertDialog) ShadowDialog.getShownDialogs().get(avant + i);
			assertEquals("Message de la caisse Principale : " + lignes[i], shadowOf(message).getMessage().toString());
			cliquer(message, DialogInterface.BUTTON_POSITIVE);
		}
	}

	@Test
	public void lEcranDevantAfficheChaqueMessageDeLaCaisse() throws Exception {
		caisse("a$5$3$2$0$0$");
		ChoixTable choix = choixTable();
		// Waits until the screen is listening before messages are sent to it.
		attendre(() -> ChoixTable.serverSocket != null && !ChoixTable.serverSocket.isClosed());
		messagesDeLaCaisse("Table 4 prête", "Table 9 prête");
		MenuPrinicpal menu = menu(choix, "3");
		attendre(() -> MenuPrinicpal.serverSocket != null && !MenuPrinicpal.serverSocket.isClosed());
		messagesDeLaCaisse("Table 2 prête", "Table 3 prête");
		cliquer(menu.findViewById(R.id.button2));
		// button2, confirmed with the positive button, leads to Payement, which listens for
		// messages in its turn.
		cliquer(dialogue(), DialogInterface.BUTTON_POSITIVE);
		suivante(Payement.class);
		attendre(() -> Payement.serverSocket != null && !Payement.serverSocket.isClosed());
		messagesDeLaCaisse("Dessert table 5", "Café table 5");
	}

	@Test
	public void leFondSuitLOrientation() {
		MenuPrinicpal menu = menu("3");
		assertEquals(R.drawable.menuprinc, shadowOf(menu.findViewById(R.id.back).getBackground()).getCreatedFromResId());
		// Switching to landscape and recreating the menu screen gives it the menuprincipal2
		// background instead of menuprinc.
		RuntimeEnvironment.setQualifiers("+land");
		menu = (MenuPrinicpal) courante.configurationChange().get();
		assertEquals(R.drawable.menuprincipal2, shadowOf(menu.findViewById(R.id.back).getBackground()).getCreatedFromResId());
	}
}
