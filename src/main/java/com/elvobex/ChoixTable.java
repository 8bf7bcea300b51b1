/*
 * Lets the user pick a table before ordering: a typed number from 1 to 100, one of the open tables
 * reported by the server, or no table at all. For a table, a worker thread asks the server for its
 * cover count with "couverts$<n>$". progressHandler then brings the result to the UI thread, where
 * sendNumTable asks for the count and menupr opens MenuPrinicpal. Each onResume reconnects to
 * SmartCaisse.adresse, fetches the open tables with "demande$" and starts a listener on port 2000
 * whose lines appear as cashier messages; onPause closes it. The choice is kept in the static
 * fields num_table, nbr_couvert and table.
 */
package com.elvobex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvobex.connexion.serveurConnexion;
import com.elvobex.main.R;
import com.elvobex.printer.printer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class ChoixTable extends Activity {

	EditText edit_tab1;
	Button valid_tabl;
	Button tableEnCours;
	Button sans_table;
	/**
	 * Chosen table as text. "0" stands for no table, as set by sans_table and by every path that
	 * turns tables off.
	 */
	static String num_table = "";
	/**
	 * Cover count as text, taken from the server's reply or typed in sendNumTable. "0" means none,
	 * and in that case sendNumTable shows an empty field.
	 */
	static String nbr_couvert = "0";
	String[] message_recu;
	/**
	 * The "demande$" reply split on ';', filled by the onResume worker thread. It stays null until
	 * that request first succeeds, and keeps its last value if a later one fails.
	 */
	String[] numTableEnCours;
	serveurConnexion connexion;
	/**
	 * False means no tables: the user goes straight to ClavierActivity, and onResume finishes this
	 * activity if Serveur.accesserveur is also set.
	 */
	static boolean table = true;
	/**
	 * Opened by serveurTCP and closed by onPause. Being static, it is replaced by each new
	 * serveurTCP call.
	 */
	static ServerSocket serverSocket;
	String messageCaisse;
	AlertDialog alert;
	private RelativeLayout layout;
	private Myapp app;
	/**
	 * Background drawable, chosen again by orientation on every onResume.
	 */
	private int bgid = R.drawable.choixtable;
	private int layoutid = R.id.back;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Extra-large screens are held in landscape, either way up as the sensor reports.
		if(((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		setContentView(R.layout.activity_choix_table_large);

		
        
		app = (Myapp) getApplication();
		

		edit_tab1 = (EditText) findViewById(R.id.edit_table2);
		valid_tabl = (Button) findViewById(R.id.valid_table);
		tableEnCours = (Button) findViewById(R.id.tableEnCours);
		edit_tab1.setInputType(InputType.TYPE_CLASS_PHONE);
		sans_table = (Button) findViewById(R.id.sans_table);
		Typeface font = Typeface.createFromAsset( getAssets(), "fonts/Allgemeine.ttf" );
		valid_tabl.setTypeface(font);
		tableEnCours.setTypeface(font);
		sans_table.setTypeface(font);
		sans_table.setOnClickListener(new OnClickListener() {
			public void onClick(View v) 
			{
				// No table: the main menu opens at once with table "0" and no covers, and the
				// server is not asked.
				num_table = "0";
				nbr_couvert = "0";
				menupr();
			}
		} ) ;


		valid_tabl.setOnClickListener(new OnClickListener() {

			public void onClick(View v) 
			{ 
				num_table = edit_tab1.getText().toString();

				// Le clavier téléphone accepte aussi des caractères non numériques
				boolean horsLimites;
				try
				{
					// parseInt throws on an empty field or on phone-keypad symbols such as "12*",
					// so only whole numbers from 1 to 100 pass. "7" passes, while "0", "101" and
					// "-3" lead to Ereur.
					int numero = Integer.parseInt(num_table);
					horsLimites = numero < 1 || numero > 100;
				}
				catch (NumberFormatException e) {
					horsLimites = true;
				}

				if (num_table.length() == 0 || num_table.equalsIgnoreCase("0") || horsLimites)
					Ereur();
				else
				{
					// The three buttons stay unclickable while a request is running, so a second
					// tap cannot start another one. onResume, "Pas de couverts" and a failed
					// request make them clickable again.
					valid_tabl.setClickable(false);
					sans_table.setClickable(false);
					tableEnCours.setClickable(false);
					Thread threadCaisse = new Thread() {
						public void run() 
						{
							try
							{
								// The reply is split on ';' and its second field is the cover
								// count, so "x;4" gives "4". Any exception, including a reply with
								// no second field, posts message 3 instead.
								nbr_couvert = connexion.EnvoiServeur("couverts$"+num_table+"$").split(";")[1];

								progressHandler.sendEmptyMessage(1);
							}
							catch (Exception e) {
								progressHandler.sendEmptyMessage(3);
							}
						}
					};
					threadCaisse.start();
				}

			}


		} ) ;

		tableEnCours.setOnClickListener(new OnClickListener() {

			public void onClick(View v) 
			{
				// Lists the open tables fetched during the last onResume; no new request is made
				// here.
				afficheTableEnCours();
			}

		} ) ;

	}
	// Reçoit les messages envoyés par les threads
	// et affiche le dialogue correspondant
	Handler progressHandler = new Handler() 
	{
		// The handler is created with the activity on the UI thread, so handleMessage runs there
		// and can show dialogs. Message 1 follows a successful cover request, and message 2
		// carries one line from the port-2000 listener in msg.obj.
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case 1:
				sendNumTable();
				break;

			case 2:
				messageCaisse = (String) msg.obj;
				afficheMessageCaisse();
				break;

			case 3:
				// The cover request failed: the user is told, and can choose again.
				Toast.makeText(getApplicationContext(), "Echec envoi", Toast.LENGTH_SHORT).show();
				valid_tabl.setClickable(true);
				sans_table.setClickable(true);
				tableEnCours.setClickable(true);
				break;

			default:

			}

		}
	};
	
	/**
	 * Applies the "gestionTable" preference. "2" keeps tables, "3" turns them off and opens
	 * ClavierActivity with table "0", and any other value asks Oui or Non. On an extra-large
	 * screen the question is asked only in landscape, so in portrait with another value nothing
	 * changes.
	 */
	public void utiliserChoixTable()
	{
		
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		if(preference.getString("gestionTable","1").equals("2"))
			table = true;
		else if(preference.getString("gestionTable","1").equals("3"))
		{
			table = false;
			num_table = "0";
			directClavier();
		}
		else if(((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) && this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Option Table");
			alert.setMessage("Desirez vous utiliser les tables ? ");

			alert.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{ 
					table = true;
					dialog.cancel();

				}
			});

			alert.setNegativeButton("Non", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{ 
					table = false;
					num_table = "0";
					directClavier();

					dialog.cancel();

				}
			});

			alert.show();

		}
		else if(!((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE))
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Option Table");
			alert.setMessage("Desirez vous utiliser les tables ? ");

			alert.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{ 
					table = true;
					dialog.cancel();

				}
			});

			alert.setNegativeButton("Non", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) 
				{ 
					table = false;
					num_table = "0";
					directClavier();
					dialog.cancel();

				}
			});

			alert.show();

		}

		
	}
	public void afficheTableEnCours()
	{
		// Element 0 of the "demande$" reply is not a table. It is replaced by the list title, so a
		// length of 1, or no reply yet, means no table is open. Tapping item 0 does nothing.
		if(numTableEnCours == null || numTableEnCours.length == 1)
			Toast.makeText(getApplicationContext(), "Aucune Table en cours", Toast.LENGTH_SHORT).show();
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			numTableEnCours[0]="Selectionnez une table";
			builder.setItems(numTableEnCours, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Item 0 is the title placed there just above, not a table.
					if(item != 0)
					{
						
						edit_tab1.setText(numTableEnCours[item]);
						// The picked table takes the same cover request as valid_tabl, but without
						// the 1 to 100 check.
						num_table = numTableEnCours[item];
						valid_tabl.setClickable(false);
						sans_table.setClickable(false);
						tableEnCours.setClickable(false);
						Thread threadCaisse = new Thread() {
							public void run() 
							{
								try
								{
									nbr_couvert = connexion.EnvoiServeur("couverts$"+num_table+"$").split(";")[1];

									progressHandler.sendEmptyMessage(1);
								}
								catch (Exception e) {
									progressHandler.sendEmptyMessage(3);
								}
							}
						};
						threadCaisse.start();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();


		}
	}

	@Override
	protected void onResume() 
	{
		// The background is set on every resume so it follows the current orientation.
		layout = (RelativeLayout) findViewById(layoutid);
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			bgid = R.drawable.numerotableland;
		else
			bgid = R.drawable.choixtable;
		app.setBackground(layout, bgid);

		super.onResume();
		// This reads as (!table && Serveur.accesserveur) || !SmartCaisse.actif. The activity
		// closes whenever SmartCaisse.actif is false, or when tables are off and
		// Serveur.accesserveur is set.
		if(!table && Serveur.accesserveur || !SmartCaisse.actif)
		{
			this.finish();
			Log.e("", "je suis dans !table || !SmartCaisse.actif");
		}
		else if(table)
		{
			Log.e("cfef", "table");
			// With tables on, every resume resets the field and buttons, opens a new connection to
			// SmartCaisse.adresse, and starts the open-table request and the port listener again.
			edit_tab1.setText("");
			valid_tabl.setClickable(true);
			sans_table.setClickable(true);
			tableEnCours.setClickable(true);
			connexion = new serveurConnexion();
			connexion.adressIP(SmartCaisse.adresse);
			Thread threadCaisse = new Thread() 
			{
				public void run() 
				{

					try
					{
						numTableEnCours = connexion.EnvoiServeur("demande$").split(";");
					}catch (Exception e) {
						// On failure the open-tables button stays unclickable until the next
						// resume, which makes it clickable again.
						tableEnCours.setClickable(false);
					}

				}
			};
			threadCaisse.start();
			serveurTCP();
		}
		// Serveur.demandeChoixTable is cleared once handled, so the table option runs only for the
		// first resume after it is set. A missing preference reads as "12" here, which skips
		// utiliserChoixTable.
		if(Serveur.demandeChoixTable)
		{
			String ligne = PreferenceManager.getDefaultSharedPreferences(this).getString("gestionTable", "12");
			if(!ligne.equals("12"))
				utiliserChoixTable();
			Serveur.demandeChoixTable = false;
			Log.e("cfef", "demandechoixtable");
		}

	}

	public void Ereur()
	{
		// Création de l'alerte 
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage("Veuillez entrer un numero de table entre 1 à 100")
		.setCancelable(false)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		// L'affichage 
		alert.show(); 
	}

	/**
	 * Asks for the cover count, prefilled with the server's value unless it is "0", with the
	 * cursor after the text. Both buttons open the main menu, and the dialog can only be left
	 * through one of them.
	 */
	public void sendNumTable()
	{

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Entrez le nombre de couverts");


		// Set an EditText view to get user input 
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		if(!nbr_couvert.equals("0"))
			input.setText(nbr_couvert);

		input.setSelection(input.getText().length());
		alert.setView(input);
		alert.setCancelable(false);
		alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The typed text is kept as it is, and an empty field becomes "0". This button
				// leaves the three buttons unclickable until the next onResume.
				if (input.getText().toString().length() != 0)
					nbr_couvert = input.getText().toString(); 
				else
					nbr_couvert = "0"; 
				menupr();
				dialog.cancel();
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});

		alert.setPositiveButton("Pas de couverts", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) 
			{
				nbr_couvert = "0"; 
				menupr();
				dialog.cancel();
				valid_tabl.setClickable(true);
				sans_table.setClickable(true);
				tableEnCours.setClickable(true);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		});

		alert.show();
		
	}

	public void menupr()
	{
		// Starts MenuPrinicpal without finishing this activity.
		Intent confirmSelection = new Intent(ChoixTable.this, MenuPrinicpal.class);
		startActivity(confirmSelection);
	}
	
	public void directClavier()
	{
		// Starts ClavierActivity without finishing this activity.
		Intent confirmSelection = new Intent(ChoixTable.this, ClavierActivity.class);
		startActivity(confirmSelection);
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_choix_table_large, menu);
		return true;
	}

	//Main menu choice 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.e("voivi", ""+item.getItemId());
		// Settings opens MesPreferences with code 1000. The other two items both open printer,
		// with codes 2000 and 3000, and onActivityResult uses those codes to choose which printer
		// preference to save.
		switch (item.getItemId()) 
		{	 
		case R.id.menu_settings:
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode == 2000)		
		{
			// RESULT_FIRST_USER means the chosen address is in the "ipaddress" extra. It is saved
			// together with that printer's wifi flag.
			if (resultCode == RESULT_FIRST_USER)	
			{
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("impTicket", data.getStringExtra("ipaddress"));
				editor.putBoolean("impWifi1", true);
				editor.commit();
			}
		}
		if (requestCode == 3000)		
		{
			// Same as the ticket printer above, but saving to "impCuisine" and "impWifi2".
			if (resultCode == RESULT_FIRST_USER)	
			{
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("impCuisine", data.getStringExtra("ipaddress"));
				editor.putBoolean("impWifi2", true);
				editor.commit();
			}
		}
	}
	
	/**
	 * Accepts one connection at a time on port 2000 and reads it line by line until the peer
	 * closes. Each line becomes its own message 2, so two lines open two dialogs. Any IOException
	 * ends the thread, including a failed bind or the one accept throws after onPause closes
	 * serverSocket.
	 */
	public void serveurTCP()
	{
		final Thread threadTCPServeur = new Thread() {
			public void run() 
			{
				try {
					serverSocket = new ServerSocket(2000); // port number
					while (true) 
					{
						Socket socket = serverSocket.accept();
                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        String message;
                        while ((message = in.readLine()) != null) 
                        {
                        	Log.e("ServerActivity", message);
                         	// Each line goes to the handler with its message, so none is overwritten
                         	// before it shows.
                          	progressHandler.obtainMessage(2, message).sendToTarget();
                        }
                        socket.close();
					}
				} 
				catch (IOException e) { e.printStackTrace(); }
			}
		};
		threadTCPServeur.start();
	}
	
	/**
	 * Shows the current messageCaisse. Each new message replaces the dialog kept in alert, and
	 * earlier ones stay open until answered.
	 */
	public void afficheMessageCaisse()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Message de la caisse Principale : " + messageCaisse)
		.setCancelable(false)
		.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		});
		alert = builder.create();
		alert.show();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// serverSocket is null if serveurTCP never ran, for example with tables off. The empty
		// catch covers that case and any failed close.
		try { serverSocket.close(); } catch (Exception e) { }
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{

		// Back always asks before leaving. Oui clears SmartCaisse.actif, sets Serveur.quitter and
		// finishes this activity, and Non just closes the question.
		if (keyCode == KeyEvent.KEYCODE_BACK ) 
		{

			// Création de l'alerte 

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Voulez vous quitter")
			.setCancelable(false)
			.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					SmartCaisse.actif = false;
					Serveur.quitter = true;
					ChoixTable.this.finish();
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
		return false;
	}




}
