/*
 * Tests the keyboard for table 5 with 2 covers against the register server's six keys. It covers
 * key colours, simple keys added to the ticket, choice dialogs for a side dish, a cooking and a
 * two-step formula, deletion by long press, product photos, kitchen printing to local port 9100
 * and the failure toast.
 */
package com.elvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvobex.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ClavierTest extends AppliTest {
	ClavierActivity clavier;

	/** Table 5 with 2 covers: the keyboard, once its keys have come from the register. */
	ClavierActivity clavier() {
		cliquer(menu("2").findViewById(R.id.button1));
		clavier = suivante(ClavierActivity.class);
		GridView grille = (GridView) clavier.findViewById(R.id.gridView);
		// Six children means the "clavier" reply has been laid out; positions follow row * 4 +
		// column.
		attendre(() -> grille.getChildCount() == 6);
		return clavier;
	}

	Button touche(int position) {
		return (Button) ((GridView) clavier.findViewById(R.id.gridView)).getChildAt(position);
	}

	String ticket() {
		return ((TextView) clavier.findViewById(R.id.layout_ticket_list)).getText().toString();
	}

	void attendreTicket(String texte) {
		attendre(() -> ticket().contains(texte));
	}

	/** Checks the choices at these rows of the dialog that asks for them, then Ok. */
	static void choisir(String titre, int... lignes) {
		// Waits for the dialog by title because it appears only after a worker thread's reply.
		// Each clickOnItem toggles one row of the multiple choice.
		attendre(() -> dialogue() != null && titre.equals(shadowOf(dialogue()).getTitle().toString()));
		AlertDialog dialogue = dialogue();
		for (int ligne : lignes)
			shadowOf(dialogue).clickOnItem(ligne);
		cliquer(dialogue, DialogInterface.BUTTON_POSITIVE);
	}

	void appuiLong(int position, int choix) {
		touche(position).performLongClick();
		// Non-null items single out the long-press list from the dialogs that have only a message.
		attendre(() -> dialogue() != null && shadowOf(dialogue()).getItems() != null);
		shadowOf(dialogue()).clickOnItem(choix);
	}

	@Test
	public void lesTouchesPrennentLeursCouleurs() {
		clavier();
		assertEquals("Café", touche(0).getText().toString());
		// Colours are applied as a MULTIPLY filter on the current state of the key's background.
		assertEquals(new PorterDuffColorFilter(Color.parseColor("#FFE0B2"), PorterDuff.Mode.MULTIPLY), touche(0).getBackground().getCurrent().getColorFilter());
		assertEquals(new PorterDuffColorFilter(Color.parseColor("#C5CAE9"), PorterDuff.Mode.MULTIPLY), touche(4).getBackground().getCurrent().getColorFilter());
	}

	@Test
	public void sansCouleurLesTouchesOntLeFondCommun() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("couleur", false).commit();
		clavier();
		assertEquals("Formule", touche(4).getText().toString());
		// With "couleur" off, every key uses the boutoncomm drawable.
		assertEquals(R.drawable.boutoncomm, shadowOf(touche(4).getBackground()).getCreatedFromResId());
	}

	@Test
	public void uneToucheSAjouteAuTicket() {
		clavier();
		cliquer(touche(0));
		attendreTicket("1 Café  1.50\nTotal : 1.50");
		assertTrue(ticket().startsWith("Table 5 - 2 couverts\n"));
	}

	@Test
	public void unAccompagnementSeChoisit() {
		clavier();
		cliquer(touche(3));
		choisir("Poulet", 0, 2);
		attendreTicket("1 Poulet  12.00\n   Frites\n   Riz\n");
		// The toast shows the choice summary posted with case 2: both chosen rows, each on its own
		// "- " line.
		assertEquals("\n\n- Frites\n- Riz", toast());
	}

	@Test
	public void uneCuissonSeChoisit() {
		clavier();
		cliquer(touche(2));
		choisir("Steak", 1);
		attendreTicket("1 Steak  14.00\n   Saignant\n");
	}

	@Test
	public void uneFormuleDemandeSesPlatsLUnApresLAutre() {
		clavier();
		cliquer(touche(4));
		// The first choice brings back a second dialog with the same title, and the ticket is
		// complete only after the second choice.
		choisir("Formule", 0);
		attendreTicket("Entrée : Salade");
		choisir("Formule", 1);
		attendreTicket("1 Formule  18.00\n   Entrée : Salade\n   Plat : Poisson\n");
	}

	@Test
	public void supprimerRetireUnProduit() {
		clavier();
		cliquer(touche(0));
		attendreTicket("Total : 1.50");
		cliquer(touche(0));
		attendreTicket("Total : 3.00");
		// Item 0 of the long-press list deletes one Café of the two, bringing the total from 3.00
		// back to 1.50.
		appuiLong(0, 0);
		attendreTicket("1 Café  1.50\nTotal : 1.50");
	}

	@Test
	public void unePhotoPriseSeRevoit() {
		clavier();
		// Position 5 is "Tarte", the name the photo is stored under. Item 1 views the photo and
		// item 2 launches the camera.
		appuiLong(5, 1);
		attendreToast("Pas de photo");
		appuiLong(5, 2);
		attendre(() -> shadowOf(clavier).peekNextStartedActivityForResult() != null);
		Intent camera = shadowOf(clavier).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// Delivers a 40 by 30 bitmap to onActivityResult, which saves it; the width read back from
		// the dialog proves the same picture was stored and decoded.
		shadowOf(clavier).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", image));
		appuiLong(5, 1);
		attendre(() -> dialogue() != null && "Tarte".equals(shadowOf(dialogue()).getTitle().toString()));
		BitmapDrawable photo = (BitmapDrawable) ((ImageView) shadowOf(dialogue()).getView()).getDrawable();
		assertEquals(40, photo.getBitmap().getWidth());
	}

	@Test
	public void leBonDeCuisineSImprime() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("impWifi2", true).putString("impCuisine", "127.0.0.1").commit();
		// Listening before the keyboard opens, so the print connection made after "cuisine" is
		// accepted.
		FutureTask<String> imprime = imprimante();
		clavier();
		cliquer(touche(2));
		choisir("Steak", 2);
		attendreTicket("A point");
		cliquer(clavier.findViewById(R.id.envoi_cuisinee));
		String bon = imprime.get(5, TimeUnit.SECONDS);
		assertTrue(bon, bon.contains("Table 5 - 2 couverts\n") && bon.contains("1 Steak\n   A point\n"));
	}

	@Test
	public void sansCaisseLaToucheLeDit() throws Exception {
		clavier();
		// With the register stopped, a tap makes envoi post 13.
		caisse.stop();
		cliquer(touche(0));
		attendreToast("Echec envoi");
	}
}
