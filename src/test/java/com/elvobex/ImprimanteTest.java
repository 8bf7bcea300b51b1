/*
 * Drives the printer choice screen (printer) against the Finder stub. That stub finds whatever the
 * system property epson.printers lists at each poll. The helper choisir replays a screen's request
 * for a result by hand: it builds printer from the recorded intent, taps a row and hands printer's
 * result back to the screen. The tests then read what that screen saved in the default shared
 * preferences.
 */
package com.elvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.elvobex.main.R;
import com.elvobex.printer.printer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ImprimanteTest extends AppliTest {

	/**
	 * Runs after every test, so the next one starts with no printers found and Finder.start
	 * failing, as it would with no network.
	 */
	@After
	public void sansImprimantes() {
		System.clearProperty("epson.printers");
	}

	static String adresse(ListView liste, int ligne) {
		return ((TextView) liste.getChildAt(ligne).findViewById(R.id.Address)).getText().toString();
	}

	/** Opens the printer screen from the screen's menu item and taps the address at that row. */
	static void choisir(Activity ecran, int item, String titre, int ligne, String... trouvees) {
		EcransTest.menu(ecran, item, titre);
		ShadowActivity.IntentForResult demande = shadowOf(ecran).getNextStartedActivityForResult();
		ActivityController<printer> c = Robolectric.buildActivity(printer.class, demande.intent).setup();
		ListView liste = (ListView) c.get().findViewById(R.id.listView_printerlist);
		// Waits until discovery has filled one row per expected address and the first row matches,
		// so the click below lands on a real row.
		attendre(() -> liste.getChildCount() == trouvees.length && adresse(liste, 0).equals(trouvees[0]));
		shadowOf(liste).performItemClick(ligne);
		ShadowActivity resultat = shadowOf(c.get());
		assertTrue(c.get().isFinishing());
		shadowOf(ecran).receiveResult(demande.intent, resultat.getResultCode(), resultat.getResultIntent());
		c.pause().stop().destroy();
	}

	@Test
	public void chaqueEcranEnregistreSesImprimantes() {
		System.setProperty("epson.printers", "127.0.0.2, 127.0.0.3");
		menu("3");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
		for (Class<? extends Activity> classe : new Class[] { Serveur.class, ChoixTable.class, MenuPrinicpal.class }) {
			// Cleared before each screen, so the values checked below can only have been written
			// by that screen.
			preferences.edit().clear().commit();
			Activity ecran = ecran(classe).get();
			choisir(ecran, R.id.menu_settings2, "Imprimante ticket", 1, "127.0.0.2", "127.0.0.3");
			choisir(ecran, R.id.menu_settings3, "Imprimante cuisine", 0, "127.0.0.2", "127.0.0.3");
			assertEquals("127.0.0.3", preferences.getString("impTicket", null));
			assertEquals("127.0.0.2", preferences.getString("impCuisine", null));
			assertTrue(preferences.getBoolean("impWifi1", false) && preferences.getBoolean("impWifi2", false));
		}
	}

	@Test
	public void laListeSuitLesImprimantesTrouvees() {
		System.setProperty("epson.printers", "127.0.0.2,127.0.0.3");
		ActivityController<printer> c = Robolectric.buildActivity(printer.class).setup();
		ListView liste = (ListView) c.get().findViewById(R.id.listView_printerlist);
		attendre(() -> liste.getChildCount() == 2);
		// Finder reads the property at every poll, so changing it while the screen is open must
		// replace the rows.
		System.setProperty("epson.printers", "127.0.0.4,127.0.0.5");
		attendre(() -> adresse(liste, 0).equals("127.0.0.4") && adresse(liste, 1).equals("127.0.0.5"));
		c.pause().stop().destroy();
	}

	@Test
	public void sansReseauLaDecouverteLeDit() {
		// No epson.printers here, so Finder.start throws EpsonIoException with status NO_NETWORK
		// and the screen reports it in a dialog.
		ActivityController<printer> c = Robolectric.buildActivity(printer.class).setup();
		assertTrue(messageDialogue().contains("start"));
		c.pause().stop().destroy();
	}
}
