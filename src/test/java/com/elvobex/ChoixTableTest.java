/*
 * Tests the table choice screen against the register server. It covers the 1 to 100 range check,
 * covers taken from the register, working without a table, the list of current tables, a register
 * that never answers, and the gestionTable settings "3" and "1". gestionTable writes the
 * preference before the login.
 */
package com.elvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.TextView;

import caisse.CaissePrincipale;
import com.elvobex.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class ChoixTableTest extends AppliTest {

	void gestionTable(String valeur) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gestionTable", valeur).commit();
	}

	static String texte(MenuPrinicpal menu, int id) {
		return ((TextView) menu.findViewById(id)).getText().toString();
	}

	@Test
	public void unNumeroHorsDeUnACentEstRefuse() {
		ChoixTable choix = choixTable();
		// Both a number above 100 and a non-number are refused, and no screen is started.
		for (String numero : new String[] { "101", "abc" }) {
			((TextView) choix.findViewById(R.id.edit_table2)).setText(numero);
			cliquer(choix.findViewById(R.id.valid_table));
			assertEquals("Veuillez entrer un numero de table entre 1 à 100", messageDialogue());
			cliquer(dialogue(), DialogInterface.BUTTON_POSITIVE);
		}
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void uneTableReprendLesCouvertsDeLaCaisse() {
		gestionTable("2");
		// A key tap for table 5 with 3 covers by waiter 2, on column 0 and row 0, so the register
		// already knows table 5 when it is chosen.
		caisse("a$5$3$2$0$0$");
		ChoixTable choix = choixTable();
		assertNull(dialogue());
		((TextView) choix.findViewById(R.id.edit_table2)).setText("5");
		choix.findViewById(R.id.valid_table).performClick();
		attendre(() -> dialogue() != null);
		assertEquals("3", champ(dialogue()).getText().toString());
		cliquer(dialogue(), DialogInterface.BUTTON_NEGATIVE);
		MenuPrinicpal menu = suivante(MenuPrinicpal.class);
		assertEquals("Table N° : 5", texte(menu, R.id.textView1));
		assertEquals("3 couverts", texte(menu, R.id.textView2));
	}

	@Test
	public void sansTable() {
		cliquer(choixTable().findViewById(R.id.sans_table));
		MenuPrinicpal menu = suivante(MenuPrinicpal.class);
		assertEquals("Pas de table", texte(menu, R.id.textView1));
		assertEquals("Aucun couvert", texte(menu, R.id.textView2));
	}

	@Test
	public void lesTablesEnCoursViennentDeLaCaisse() {
		ChoixTable choix = choixTable();
		// Filled by the screen's request to the register; null until the reply has come.
		attendre(() -> choix.numTableEnCours != null);
		cliquer(choix.findViewById(R.id.tableEnCours));
		assertEquals("Aucune Table en cours", toast());

		caisse("a$7$2$2$0$0$");
		caisse("a$5$4$2$0$0$");
		// Cleared first, so the wait after pause and resume sees the list fetched with tables 7
		// and 5.
		choix.numTableEnCours = null;
		courante.pause().resume();
		attendre(() -> choix.numTableEnCours != null);
		cliquer(choix.findViewById(R.id.tableEnCours));
		assertEquals(3, shadowOf(dialogue()).getItems().length);
		// Item 2 picks table 7, whose dialog is prefilled with the 2 covers sent for it.
		shadowOf(dialogue()).clickOnItem(2);
		attendre(() -> dialogue() != null && "2".equals(champ(dialogue()).getText().toString()));
		cliquer(dialogue(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Table N° : 7", texte(suivante(MenuPrinicpal.class), R.id.textView1));
	}

	@Test
	public void uneCaisseQuiNeRepondPasNeBloquePasLeChoix() throws Exception {
		connecter();
		caisse.stop();
		ChoixTable choix;
		// A socket on the register's port that accepts connections but never answers. The list
		// stays empty, and the request the screen sent there is read back as "demande$".
		try (ServerSocket muette = new ServerSocket(CaissePrincipale.PORT)) {
			choix = suivante(ChoixTable.class);
			cliquer(choix.findViewById(R.id.tableEnCours));
			assertEquals("Aucune Table en cours", toast());
			try (Socket demande = muette.accept()) {
				demande.setSoTimeout(5000);
				assertEquals("demande$", new String(demande.getInputStream().readAllBytes()));
			}
		}
		((TextView) choix.findViewById(R.id.edit_table2)).setText("5");
		cliquer(choix.findViewById(R.id.valid_table));
		attendreToast("Echec envoi");
		// Once the silent socket is closed, validating table 5 fails with a toast, and the button
		// stays usable.
		assertTrue(choix.findViewById(R.id.valid_table).isClickable());
	}

	@Test
	public void sansTablesLeClavierSOuvreDirectement() {
		gestionTable("3");
		ChoixTable choix = choixTable();
		suivante(ClavierActivity.class);
		// With "3" the keyboard opens at once with table "0", and the next onResume of the choice
		// screen finishes it.
		assertEquals("0", ChoixTable.num_table);
		choix.onResume();
		assertTrue(choix.isFinishing());
	}

	@Test
	public void laQuestionDesTablesMeneAuClavierSurNon() {
		gestionTable("1");
		choixTable();
		// With "1" the screen asks whether to use tables, and "no" leads straight to the keyboard.
		assertEquals("Desirez vous utiliser les tables ? ", messageDialogue());
		cliquer(dialogue(), DialogInterface.BUTTON_NEGATIVE);
		suivante(ClavierActivity.class);
	}
}
