/*
 * Runs the payment screen for one table: it fetches the bill from the register server, lets the
 * waiter split it across payment modes, and sends the finished batch back. onResume opens a
 * serveurConnexion, reads the "t$" reply into message_recu on a worker thread and the "d$" ticket
 * text into tick, then starts a listener on port 2000 whose lines are shown as dialogs, and
 * onPause closes that listener. The payment buttons stay disabled until progressHandler case 1 has
 * filled them from message_recu. Each button either sends its mode code at once or opens
 * initRendu, where the keypad and validation build the "~mode:amount" string in aEnvoyer and call
 * envoi once the bill is covered. Worker threads post their results to progressHandler and
 * mHandler, which update the widgets on the main thread.
 */
package com.elvobex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvobex.connexion.serveurConnexion;
import com.elvobex.main.R;
import com.elvobex.printer.sendprinter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;

/**
 * State is shared between the UI thread and worker threads through plain fields such as
 * message_recu, tick and aEnvoyer.
 */
public class Payement extends Activity
{
	/**
	 * bouton1 to bouton3 and boutonlong carry the mode codes ch, cb, ba and es, and bouton4 starts
	 * a QR scan and is hidden in onCreate.
	 */
	Button bouton1, bouton2, bouton3, bouton4, boutonlong;

	private ImageView img;

	/**
	 * Replaced in onResume by orientation, and the initial value matches the non-landscape choice.
	 */
	private int bgid = R.drawable.enaissementnormal;

	/**
	 * Id of the root layout that receives the background in onResume.
	 */
	private int layoutid = R.id.back;
	private RelativeLayout layout;

	Context mContext;
	
	/**
	 * Taken from getApplication in onCreate and used for setBackground.
	 */
	private Myapp app;

	/**
	 * Bound again each time nousContacter builds its dialog, and read later by the send thread.
	 */
	EditText infoEmail, infoMessage, infoNom, infoPays, infoPrenom, infoTelephone;

	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Extra-large screens are held in landscape, which decides which onResume branch runs.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
	    {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	    }
		
		setContentView(R.layout.activity_payement);
		app  = (Myapp)getApplication();


		ticket_de_caisse = (TextView) this.findViewById(R.id.layout_ticket_list);
		restePayer = (TextView) this.findViewById(R.id.textOne);
        // The field keeps its space in the layout until validation shows it.
        restePayer.setVisibility(View.INVISIBLE);
		bouton1 = (Button) this.findViewById(R.id.payement1);
		bouton2 = (Button) this.findViewById(R.id.payement2);
		bouton3 = (Button) this.findViewById(R.id.payement3);
		bouton4 = (Button) this.findViewById(R.id.payement4);
		bouton4.setVisibility(View.GONE);
        
