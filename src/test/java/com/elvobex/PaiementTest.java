/*
 * Runs the payment screen (Payement) of table 5 against the register stub. The tests cover the
 * total and tender names it shows, the ticket, partial and exact payments through the change
 * dialog, and paying without that dialog. They also cover printing, the demonstration notice and
 * the failures when the register stops. After paying, a test polls the register until nothing is
 * due, then reads its ticket to see how each tender was recorded.
 */
package com.elvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.elvobex.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PaiementTest extends AppliTest {
	Payement paiement;

	/** Table 5 (3 covers) has a Café and a Tarte, 7.00: the waiter cashes it from the main menu. */
	Payement paiement() {
		encaisser();
		paiement = suivante(Payement.class);
		attendre(() -> texte(R.id.afficheprix).length() > 0);
		return paiement;
	}

	void encaisser() {
		// CaissePrincipale reads these as product 0 (0 × 4 + 0) and product 5 (1 × 4 + 1), both
		// for table 5 with 3 covers.
		caisse("a$5$3$2$0$0$");
		caisse("a$5$3$2$1$1$");
		MenuPrinicpal menu = menu("3");
		cliquer(menu.findViewById(R.id.button2));
		cliquer(dialogue(), DialogInterface.BUTTON_POSITIVE);
		attendreEcran();
	}

	String texte(int id) {
		return ((TextView) paiement.findViewById(id)).getText().toString();
	}

	void preference(String cle, boolean valeur) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(cle, valeur).commit();
	}

	/** The change dialog: taps its keys. */
	static void rendu(int... touches) {
		// Always takes the newest dialog, so each call must follow the tap that opened the dialog
		// it means to press.
		Dialog rendu = ShadowDialog.getLatestDialog();
		for (int touche : touches)
			rendu.findViewById(touche).performClick();
	}

	static String aPayer() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.aPayer)).getText().toString();
	}

	void attendreEncaissee() {
		// The stub answers total;0 only once its recorded payments cover the lines' total, so this
		// returns after the last tender is stored.
		attendre(() -> "total;0".equals(caisse("total$5$3$2$")));
	}

	@Test
	public void leTotalLesModesEtLeTicketViennentDeLaCaisse() {
		paiement();
		assertEquals("Total : 7.00 €", texte(R.id.afficheprix));
		assertEquals("Chèque", texte(R.id.payement1));
		assertEquals("Carte", texte(R.id.payement2));
		assertEquals("Bon d'achat", texte(R.id.payement3));
		assertEquals("Espèces", texte(R.id.payementlong));
		cliquer(paiement.findViewById(R.id.voir_ticket));
		assertTrue(champ(dialogue()).getText().toString().contains("1 Café  1.50\n1 Tarte  5.50\nTotal : 7.00"));
	}

	@Test
	public void sansLeTotalLesModesRestentInactifs() throws Exception {
		encaisser();
		// Stopped after the table is cashed but before the payment screen asks for its total, so
		// that request fails.
		caisse.stop();
		paiement = suivante(Payement.class);
		attendreToast("Echec envoi");
		assertFalse(paiement.findViewById(R.id.payement1).isClickable());
	}

	@Test
	public void enPaysageLeTicketSAfficheALEcran() {
		RuntimeEnvironment.setQualifiers("+land");
		paiement();
		attendre(() -> texte(R.id.layout_ticket_list).contains("1 Tarte  5.50"));
	}

	@Test
	public void unPaiementPartielSeCompleteDansUnAutreMode() {
		paiement();
		cliquer(paiement.findViewById(R.id.payement1));
		assertEquals("7.00", aPayer());
		// Pays 5.00 of the 7.00 by cheque, leaving 2.00, as the next message shows.
		rendu(R.id.button5, R.id.encaissement);
		assertEquals("Reste à Payer : 2.00 €", messageDialogue());
		cliquer(dialogue(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, paiement.findViewById(R.id.textOne).getVisibility());
		cliquer(paiement.findViewById(R.id.payementlong));
		assertEquals("2.00", aPayer());
		// Ten euros tendered for 2.00 due gives 8.00 back, yet the register records es 2.00, the
		// amount owed, not the note.
		rendu(R.id.button10euro, R.id.encaissement);
		assertEquals("Total à rendre : 8.00 €", messageDialogue());
		cliquer(dialogue(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(paiement.isFinishing());
		attendreEncaissee();
		// Tenders of 500 and 200 cents bring the stub's paid sum to 700, the total, so its ticket
		// ends with Encaissée.
		assertTrue(caisse("d$5$3$2$").contains("Payé ch 5.00\nPayé es 2.00\nEncaissée"));
	}

	@Test
	public void leMontantExactTermine() {
		paiement();
		cliquer(paiement.findViewById(R.id.payement2));
		// C clears the 9, so exactly 7.00 is tendered and collecting it finishes the screen at
		// once.
		rendu(R.id.button9, R.id.buttonC, R.id.button7, R.id.buttonPoint, R.id.button0, R.id.button0);
		assertEquals("7.00", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.recuPayement)).getText().toString());
		rendu(R.id.encaissement);
		assertTrue(paiement.isFinishing());
		attendreEncaissee();
	}

	@Test
	public void laTotaliteTermine() {
		paiement();
		cliquer(paiement.findViewById(R.id.payement3));
		rendu(R.id.totalite);
		assertTrue(paiement.isFinishing());
		attendreEncaissee();
		// The stub turns a bare ba message into a tender of everything due, here ba:7.00.
		assertTrue(caisse("d$5$3$2$").contains("Payé ba 7.00"));
	}

	@Test
	public void sansRenduLeModeReglesToutLeReste() {
		// With p4 off, tapping Espèces pays the whole rest without the change dialog.
		preference("p4", false);
		paiement();
		cliquer(paiement.findViewById(R.id.payementlong));
		assertTrue(paiement.isFinishing());
		attendreEncaissee();
		assertTrue(caisse("d$5$3$2$").contains("Payé es 7.00"));
	}

	@Test
	public void unPaiementQuiNArrivePasLeDit() throws Exception {
		// With p1 off, the cheque tap sends its tender at once, so the stopped register shows up
		// as a send failure.
		preference("p1", false);
		paiement();
		caisse.stop();
		cliquer(paiement.findViewById(R.id.payement1));
		attendreToast("Echec envoi");
	}

	@Test
	public void leTicketSImprime() throws Exception {
		preference("impWifi1", true);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("impTicket", "127.0.0.1").commit();
		FutureTask<String> imprime = imprimante();
		paiement();
		String ticket = imprime.get(5, TimeUnit.SECONDS);
		assertTrue(ticket, ticket.contains("Table 5 - 3 couverts\n") && ticket.contains("1 Tarte  5.50\nTotal : 7.00"));
	}

	@Test
	public void laVersionDeDemonstrationPermetDeNousContacter() throws Exception {
		paiement();
		attendre(() -> dialogue() != null && "Ceci est une version de démonstration".equals(shadowOf(dialogue()).getTitle().toString()));
		AlertDialog demo = dialogue();
		cliquer(demo, DialogInterface.BUTTON_POSITIVE);
		Dialog contact = ShadowDialog.getLatestDialog();
		((TextView) contact.findViewById(R.id.infoNom)).setText("Martin");
		((TextView) contact.findViewById(R.id.infoMessage)).setText("Rappelez-moi");
		cliquer(contact.findViewById(R.id.btnValiderInfo));
		attendreToast("Message envoyé avec succes");

		caisse.stop();
		// The click that follows expects the demonstration dialog to be showing again after this
		// pause and resume.
		courante.pause().resume();
		cliquer(dialogue(), DialogInterface.BUTTON_POSITIVE);
		cliquer(ShadowDialog.getLatestDialog().findViewById(R.id.btnValiderInfo));
		attendreToast("Echec envoi message, merci de recomencer ulterieurement");
	}
}
