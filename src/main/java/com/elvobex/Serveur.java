/*
 * Shows a sign-in screen of up to eight staff buttons labelled from SmartCaisse.serveurNom, and
 * lets the tapped person on to the table-choice screen after a server check. Each onResume builds
 * a fresh serveurConnexion to SmartCaisse.adresse, or closes the screen when quitter is set or
 * SmartCaisse.actif is false. A tap sends "code$N$" on a worker thread, and the second ';' field
 * of the reply decides, through progressHandler, whether ChoixTable opens at once or a code dialog
 * appears. That code is then sent as "code1$N$CODE$", and the same handler routes the answer. A
 * printer question opens at creation, and menu entries open screens whose chosen printer addresses
 * are saved in the default shared preferences on return.
 */
package com.elvobex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvobex.connexion.serveurConnexion;
import com.elvobex.main.R;
import com.elvobex.printer.printer;

public class Serveur extends Activity {
	serveurConnexion connexion;
	/**
	 * Label of the last tapped button, shown in the title of the code() dialog.
	 */
	String serveurName;
	/**
	 * Slot number "1" to "8" of the last tapped button; code() places it between the first pair of
	 * '$' in the code request.
	 */
	static String serveur;
	static String messageCaisse;
	String retour;
	Context mcontext;
	static String[] serveurNom;
	static boolean accesserveur;
	Button serveur1, serveur2, serveur3, serveur4, serveur5, serveur6, serveur7, serveur8;
	/**
	 * Reply to the last request, split on ';' and written from worker threads; only index 1 is
	 * ever read.
	 */
	String[] message_recu;
	/**
	 * Checked in onResume: while it is true, the screen closes instead of connecting.
	 */
	static boolean quitter = false;
	private Myapp app;
	private RelativeLayout layout;
	private int bgid = R.drawable.identifiezvous;
	private int layoutid = R.id.back;
	private ImageView img;
	/**
	 * Set true in onCreate and again each time ChoixTable is opened.
	 */
	static boolean demandeChoixTable = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only extra-large screens are locked to landscape, following the sensor between the two
		// landscape directions; other sizes keep the default orientation.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		setContentView(R.layout.serveur_large);
		app = (Myapp)getApplication();
		PreferenceManager.getDefaultSharedPreferences(this);
		demandeChoixTable = true;
		mcontext = this;
		serveur1=(Button)findViewById(R.id.serveur1);
		serveur2=(Button)findViewById(R.id.serveur2);
		serveur3=(Button)findViewById(R.id.serveur3);
		serveur4=(Button)findViewById(R.id.serveur4);
		serveur5=(Button)findViewById(R.id.serveur5);
		serveur6=(Button)findViewById(R.id.serveur6);
		serveur7=(Button)findViewById(R.id.serveur7);
		serveur8=(Button)findViewById(R.id.serveur8);
		
		// Only the array reference is assigned, so the labels are whatever SmartCaisse holds when
		// onCreate runs.
		serveurNom = SmartCaisse.serveurNom;
		
		// A one-character name marks an unused slot. View.INVISIBLE hides the button but keeps its
		// place in the layout. serveurNom must hold at least eight non-null entries.
		if (serveurNom[0].length() == 1)
			serveur1.setVisibility(View.INVISIBLE);
		else
			serveur1.setText(serveurNom[0]);
		if (serveurNom[1].length() == 1)
			serveur2.setVisibility(View.INVISIBLE);
		else
			serveur2.setText(serveurNom[1]);
		if (serveurNom[2].length() == 1)
			serveur3.setVisibility(View.INVISIBLE);
		else
			serveur3.setText(serveurNom[2]);
		if (serveurNom[3].length() == 1)
			serveur4.setVisibility(View.INVISIBLE);
		else
			serveur4.setText(serveurNom[3]);
		if (serveurNom[4].length() == 1)
			serveur5.setVisibility(View.INVISIBLE);
		else
			serveur5.setText(serveurNom[4]);
		if (serveurNom[5].length() == 1)
			serveur6.setVisibility(View.INVISIBLE);
		else
			serveur6.setText(serveurNom[5]);
		if (serveurNom[6].length() == 1)
			serveur7.setVisibility(View.INVISIBLE);
		else
			serveur7.setText(serveurNom[6]);
		if (serveurNom[7].length() == 1)
			serveur8.setVisibility(View.INVISIBLE);
		else
			serveur8.setText(serveurNom[7]);


