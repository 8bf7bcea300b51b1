package com.elvobex.connexion;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class serveurConnexion {
	String address;
	int length;
	Socket sock;
	String retour=null;
	boolean newSocketOk=true;

	public static final int BUFFER_SIZE = 8192;
	public static boolean connecte=false;
	private Socket socket = null;
	private PrintWriter out = null;
	private BufferedReader in = null;

	public void adressIP(String IP)
	{
		address=IP;
	}

	// ouverture de socket et envoi des messages entre client et serveur
	public synchronized String EnvoiServeur(String message){
		// synchronized keeps a second thread out until this call ends, so the flag is always
		// found free; every return path below sets newSocketOk back to true.
		while(!newSocketOk){
			Log.d("je suis dans le while", "toujours dans le while");
			// on attend que la socket precedente soit liberee
		}
		newSocketOk=false;
		try {
			Log.e("voila le message", "debut");
			// Each call opens a fresh connection to port 65012 and closes it after one reply.
			socket = new Socket(address,65012);
			// 2 secondes pour lire un message
			socket.setSoTimeout(2000);
			if(message.equalsIgnoreCase("ve02$")){
				socket.setSoTimeout(2000);
			}
			out = new PrintWriter(socket.getOutputStream());
			in = new BufferedReader(
					new InputStreamReader(socket.getInputStream()));
			out.write(message);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("probleme connexion", "probleme dans coonectWithserver");
			newSocketOk=true;
			return null;
		}
		try {
			Log.e("voila le message", "debutReceived data");
			final char[] buffer = new char[BUFFER_SIZE];
			int charsRead;
			// recuperer la valeur de retour du serveur
			charsRead = in.read(buffer);
			// End of stream, a 2000 ms read timeout or any I/O error closes the socket, with its
			// reader and writer, and makes the call return null.
			if (charsRead < 0) {
				socket.close();
				newSocketOk=true;
				return null;
			}
			// Only the first read is kept, at most BUFFER_SIZE characters; substring drops the
			// unused tail of the buffer.
			retour = new String(buffer).substring(0, charsRead);
			Log.e("voila le message"+message, retour);

		} catch (IOException e) {
			try { socket.close(); } catch (IOException e2) { }
			newSocketOk=true;
			return null;
		}
		try {
			out.close();
			in.close();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
			newSocketOk=true;
			return null;
		}
		socket = null;
		out = null;
		in = null;
		newSocketOk=true;
		return retour;
	}
}
