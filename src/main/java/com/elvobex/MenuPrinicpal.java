/*
 * Shows the current table number and cover count, read from static fields of ChoixTable, and
 * offers buttons to open the product keypad, edit the cover count, leave for another table, ask to
 * cash the table, or open the options menu. Cashing sends a "$"-separated request through
 * serveurConnexion on a worker thread, then either opens Payement or posts a code to
 * progressHandler. Each onResume rebuilds the connexion from SmartCaisse.adresse and starts a
 * thread that listens on TCP port 2000, and every line it reads is shown in a dialog through
 * mHandler. onPause closes that socket, and the options menu opens screens whose printer results
 * are saved to the default SharedPreferences.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvobex.connexion.serveurConnexion;
import com.elvobex.main.R;
import com.elvobex.printer.printer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class MenuPrinicpal extends Activity {
	TextView accueil;
	TextView numCouvert;
	Button ajout_article;
	Button mod_nbr_couv;
	Button changer_table;
	Button encaisser;
	Button settings;
	private Myapp app;
	private RelativeLayout layout;
	/**
	 * Replaced with a new instance on every onResume, so a cashing request uses whichever
	 * connexion was built most recently.
	 */
	serveurConnexion   connexion;
	String[] message_recu;
    /**
     * Portrait default only; onResume picks the drawable again from the current orientation before
     * applying it.
     */
    private int bgid = R.drawable.menuprinc;
	private int layoutid = R.id.back;
	String messageCaisse;
	/**
	 * Static, so it is shared by every instance of this screen; the listener thread assigns it and
	 * onPause closes it, which makes the blocked accept() throw and ends that thread's loop.
	 */
	static  ServerSocket serverSocket;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only extra-large screens are locked to landscape, turning with the sensor between the
		// two landscape sides; other sizes keep the default rotation.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		{
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		setContentView(R.layout.activity_menu_prinicpal);
		accueil = (TextView) findViewById(R.id.textView1);
		numCouvert = (TextView) findViewById(R.id.textView2);
		//declaration boutons action

		ajout_article = (Button) findViewById(R.id.button1);
		ajout_article.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Choixprod();
		    }
		});
		
		changer_table = (Button) findViewById(R.id.button3);
		changer_table.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Just closes this screen; nothing is written back, and the table and cover fields
		    	// keep their values.
		    	finish();
		    }
		});
		
		mod_nbr_couv = (Button) findViewById(R.id.button4);
		mod_nbr_couv.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	nombre_de_couvert();

		    }
		});
		
		
		encaisser = (Button) findViewById(R.id.button2);
		encaisser.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	voulezVousEncaisser();
		    	
		    }
		});
		
		
		settings = (Button) findViewById(R.id.button5);
		settings.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Shows the same menu the device menu key would, so the choice lands in
		    	// onOptionsItemSelected.
		    	openOptionsMenu();

		    }
		});
		
		//remplissage textview
		
		if(ChoixTable.num_table.equalsIgnoreCase("0")){
			accueil.setText("Pas de table");
		}else {
			accueil.setText("Table N° : "+ChoixTable.num_table);
		}
		
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/Allgemeine.ttf");
		accueil.setTypeface(font);
		
		
		// Both "0" and "1" read as no covers, so a single cover looks the same as none; for
		// example "4" gives "4 couverts".
		if(ChoixTable.nbr_couvert.equalsIgnoreCase("0") || ChoixTable.nbr_couvert.equalsIgnoreCase("1")){
				numCouvert.setText("Aucun couvert");
		}else {
			numCouvert.setText( ChoixTable.nbr_couvert + " couverts");
		}
		
		
		numCouvert.setTypeface(font);
		
	}//fin oncreate

	/*************************************************************************************************************
								Lancement de l'activity pour payer sans envoie de requête au serveur
	*************************************************************************************************************/
	public void menuPaiement(){

		// Finishing right after launching Payement removes this screen from the task, so going
		// back from payment does not return here.
		Intent data = new Intent(MenuPrinicpal.this, Payement.class);
		startActivity(data);
		finish();
	}
	
	/*************************************************************************************************************
								/envoie de requête au serveur pour encaissage 
	 *************************************************************************************************************/
	public void voulezVousEncaisser(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Voulez vous encaisser ?")
				.setCancelable(false)
				.setPositiveButton("Oui",
								   new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Network work runs off the UI thread because Android forbids sockets on
						// the main thread, and failures come back only as message codes for
						// progressHandler.
						Thread thread = new Thread() {
							public void run() {
								try {
									// Every field is followed by "$"; with table 12, 4 covers and
									// a Serveur.serveur value S the request is "total$12$4$S$".
									String envoi = "total"+"$"+ChoixTable.num_table+"$"+ChoixTable.nbr_couvert+"$"+Serveur.serveur+"$";
									String reponseServeur = connexion.EnvoiServeur(envoi);
									// The reply is split on ";" and only its second field matters:
									// "x;0" means the table is already cashed, and any other value
									// opens Payement. A reply with no ";" or a null reply throws
									// here and is reported as code 1.
									String tabServeurR[] = reponseServeur.split(";");
									if(tabServeurR[1].equalsIgnoreCase("0")){
										progressHandler.sendEmptyMessage(2);
									}else{
										menuPaiement();
									}


								} catch (Exception e) {
									progressHandler.sendEmptyMessage(1);

								}

							};
						};
						thread.start();




						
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
	
	/*************************************************************************************************************
						création du menu "sous les paramètres de la tablette"
	*************************************************************************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_choix_table_large, menu);
		return true;
	}
	
	/**
	 * Like menuPaiement, it finishes this screen after starting ClavierActivity, so the keypad
	 * does not return here with back.
	 */
	public void Choixprod() {
		Intent launchnewintent = new Intent(MenuPrinicpal.this, ClavierActivity.class);
		startActivity(launchnewintent);
		finish();
	} 
	
	public void Changer_table() {
	} 
	
	public void Prendre_photo() {
	} 
	
	public void Payement() {
	} 
	
	public void nombre_de_couvert() {
		  AlertDialog.Builder alert = new AlertDialog.Builder(this);

		  alert.setTitle("Entrez le nombre de couverts");  
		  // Set an EditText view to get user input   
		  final EditText input = new EditText(this);  
		  
		   // The phone keypad is numeric but also allows characters such as "+" or "#"; whatever
		   // is typed is stored as a string without parsing.
		   input.setInputType(InputType.TYPE_CLASS_PHONE );
		  
		  input.setText(ChoixTable.nbr_couvert);
		  // The cursor starts after the current value so it can be erased with backspace.
		  input.setSelection(input.getText().length());
		  alert.setView(input);
		  
		  alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int whichButton) {
		    

		    	 // Writes the shared static field directly, so the next cashing request sends this
		    	 // value.
		    	 ChoixTable.nbr_couvert=input.getText().toString();
		    	 
		    		if( ChoixTable.nbr_couvert.equalsIgnoreCase("0") || ChoixTable.nbr_couvert.equalsIgnoreCase("1")){
		    				numCouvert.setText("Aucun couvert");
		    		}else {
		    			numCouvert.setText( ChoixTable.nbr_couvert + " couverts");
		    		}
		    
		        Toast.makeText(MenuPrinicpal.this,"Changement éffectué", Toast.LENGTH_SHORT).show();
		        dialog.cancel();
		        // Hides the soft keyboard that the EditText opened once the dialog is gone.
		        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		        
		        
				}
			
		  });
		  // This button forces "0" instead of cancelling; dismissing with back, which the builder
		  // allows by default, keeps the old value.
		  alert.setNegativeButton("Pas de couverts", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				    	 ChoixTable.nbr_couvert="0";
				    	 numCouvert.setText("Aucun couvert");
				    	 Toast.makeText(MenuPrinicpal.this,"Changement éffectué", Toast.LENGTH_SHORT).show();

				    		 dialog.cancel();
						        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

						    	
						}
		  });
		
		  
		  alert.show();
	} 
	
	
	/*************************************************************************************************************
			sert au BackgroundManager
	*************************************************************************************************************/
	@Override
	protected void onResume() {

		// Looked up on every resume because the background depends on the orientation at that
		// moment.
		layout = (RelativeLayout) findViewById(layoutid);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			bgid = R.drawable.menuprincipal2;
		} else {
			bgid = R.drawable.menuprinc;
		}

		app = (Myapp) getApplication();
		app.setBackground(layout, bgid);
		
		// A false flag, as set by confirming the exit dialog, closes the screen at once without
		// starting the listener.
		if(!SmartCaisse.actif)finish();
		else{
			// The connexion must point at SmartCaisse.adresse before any cashing request uses it.
			connexion=new serveurConnexion();
			connexion.adressIP(SmartCaisse.adresse);
			serveurTCP();
		}
		
		super.onResume();
	}
	/*************************************************************************************************************
				modif du onKeydown Pour bien quitter
	 *************************************************************************************************************/	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    // Back asks for confirmation, and a "Oui" clears the global flags before finishing.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Voulez vous quitter")
					.setCancelable(false)
					.setPositiveButton("Oui",
									   new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// With the flag cleared, any instance of this screen that later
							// resumes finishes itself immediately.
							SmartCaisse.actif=false;
							Serveur.quitter = true;
							MenuPrinicpal.this.finish();


							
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
	
	
	/************************************************************************************************************
	 *                                réponse au hand
	 ************************************************************************************************************/
	Handler progressHandler = new Handler() {
		// Code 1 means the request failed and code 2 means the table was already cashed; code 0
		// does nothing. Toasts use the application context because this handler is a field, not
		// tied to a dialog.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				//Succès de l'envoi
				break;
			case 1:
				// Echec de l'envoi
				Toast.makeText(getApplicationContext(), "Echec envoi",Toast.LENGTH_SHORT).show();
			
				break;
			case 2:
				// Table déjà encaissée
				Toast.makeText(getApplicationContext(), "Table déja encaissée",Toast.LENGTH_LONG).show();

				break;
			}
		}
	};
	/************************************************************************************************************
	 *                                         réponse au serveur de la caisse principale
	 ************************************************************************************************************/
		
		
		    
		    public void serveurTCP(){
		    	
		    	 Thread thread = new Thread() {
						public void run() {
		    	
		    	try {
		            // Port 2000 is fixed; if binding fails, for example while an earlier socket is
		            // still open, the IOException is caught below and the thread ends after
		            // printing the stack trace.
		            serverSocket = new ServerSocket(2000); 
		            while (true) {
		               // Clients are served one at a time: lines are read until the client closes,
		               // then the next connection is accepted.
		               Socket socket = serverSocket.accept();
		               BufferedReader input = new BufferedReader(new InputStreamReader(
		                  socket.getInputStream()));
		               String message;
		               while ((message = input.readLine()) != null)  {
		            		// Each received line is logged at error level under the
		            		// "ServerActivity" tag before it is shown.
		            		Log.e("ServerActivity", message);
		            		// Dialogs must be built on the UI thread, so the listener thread only
		            		// posts a message, with its line so that none is overwritten first.
		            		mHandler.obtainMessage(1, message).sendToTarget();
		               }
		               socket.close();
		            }
		         } catch (IOException e) {
		            e.printStackTrace();
		         }
		    	 	};
		    	 };
				thread.start();	
		    	
		    }
		    
		    /**
		     * Created in a field initializer on the thread that builds the activity, which is the
		     * UI thread, so handleMessage can build dialogs.
		     */
		    final Handler mHandler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						// Message reçu de la caisse principale
						messageCaisse = (String) msg.obj;
						afficheMessageCaisse();
					
						break;
					
					}
				}
			};

		    
		    public void afficheMessageCaisse(){
		    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Each message opens its own dialog that cannot be cancelled, so several messages
				// stack until each "Oui" is pressed.
				builder.setMessage("Message de la caisse Principale : "+messageCaisse)
						.setCancelable(false)
						.setPositiveButton("Oui",
										   new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								
							}
						});
						

				AlertDialog alert = builder.create();
				alert.show();
		    	
		    }
		    
		    
		    @Override
			 protected void onPause()
			 {
			     super.onPause();  // Always call the superclass method first
			     // All exceptions are ignored, including a null serverSocket when onResume
			     // finished without starting the listener.
			     try { serverSocket.close(); } catch (Exception e) { }

			   
				}
	
	
	 @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Request code 2000 is the ticket printer picker, and RESULT_FIRST_USER means an
			// address was chosen.
			if (requestCode == 2000) {
				// The printer screen returns RESULT_FIRST_USER with an "ipaddress" extra when an
				// address was picked; any other result leaves the preferences unchanged.
				if (resultCode == RESULT_FIRST_USER) {
					 SharedPreferences cPrefs = PreferenceManager.getDefaultSharedPreferences(this);
					    SharedPreferences.Editor editor = cPrefs.edit();
					    editor.putString("impTicket", data.getStringExtra("ipaddress"));
					    // The address and its impWifi1 flag are committed together so both
					    // describe the same ticket printer.
					    editor.putBoolean("impWifi1", true);
					    editor.commit();	   
					
				}
			} 
			// Same handling for the second printer entry, stored under impCuisine and impWifi2;
			// results for request 1000 are not handled.
			if (requestCode == 3000) {
				if (resultCode == RESULT_FIRST_USER) {
					 SharedPreferences cPrefs = PreferenceManager.getDefaultSharedPreferences(this);
					    SharedPreferences.Editor editor = cPrefs.edit();
					    editor.putString("impCuisine", data.getStringExtra("ipaddress"));
					    editor.putBoolean("impWifi2", true);
					    editor.commit();	   
					
				}
			} 
		}
	
	 
	 @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			Log.e("voivi", "" + item.getItemId());
			switch (item.getItemId()) {
			case R.id.menu_settings:
				// The request codes 1000, 2000 and 3000 choose the branch in onActivityResult;
				// both printer entries open the same printer screen and differ only by code.
				startActivityForResult(new Intent(this, MesPreferences.class), 1000);
				break;
			case R.id.menu_settings2:
				startActivityForResult(new Intent(this, printer.class), 2000);
				break;
			case R.id.menu_settings3:
				startActivityForResult(new Intent(this, printer.class), 3000);
				break;
			default:
				break;
			}
			// Every item still goes to the superclass after being handled here.
			return super.onOptionsItemSelected(item);
		}
}