        // The ticket button is looked up only outside landscape, and in landscape the ticket text
        // goes to ticket_de_caisse through progressHandler case 11.
        if(getResources().getConfiguration().orientation!=Configuration.ORIENTATION_LANDSCAPE)
        {
        	voir_ticket = (Button) this.findViewById(R.id.voir_ticket);
        	voir_ticket.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					voir_ticket();
				}
			});
        }

		boutonlong = (Button) this.findViewById(R.id.payementlong);
		prix = (TextView) this.findViewById(R.id.afficheprix);
		
		
		bouton1.setOnClickListener(new OnClickListener()
		{

			public void onClick(View arg0)
			{
				// Preference p1, true when absent, picks the tender dialog, and otherwise envoi
				// sends "ch$table$couverts$serveur$" and the activity closes without waiting for
				// the reply.
				if (preferences.getBoolean("p1", true))
				{
					initRendu("ch");
				} else
				{
					envoi("ch");
					finish();
				}
			}
		});

		bouton2.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				// Same choice as bouton1, driven by p2 with mode code "cb".
				if (preferences.getBoolean("p2", true))
				{
					initRendu("cb");
				} else
				{
					envoi("cb");
					finish();
				}

			}
		});

		bouton3.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				if (preferences.getBoolean("p3", true))
				{
					// Same choice driven by p3 with mode code "ba".
					initRendu("ba");
				} else
				{
					envoi("ba");
					finish();
				}
			}
		});

		bouton4.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{

				try
				{
					// If no installed app handles this action, startActivityForResult throws and
					// the Toast is shown instead.
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					startActivityForResult(intent, 0);
				} 
				catch (Exception e)
				{
					Toast.makeText(Payement.this, "Vous ne possèdez pas de lecteur code barre", Toast.LENGTH_LONG).show();

				}
			}
		});

		boutonlong.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				// Same choice driven by p4 with mode code "es".
				if (preferences.getBoolean("p4", true))
				{
					initRendu("es");
				} else
				{
					envoi("es");
					finish();
				}
			}
		});

		// The payment buttons stay inert until progressHandler case 1 fills message_recu.
		// initRendu reads field 6 from it. This comes after setOnClickListener, which makes a
		// view clickable.
		prix.setClickable(false);
		bouton1.setClickable(false);
		bouton2.setClickable(false);
		bouton3.setClickable(false);
		bouton4.setClickable(false);
		boutonlong.setClickable(false);
	}
	
	/**
	 * Builds a contact dialog that cannot be dismissed by touch or back, and on Valider sends the
	 * six fields on a worker thread, reporting through mHandler 4 on success or 5 on failure.
	 */
	public void nousContacter()
	{
			final Dialog dialog = new Dialog(this, R.style.ActivityDialog);
			dialog.setContentView(R.layout.contact);
			
			infoNom = (EditText) dialog.findViewById(R.id.infoNom);
			infoPrenom = (EditText) dialog.findViewById(R.id.infoPrenom);
			infoPays = (EditText) dialog.findViewById(R.id.infoPays);
			infoTelephone = (EditText) dialog.findViewById(R.id.infoTelephone);
			infoEmail = (EditText) dialog.findViewById(R.id.infoEmail);
			infoMessage = (EditText) dialog.findViewById(R.id.infoMessage);
			
			Button infoValider = (Button) dialog.findViewById(R.id.btnValiderInfo);
			Button infoannuler = (Button) dialog.findViewById(R.id.btnAnnuler);
			
			infoannuler.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					dialog.cancel();
				}
			});
			
			infoValider.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					Thread thread = new Thread()
					{
						public void run()
						{
							// Fields are joined with "$" and each one ends with "$", so Nom "A"
							// with the rest empty gives "info$A$$$$$$", and a "$" typed in a field
							// adds an extra separator.
							final String resultat = "info$" + infoNom.getText().toString() + "$" + infoPrenom.getText().toString() + "$" + infoPays.getText().toString() + "$" + infoTelephone.getText().toString() + "$" + infoEmail.getText().toString()+ "$" + infoMessage.getText().toString()+ "$";
							try
							{
								// A failed exchange returns null, and length() then throws.
								connexion.EnvoiServeur(resultat).length();
								mHandler.sendEmptyMessage(4);
							}
							catch (Exception e)
							{
								mHandler.sendEmptyMessage(5);
							}
						}
					};
					thread.start();
					// The dialog closes right after the thread starts and does not wait for the
					// reply.
					dialog.cancel();
				}
			});	
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			dialog.show();
	}
	
	/**
	 * Acts only while the "demo" preference is absent or true, so preferences must already be
	 * loaded, as onResume does just before calling it.
	 */
	public void versiondemo()
	{	if(preferences.getBoolean("demo", true))
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage("Pour plus d'information d'utilisation, achat, de location contactez nous au 00-00-00-00-00 ou par email : contact@vendeur.example")
			.setTitle("Ceci est une version de démonstration")
			.setCancelable(false);
			alert.setPositiveButton("Nous Contacter", new DialogInterface.OnClickListener()
			{	
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.cancel();
					// The alert is closed before the contact dialog opens.
					nousContacter();
				}
			});
			alert.setNegativeButton("Continuer", new DialogInterface.OnClickListener()
			{	
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.cancel();
				}
			});
			alert.show();
		}
	}
	
	/**
	 * Resets debutEncaissement and aEnvoyer so the next tender dialog starts a new bill. The
	 * payload is built from the choix parameter, captured before the reset, so callers can pass
	 * aEnvoyer itself.
	 */
	public void envoi(final String choix)
	{		
			debutEncaissement=true;
			Log.e("voila mon echec envoi",choix + "$" + ChoixTable.num_table + "$" + ChoixTable.nbr_couvert + "$" + Serveur.serveur + "$");
			aEnvoyer=null;
			Thread thread = new Thread()
			{
				public void run()
				{
					try
					{
						// Sends the wire format "choix$table$couverts$serveur$". When choix is a
						// whole batch, the "~mode:amount" list takes the first field. A failed
						// exchange returns null, and length() then throws into mHandler 2.
						connexion.EnvoiServeur(choix + "$" + ChoixTable.num_table + "$" + ChoixTable.nbr_couvert + "$" + Serveur.serveur + "$").length();
					}
					catch (Exception e)
					{
						Log.e("voila mon echec envoi", "hijedncjkkjn");
						mHandler.sendEmptyMessage(2);
					}
				}
			};
			thread.start();	
		}

	

	
	/**
	 * Shows tick[0], the first ";"-separated part of the "d$" reply, and tick is set only when
	 * that request succeeded in onResume.
	 */
	public void voir_ticket()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Ticket table");
		
		View alertDialogView = LayoutInflater.from(this).inflate(R.layout.afficheticket, null);
		
		affTicket = (TextView)alertDialogView.findViewById(R.id.affTicket);
		affTicket.setText(tick[0]);
		
		alert.setView(alertDialogView);
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{		
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}
		});
		alert.show();	
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_payement, menu);
		return true;
	}
	@Override
	protected void onResume()
	{
		// The background is chosen again on every resume, so it follows the current orientation.
		layout = (RelativeLayout) this.findViewById(layoutid);
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
		bgid = R.drawable.encaissement;
    	else 
    	bgid = R.drawable.enaissementnormal;

		app.setBackground(layout, bgid);

		// A new connection object is made on each resume and pointed at SmartCaisse.adresse.
		connexion = new serveurConnexion();
		connexion.adressIP(SmartCaisse.adresse);

		// Extra-large screens that are not in landscape take neither branch, so no request is sent
		// on that resume.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE&&getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
	    {
	        Thread thread1 = new Thread()
			{
				public void run()
				{	try
					{
						 
						// For table 12, 4 covers and server 3 this sends "t$12$4$3$0$". In the
						// reply, field 1 is the price, fields 2 to 5 are the button labels and
						// field 6 is the amount due read by initRendu.
						message_recu = connexion.EnvoiServeur("t$"+ChoixTable.num_table+"$"+ChoixTable.nbr_couvert+"$"+Serveur.serveur+"$"+"0$").split(";");
						progressHandler.sendEmptyMessage(1);
					}
					catch (Exception e)
					{
						mHandler.sendEmptyMessage(2);
					}
				}
			};
			thread1.start();
			try
			{
				
				// This request runs on the main thread while thread1 runs at the same time on the
				// same connexion, and a failure is ignored, which leaves tick unchanged.
				tick = connexion.EnvoiServeur("d$"+ChoixTable.num_table+"$"+ChoixTable.nbr_couvert+"$"+Serveur.serveur+"$").split(";");
				progressHandler.sendEmptyMessage(11);
			}
			catch (Exception e1)
			{
			
			}
		
			// progressHandler case 1 reads preferences, and it runs on the main thread only after
			// onResume returns, so this assignment is in place by then.
			preferences = PreferenceManager.getDefaultSharedPreferences(this);

			if(SmartCaisse.versionDemo)
			{
				versiondemo();
			}
	    }
		else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{

			// Same sequence as the landscape extra-large branch: "t$" on a worker, "d$" here, then
			// preferences and the demo notice.
			Thread thread1 = new Thread()
			{
				public void run()
				{	try
					{
						 
						message_recu = connexion.EnvoiServeur("t$"+ChoixTable.num_table+"$"+ChoixTable.nbr_couvert+"$"+Serveur.serveur+"$"+"0$").split(";");
						progressHandler.sendEmptyMessage(1);
					}
					catch (Exception e)
					{
						mHandler.sendEmptyMessage(2);
					}
				}
			};
			thread1.start();
			try
			{
				
				tick = connexion.EnvoiServeur("d$"+ChoixTable.num_table+"$"+ChoixTable.nbr_couvert+"$"+Serveur.serveur+"$").split(";");
				progressHandler.sendEmptyMessage(11);
			}
			catch (Exception e1)
			{
			
			}
		
			preferences = PreferenceManager.getDefaultSharedPreferences(this);

			if(SmartCaisse.versionDemo)
			{
				versiondemo();
			}
			

		}
		
		// The listener is started on every resume, and onPause closes the static socket so port
		// 2000 can be bound again.
		serveurTCP();
		super.onResume();
	}

	/**
	 * Set by resetClick so that the next chiffreClick replaces the display instead of appending.
	 */
	private boolean update = false;

	/**
	 * Both paths return false without calling the superclass, so no key, the D-pad included, is
	 * marked as handled here.
	 */
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent)
	{
		switch (pKeyCode)
		{
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_UP:

				return false;
		}
		return false;
	}

	/**
	 * Keypad buttons, bound again by each initRendu dialog.
	 */
	Button button0, button1, button2, button3, button4, button5, button6, button7, button8, button9, button10euro, button20euro, button50euro,
			buttonC, button100euro, button5euro, buttonPoint;
	Button regleTotalite, validerRendu, voir_ticket;
	TextView ecranEncaisser, prix, aPayer, restePayer, affTicket, ticket_de_caisse;
	/**
	 * aEnvoyer collects "~mode:amount" entries for the current bill. resultatString is the
	 * remaining balance from validation, reused as the next amount due.
	 */
	String resultatString, aEnvoyer, messageCaisse, retour;
	/**
	 * Amount due minus amount tendered, set by validation.
	 */
	double resultat;
	String []tick;
	/**
	 * Static so that onPause can close the socket opened by the listener thread.
	 */
	static ServerSocket serverSocket;
	Socket s;
	SharedPreferences preferences;
	serveurConnexion connexion;	
	/**
	 * True means the next initRendu starts a new bill from message_recu[6]. It is cleared after
	 * that read and set again by envoi.
	 */
	boolean debutEncaissement = true;

	String[] message_recu, prixAmontrer;

	/**
	 * Runs on the main thread: case 1 follows the "t$" reply and case 11 follows the "d$" reply.
	 */
	Handler progressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					prix.setClickable(true);
					bouton1.setClickable(true);
					bouton2.setClickable(true);
					bouton3.setClickable(true);
					bouton4.setClickable(true);
					boutonlong.setClickable(true);

					// Initialisation du fonts.
					Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Allgemeine.ttf");
					// Affectation du fonts aux boutons.
					bouton1.setTypeface(font);
					bouton2.setTypeface(font);
					bouton3.setTypeface(font);
					bouton4.setTypeface(font);
					boutonlong.setTypeface(font);

					// With a reply such as "x;25.50;Espèces;Carte;...", index 1 is the displayed
					// price and indexes 2 to 5 label the four visible buttons.
					prix.setText(message_recu[1]);
					bouton1.setText(message_recu[2]);
					bouton2.setText(message_recu[3]);
					bouton3.setText(message_recu[4]);
					boutonlong.setText(message_recu[5]);
					
					// Printing needs impWifi1 and a stored ticket address longer than five
					// characters, both written by onActivityResult for request 2000. Because of
					// &&, the length is read only when impWifi1 is true.
					if (preferences.getBoolean("impWifi1", false) && preferences.getString("impTicket", null).length() >5)
					{
						Thread thread = new Thread()//Envoi contenu du panier dans l imprimante
						{
							public void run()
							{
								try
								{
									// Field 1 of the ";"-split "TNI$" reply is sent to the ticket
									// printer, and any failure is dropped silently.
									String[] aImp = connexion.EnvoiServeur("TNI"+"$"+ChoixTable.num_table+"$"+ChoixTable.nbr_couvert+"$"+Serveur.serveur+"$").split(";");
									new sendprinter().print(aImp[1], Payement.this, preferences.getString("impTicket", null),1);
								} 
								catch (Exception e)
								{
									
								}
							}
						};
						thread.start();
					}

					break;
				case 11:
					// Only landscape shows the ticket inline, and an unset tick or view is
					// absorbed by the catch.
					if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
					{
						try
						{
							ticket_de_caisse.setText(tick[0]);
						}
						catch(Exception e)
						{
							
						}
					}	
					break;
			}
		}
	};

	/**
	 * Codes: 1 is a line from the main register carried in obj, 2 is a send failure, 3 is payment
	 * done, and 4 or 5 is the contact form result.
	 */
	final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					messageCaisse = (String) msg.obj;
					afficheMessageCaisse();
					break;
				case 2:Toast.makeText(Payement.this, "Echec envoi", Toast.LENGTH_LONG).show();
					
					break;
				case 3:Toast.makeText(Payement.this, "Encaissement Terminé", Toast.LENGTH_LONG).show();
					
					break;
				case 4:Toast.makeText(Payement.this, "Message envoyé avec succes", Toast.LENGTH_LONG).show();
					
					break;
				case 5:Toast.makeText(Payement.this, "Echec envoi message, merci de recomencer ulterieurement", Toast.LENGTH_LONG).show();
					
					break;
			}
		}
	};

	/**
	 * Serves one client at a time on port 2000, reading lines until that client closes, then
	 * accepting the next one. An IOException, from a failed bind or from the close in onPause
	 * unblocking accept, ends the thread.
	 */
	public void serveurTCP()
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				try
				{
					serverSocket = new ServerSocket(2000);//Server socket

					while (true)
					{
						Socket clientSocket = serverSocket.accept();//waiting for the client
						BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
						String str;
						while ((str = in.readLine()) != null)
						{
							Log.e("ServerActivity", str);
							// Each line goes to the handler with its message, so none is
							// replaced before it is shown.
							mHandler.obtainMessage(1, str).sendToTarget();
						}
						clientSocket.close();
					}
				} 
				catch (IOException e)
				{
					e.printStackTrace();

				}
			}
		};
		thread.start();
	}

	/**
	 * Each line from the listener opens its own dialog with the messageCaisse value set just
	 * before.
	 */
	public void afficheMessageCaisse()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage("Message de la caisse Principale : " + messageCaisse).setCancelable(false).setPositiveButton("Oui", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Closing makes the blocked accept throw, which ends the listener loop, and a socket that
		// is null or already closed is absorbed by the catch.
		try { serverSocket.close(); } catch (Exception e) { }
	}

	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		// Request code 2000 stores the ticket printer address, and 3000 stores the kitchen printer
		// address. Each is saved only when resultCode is RESULT_FIRST_USER.
		if (requestCode == 2000)
		{
			if (resultCode == RESULT_FIRST_USER)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

				Editor editor = prefs.edit();

				editor.putString("impTicket", intent.getStringExtra("ipaddress"));

				editor.putBoolean("impWifi1", true);

				// commit writes at once, so the next bill fetch in progressHandler case 1 sees the
				// new ticket printer.
				editor.commit();
			}
		}
		if (requestCode == 3000)
		{
			if (resultCode == RESULT_FIRST_USER)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

				Editor editor = prefs.edit();

				editor.putString("impCuisine", intent.getStringExtra("ipaddress"));

				editor.putBoolean("impWifi2", true);

				editor.commit();
			}
		}
	}


	//Ouvre la boîte de dialogue d'encaissement.
	public void initRendu(final String mode)
	{
		final Dialog dialog = new Dialog(this, R.style.ActivityDialog);
		dialog.setContentView(R.layout.activity_rendu_money);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		button0 = (Button) dialog.findViewById(R.id.button0);
		button1 = (Button) dialog.findViewById(R.id.button1);
		button2 = (Button) dialog.findViewById(R.id.button2);
		button3 = (Button) dialog.findViewById(R.id.button3);
		button4 = (Button) dialog.findViewById(R.id.button4);
		button5 = (Button) dialog.findViewById(R.id.button5);
		button6 = (Button) dialog.findViewById(R.id.button6);
		button7 = (Button) dialog.findViewById(R.id.button7);
		button8 = (Button) dialog.findViewById(R.id.button8);
		button9 = (Button) dialog.findViewById(R.id.button9);
		buttonC = (Button) dialog.findViewById(R.id.buttonC);

		buttonPoint = (Button) dialog.findViewById(R.id.buttonPoint);
		button5euro = (Button) dialog.findViewById(R.id.button5euro);
		button10euro = (Button) dialog.findViewById(R.id.button10euro);
		button20euro = (Button) dialog.findViewById(R.id.button20euro);
		button50euro = (Button) dialog.findViewById(R.id.button50euro);
		button100euro = (Button) dialog.findViewById(R.id.button100euro);

		aPayer = (TextView) dialog.findViewById(R.id.aPayer);
		ecranEncaisser = (TextView) dialog.findViewById(R.id.recuPayement);

		regleTotalite = (Button) dialog.findViewById(R.id.totalite);
		validerRendu = (Button) dialog.findViewById(R.id.encaissement);

		// The display starts at "0", which chiffreClick treats as empty.
		ecranEncaisser.setText("0");

		buttonC.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				resetClick();
			}
		});
		buttonPoint.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				chiffreClick(".");
			}
		});
		button0.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				chiffreClick("0");
			}
		});
		button1.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				chiffreClick("1");
			}
		});
		button2.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				chiffreClick("2");
			}
		});
		button3.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				chiffreClick("3");
			}
		});
		button4.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				chiffreClick("4");
			}
		});
		button5.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				chiffreClick("5");
			}
		});
		button6.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				chiffreClick("6");
			}
		});
		button7.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				chiffreClick("7");
			}
		});
		button8.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				chiffreClick("8");
			}
		});
		button9.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				chiffreClick("9");
			}
		});

		button5euro.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Bill buttons reset first, so the display holds exactly that amount, "5" here,
				// whatever was typed before.
				resetClick();
				chiffreClick("5");
			}
		});
		button10euro.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				resetClick();
				chiffreClick("10");
			}
		});
		button20euro.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				resetClick();
				chiffreClick("20");
			}
		});
		button50euro.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				resetClick();
				chiffreClick("50");
			}
		});
		button100euro.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				resetClick();
				chiffreClick("100");
			}
		});

		// Pays the whole remaining amount in the current mode. A first tender by card on 25.50
		// sends "~cb:25.50".
		regleTotalite.setOnClickListener(new OnClickListener()
		{

			public void onClick(View arg0)
			{
				dialog.cancel();
				aEnvoyer += aPayer.getText().toString();
				envoi(aEnvoyer);
				finish();
				Toast.makeText(Payement.this, "Paiement terminé", Toast.LENGTH_LONG).show();
			}
		});
		validerRendu.setOnClickListener(new OnClickListener()
		{

			public void onClick(View arg0)
			{
				// validation may finish the activity or show its own dialog, and this dialog
				// closes in every case.
				validation();
				dialog.cancel();
			}
		});

		dialog.show();
		if (debutEncaissement==true)
		{
			try
			{
				// On the first tender of a bill, the batch is reset and the amount due comes from
				// field 6 of the "t$" reply. If that field is missing, the dialog closes with
				// "Echec envoi" and debutEncaissement stays true, so the next tender tries again.
				aEnvoyer="";
				aPayer.setText(message_recu[6]);
				debutEncaissement=false;
			} 
			catch (Exception e)
			{
				dialog.cancel();
				mHandler.sendEmptyMessage(2);
			}
		} else
		{
			// Later tenders show the remainder from validation, and DecimalFormat uses the default
			// locale's decimal separator, so a comma is turned into a point for
			// Double.parseDouble.
			aPayer.setText(resultatString.replace(",", "."));
		}

		// For due 25.50 paid 20 in cash and then by card, aEnvoyer becomes "~ch:" here, "~ch:20"
		// after validation, then "~ch:20~cb:" on the next dialog.
		aEnvoyer+="~" + mode + ":";
	}

	public void validation()
	{
		// parseDouble throws if the display is not a number, for example "1.2.3" after pressing
		// the point twice.
		resultat = Double.parseDouble(aPayer.getText().toString()) - Double.parseDouble(ecranEncaisser.getText().toString());
		// Two decimals always, so 5.5 becomes "5.50".
		DecimalFormat twoDForm = new DecimalFormat("0.00");
		Log.e("", "" + resultat);

		if (resultat > 0)
		{
			// Partial payment: the tendered amount is recorded, and resultatString becomes the
			// amount due for the next tender dialog.
			aEnvoyer +=ecranEncaisser.getText().toString();
			resultatString = twoDForm.format(resultat);
			restePayer.setText("Reste à Payer : " + resultatString);
            restePayer.setVisibility(View.VISIBLE);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Reste à Payer : " + resultatString + " €").setCancelable(false).setPositiveButton("Continuer", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			
		}
		else if (resultat < 0)
		{
			// Overpayment records the amount due rather than the amount tendered, so the entries
			// add up to the bill.
			aEnvoyer +=aPayer.getText().toString();

			envoi(aEnvoyer);
			// Due 5.50 and tendered 10 give -4.5, shown as change of "4.50".
			resultatString = twoDForm.format((resultat) * (-1));
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage("Total à rendre : " + resultatString + " €").setCancelable(false).setPositiveButton("Continuer", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					finish();
					Toast.makeText(Payement.this, "Paiement terminé", Toast.LENGTH_SHORT).show();

				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
			
		}
		else
		{
			// Exact payment: the tendered amount equals the amount due, so the batch is sent and
			// the activity closes.
			aEnvoyer +=ecranEncaisser.getText().toString();
            envoi(aEnvoyer);
			finish();
			Toast.makeText(Payement.this, "Paiement terminé", Toast.LENGTH_SHORT).show();

		}
	}

	public void chiffreClick(String str)
	{

		// The first key after a reset replaces the "0" and clears the flag, so the 10 € button
		// shows "10" rather than "010".
		if (update == true)
		{
			update = false;
		} else
		{
			// The key is appended unless the shown text equals "0", so "0" then "5" gives "5" and
			// "5" then "0" gives "50".
			if (!ecranEncaisser.getText().equals("0"))
			{
				str = ecranEncaisser.getText() + str;
			}
		}
		ecranEncaisser.setText(str);
	}

	public void resetClick()
	{
		// Makes the next chiffreClick overwrite the display.
		update = true;
		ecranEncaisser.setText("0");
	}
}
