/*
 * Tests the launcher: the waiter buttons come from the register's reply; without a register a
 * toast is shown and no screen opens; the settings stay reachable, and a resume retries once the
 * register is back.
 */
package com.elvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import com.elvobex.main.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemarrageTest extends AppliTest {

	@Test
	public void leDemarrageOuvreLesServeursDeLaCaisse() {
		lancer();
		Serveur serveur = suivante(Serveur.class);
		assertEquals("Alice", ((Button) serveur.findViewById(R.id.serveur1)).getText().toString());
		assertEquals("Chloé", ((Button) serveur.findViewById(R.id.serveur4)).getText().toString());
		// The visibility of each waiter button follows the names in the register's reply.
		assertEquals(View.INVISIBLE, serveur.findViewById(R.id.serveur3).getVisibility());
		assertEquals(View.VISIBLE, serveur.findViewById(R.id.serveur8).getVisibility());
	}

	@Test
	public void sansCaisseLeDemarrageLeDitEtReessaieAuRetour() throws Exception {
		caisse.stop();
		SmartCaisse debut = lancer();
		attendreToast("Echec connexion");
		assertNull(shadowOf(app).getNextStartedActivity());
		// The settings can still be opened from the launcher while the register is down.
		EcransTest.menu(debut, R.id.menu_settings, "Préférences");
		assertEquals(MesPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		caisse.start();
		// Pause and resume run SmartCaisse.onResume again, which asks the restarted register and
		// opens Serveur.
		courante.pause().resume();
		suivante(Serveur.class);
	}
}