		// on crée un écouteur sur les boutons 1 à 8
		
			
			serveur1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					serveur = "1";
					serveurName = serveurNom[0];
					// The request carries the slot number, here "code$1$"; verificationCode
					// decides from the reply whether a code must be entered.
					verificationCode("code$1$");
					
				}
			});

			serveur2.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					serveurName = serveurNom[1];
					serveur = "2";
					verificationCode("code$2$");
					
				}
			});
			serveur3.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					serveurName = serveurNom[2];
					serveur = "3";
					verificationCode("code$3$");
					
				}
			});
			serveur4.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					serveur = "4";
					// serveurName is set after the request starts, but progressHandler delivers
					// the reply on the main thread only after this onClick returns, so code()
					// still sees the new name.
					verificationCode("code$4$");
					serveurName = serveurNom[3];
				}
			});
			serveur5.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					serveurName = serveurNom[4];
					serveur = "5";
					verificationCode("code$5$");
					
				}
			});
			serveur6.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					serveur = "6";
					verificationCode("code$6$");
					serveurName = serveurNom[5];
				}
			});
			serveur7.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					serveurName = serveurNom[6];
					serveur = "7";
					verificationCode("code$7$");
					
				}
			});
			serveur8.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					serveurName = serveurNom[7];
					serveur = "8";
					verificationCode("code$8$");
					
				}
			});

			// The printer question is asked once per onCreate, not on each resume.
			messageImprimante();

		}

		//----------------
		// Les Alerts-----
		//----------------


		public void messageImprimante(){
			// Oui and Non only close the dialog and store nothing. Info opens aide(), whose Ok
			// reopens this question, so the user comes back here until Oui or Non is chosen.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Imprimante")
			.setMessage("Utilisez vous une imprimante bluetooth ?");
			alert.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();

				}
			});
			alert.setNegativeButton("Non", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.setNeutralButton("Info", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					aide();
					dialog.cancel();
				}
			});
			alert.show();
		}

		public void aide(){
			AlertDialog.Builder alert1 = new AlertDialog.Builder(this);
			final LayoutInflater factory = LayoutInflater.from(this);             
			final View alertDialogView = factory.inflate(R.layout.imprimante, null);
			alert1.setTitle("Imprimante");
			alert1.setView(alertDialogView);
			alert1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					// Reopens the printer question, so the help screen leads back to it rather
					// than ending the prompt.
					messageImprimante();
				}
			});

			alert1.show();
		}



		@Override
		protected void onResume() {
			layout = (RelativeLayout) findViewById(layoutid);
			// Both orientations pick the same drawable, so the background does not change on
			// rotation.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				bgid = R.drawable.identifiezvous;
			} 
			else {
				bgid = R.drawable.identifiezvous;
			}
			app.setBackground(layout, bgid);
			accesserveur = false;
			// A new serveurConnexion is made on every resume, so requests go to the current
			// SmartCaisse.adresse. Otherwise finish() is called and connexion keeps its earlier
			// value.
			if (quitter == false && SmartCaisse.actif == true) {
				connexion = new serveurConnexion();
				connexion.adressIP(SmartCaisse.adresse);
			}
			else{
				this.finish();
			}
			super.onResume();
		}

		/**
		 * Sends envoi on a worker thread so the call does not block the UI, then reports through
		 * progressHandler. If reply field 1 equals "1" (any case), message 2 opens the code
		 * dialog; any other value sends message 1, straight to ChoixTable. A reply "x;1" splits to
		 * ["x","1"] and asks for a code. A reply with no ';' makes index 1 throw, and like a send
		 * failure it becomes message 3.
		 */
		public void verificationCode(final String envoi)
		{
			Thread thread = new Thread(){
				@Override
				public void run(){
					try 
					{	
						message_recu = connexion.EnvoiServeur(envoi).split(";");
						if(message_recu[1].equalsIgnoreCase("1")){
							progressHandler.sendEmptyMessage(2);
						}
						else{
							progressHandler.sendEmptyMessage(1);
						}
					}
					catch (Exception e) {
						progressHandler.sendEmptyMessage(3);
						

					}	
				};

			};
			thread.start();
		}
		/**
		 * Built on the main thread, so these cases can show dialogs and start activities. Code 1
		 * opens ChoixTable, 2 shows the code dialog and 3 shows an "Echec envoi" toast;
		 * verificationCode and code() both post here.
		 */
		Handler progressHandler = new Handler(){
			public void handleMessage(Message msg){
				switch (msg.what) {
				case 1:
					appel_main();
					break;
				case 2:
					code();
					break;
				case 3:
					Toast.makeText(mcontext, "Echec envoi", Toast.LENGTH_LONG).show();
					break;
				}
			}	
		};


		/**
		 * ChoixTable is started without finishing this screen, so coming back resumes here and
		 * onResume reconnects.
		 */
		public void appel_main(){
			Intent intent=new Intent(this, ChoixTable.class);
			startActivity(intent);
			demandeChoixTable = true;
		}
		
		/**
		 * Asks the tapped person for a code; TYPE_CLASS_PHONE brings up the phone keypad.
		 */
		public void code(){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(serveurName + " entrez votre code");
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_PHONE);
			alert.setView(input);

			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					final String mdpServeur= input.getText().toString();
					//---------------------------------------
					//------------enregistrement-------------
					Thread thread = new Thread(){
						@Override
						public void run(){
							try 
							{	
								
								// The sense of field 1 is the reverse of verificationCode: "1"
								// posts 1 and opens ChoixTable, while anything else posts 2 and
								// reopens this dialog for another try. With serveur "3" and code
								// 1234 the request is "code1$3$1234$".
								message_recu = connexion.EnvoiServeur("code1$"+serveur+"$"+mdpServeur+"$").split(";");
								if(message_recu[1].equalsIgnoreCase("1")){
									progressHandler.sendEmptyMessage(1);

								}
								else{
									progressHandler.sendEmptyMessage(2);
								}

							}
							catch (Exception e) {
								progressHandler.sendEmptyMessage(3);

							}	
						};

					};
					thread.start();      
				}
			});
			// Annuler only closes the dialog, leaving the person free to tap another button.
			alert.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.show();
		}


		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.activity_serveur, menu);
			return true;
		}


		/**
		 * sélection des options 
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			Log.e("voivi", ""+item.getItemId());
			switch (item.getItemId()) {
			case R.id.menu_settings:
				// Request 1000 has no branch in onActivityResult. Requests 2000 and 3000 open the
				// same printer screen and differ only in their request code.
				startActivityForResult(new Intent(this, MesPreferences.class), 1000);
				break;
			case R.id.menu_settings2:
				startActivityForResult(new Intent(this, printer.class), 2000);
				break;	
			case R.id.menu_settings3:
				startActivityForResult(new Intent(this, printer.class), 3000);
				break;	
			}	
			return super.onOptionsItemSelected(item);
		}
		/**
		 * Utilisation du bouton back qui permet de sortir du logiciel
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)  {
			// Only Back is acted on, and setCancelable(false) means the dialog closes only through
			// Oui or Non.
			if(keyCode == KeyEvent.KEYCODE_BACK){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Voulez vous quitter")
				.setCancelable(false)
				.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						
						finish();
						// SmartCaisse.actif is cleared after finish(), so any later onResume of
						// this screen would close it at once.
						SmartCaisse.actif = false;
					}
				})
				.setNegativeButton("Non", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			// Returns false for every key and never calls super.onKeyDown.
			return false;
		}
		@Override
			protected void onPause() {
				super.onPause();
			}
			@Override
			protected void onActivityResult(int requestCode, int resultCode,
					Intent data) {		

				// Request 2000 is the ticket printer and 3000 the kitchen printer. Both come back
				// from the same printer screen, and the request code alone picks the preference
				// key. RESULT_FIRST_USER means an address was chosen, and data must then carry
				// "ipaddress".
				if( requestCode == 2000){
					if(resultCode == RESULT_FIRST_USER){ 
						SharedPreferences appPrefs =PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor prefsEditor=appPrefs.edit();
						prefsEditor.putString("impTicket",data.getStringExtra("ipaddress"));
						// impWifi1 is set true whenever a ticket printer address is saved; request
						// 3000 does the same with impWifi2.
						prefsEditor.putBoolean("impWifi1", true);
						// commit() writes synchronously and returns only once the values are
						// stored.
						prefsEditor.commit();
					}
				}
				if( requestCode == 3000){
					if(resultCode == RESULT_FIRST_USER){ 
						SharedPreferences appPrefs =PreferenceManager.getDefaultSharedPreferences(this);
						SharedPreferences.Editor prefsEditor=appPrefs.edit();
						prefsEditor.putString("impCuisine",data.getStringExtra("ipaddress"));
						prefsEditor.putBoolean("impWifi2", true);
						prefsEditor.commit();
					}
				}
			}
		}
