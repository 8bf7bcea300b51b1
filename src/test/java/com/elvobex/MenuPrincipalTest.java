/*
 * Checks the main menu of table 5, opened through menu("3"). The tests change the covers through a
 * dialog and check the buttons that leave it for the table choice, the keypad and the payment. One
 * test checks that the settings button shows a popup menu.
 */
package com.elvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.elvobex.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
public class MenuPrincipalTest extends AppliTest {

	@Test
	public void lesCouvertsSeModifient() {
		MenuPrinicpal menu = menu("3");
		assertEquals("Table N° : 5", ChoixTableTest.texte(menu, R.id.textView1));
		cliquer(menu.findViewById(R.id.button4));
		assertEquals("3", champ(dialogue()).getText().toString());
		champ(dialogue()).setText("4");
		cliquer(dialogue(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("4 couverts", ChoixTableTest.texte(menu, R.id.textView2));
		assertEquals("Changement éffectué", toast());
	}

	@Test
	public void changerDeTableRevientAuChoixDesTables() {
		MenuPrinicpal menu = menu("3");
		cliquer(menu.findViewById(R.id.button3));
		assertTrue(menu.isFinishing());
	}

	@Test
	public void ajoutArticleOuvreLeClavier() {
		MenuPrinicpal menu = menu("3");
		cliquer(menu.findViewById(R.id.button1));
		suivante(ClavierActivity.class);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void leBoutonParametresOuvreLeMenu() {
		// With no hardware menu key, the settings button has to show its menu as a popup window,
		// which is what the assertion looks for.
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		cliquer(menu("3").findViewById(R.id.button5));
		assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
	}

	@Test
	public void encaisserOuvreLePaiementSeulementSIlResteAPayer() {
		MenuPrinicpal menu = menu("3");
		cliquer(menu.findViewById(R.id.button2));
		// Table 5 has no line yet, so nothing is due and the payment screen must not open.
		cliquer(dialogue(), DialogInterface.BUTTON_POSITIVE);
		attendreToast("Table déja encaissée");

		// CaissePrincipale reads this as product 0 (row 0 × 4 + column 0) for table 5 with 3
		// covers, so an amount becomes due.
		caisse("a$5$3$2$0$0$");
		cliquer(menu.findViewById(R.id.button2));
		cliquer(dialogue(), DialogInterface.BUTTON_POSITIVE);
		suivante(Payement.class);
		assertTrue(menu.isFinishing());
	}
}
