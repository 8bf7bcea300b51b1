/*
 * Checks the waiter screen (Serveur) against the register stub. The tests cover the bluetooth
 * printer question and its help at opening, a waiter whose code is asked again until it is right,
 * a waiter without a code, and a stopped register.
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

@RunWith(RobolectricTestRunner.class)
public class ServeurTest extends AppliTest {

	Serveur serveur() {
		lancer();
		return suivante(Serveur.class);
	}

	@Test
	public void laQuestionImprimanteEtSonAideSAffichentALOuverture() {
		serveur();
		assertEquals("Utilisez vous une imprimante bluetooth ?", messageDialogue());
		cliquer(dialogue(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(champ(dialogue()).getText().toString().contains("Imprimante ticket"));
		cliquer(dialogue(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Utilisez vous une imprimante bluetooth ?", messageDialogue());
	}

	@Test
	public void unCodeFauxRedemandeLeCodeEtLeBonOuvreLesTables() {
		Serveur serveur = serveur();
		cliquer(dialogue(), DialogInterface.BUTTON_NEGATIVE);
		serveur.findViewById(R.id.serveur1).performClick();
		attendre(() -> dialogue() != null);
		assertEquals("Alice entrez votre code", shadowOf(dialogue()).getTitle().toString());
		// Only a matching code lets the waiter through; a wrong one opens a new dialog, hence the
		// wait for a different dialog.
		champ(dialogue()).setText("0000");
		DialogInterface premier = dialogue();
		cliquer(dialogue(), DialogInterface.BUTTON_POSITIVE);
		attendre(() -> dialogue() != null && dialogue() != premier);
		champ(dialogue()).setText("1234");
		cliquer(dialogue(), DialogInterface.BUTTON_POSITIVE);
		suivante(ChoixTable.class);
		// Holds the waiter's number counted from 1, the number the stub's code and code1 messages
		// turn into codes[n - 1].
		assertEquals("1", Serveur.serveur);
	}

	@Test
	public void unServeurSansCodeVaAuxTables() {
		choixTable();
		assertEquals("2", Serveur.serveur);
	}

	@Test
	public void sansCaisseLeServeurLeDit() throws Exception {
		Serveur serveur = serveur();
		caisse.stop();
		serveur.findViewById(R.id.serveur2).performClick();
		attendreToast("Echec envoi");
	}
}
