/*
 * Stand-in for the restaurant's main register ("caisse principale"), the server that the tablet
 * talks to and that can't be had here. It listens on TCP port 65012, reads one message per
 * connection and writes one reply (../shared/PROTOCOL.md). Its waiters and products come from a
 * data file (caisse.txt beside it); the tables' covers, lines, tenders and tickets are kept in
 * memory. It has no licence: "ve02$" always answers that the tablet is a demonstration version.
 *
 * Start it from the project's folder:  java stubs/caisse/CaissePrincipale.java [data file]
 */
package caisse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class CaissePrincipale {
	public static final int PORT = 65012;
	static final List<String> MODES = Arrays.asList("ch", "cb", "ba", "es");

	static class Produit {
		String nom, couleur, type;
		long prix;
		List<String> choix = new ArrayList<>();
		List<Produit> plats = new ArrayList<>();
	}

	static class Ligne {
		Produit produit;
		List<String> options = new ArrayList<>();
		int plat;
		boolean envoyee;
	}

	static class Table {
		String couverts = "0";
		List<Ligne> lignes = new ArrayList<>();
		List<String> reglements = new ArrayList<>();
		long paye;
		boolean encaissee;
		Ligne enAttente;
	}

	final String[] serveurs = new String[8];
	final String[] codes = new String[8];
	final List<Produit> produits = new ArrayList<>();
	final Map<String, Table> tables = new TreeMap<>();
	private ServerSocket serverSocket;
	private Thread thread;

	public CaissePrincipale(Path donnees) throws IOException {
		int serveur = 0;
		Produit formule = null;
		for (String ligne : Files.readAllLines(donnees, StandardCharsets.UTF_8)) {
			String[] f = ligne.split(";", -1);
			if (f[0].equals("serveur")) {
				serveurs[serveur] = f[1];
				codes[serveur++] = f[2];
			} else if (f[0].equals("produit") || f[0].equals("plat")) {
				Produit p = new Produit();
				p.nom = f[1];
				if (f[0].equals("plat")) {
					p.type = f[2];
					p.choix.addAll(Arrays.asList(f).subList(3, f.length));
					formule.plats.add(p);
					continue;
				}
				p.couleur = f[2];
				p.prix = centimes(f[3]);
				if (f.length > 4) {
					p.type = f[4];
					p.choix.addAll(Arrays.asList(f).subList(5, f.length));
				}
				produits.add(p);
				formule = p;
			}
		}
	}

	/** Listens on port 65012 and answers each connection in turn, until stop. */
	public void start() throws IOException {
		serverSocket = new ServerSocket(PORT);
		thread = new Thread("caisse principale") {
			public void run() {
				while (!serverSocket.isClosed()) {
					try (Socket client = serverSocket.accept()) {
						client.setSoTimeout(2000);
						Reader in = new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8);
						char[] buffer = new char[8192];
						int lu = in.read(buffer);
						if (lu < 0)
							continue;
						OutputStream out = client.getOutputStream();
						out.write(repondre(new String(buffer, 0, lu)).getBytes(StandardCharsets.UTF_8));
						out.flush();
					} catch (IOException e) {
						// a closed server ends the loop; a failed client is dropped
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/** Closes the port, and returns once its thread has ended and freed it. */
	public void stop() throws IOException {
		serverSocket.close();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	synchronized String repondre(String message) {
		try {
			return traiter(message, message.split("\\$"));
		} catch (RuntimeException e) {
			return "erreur;" + e;
		}
	}

	private String traiter(String message, String[] f) {
		String cle = f[0];
		if (cle.equals("ve02"))
			return "ve02;1;" + String.join(";", serveurs);
		if (cle.equals("code"))
			return "code;" + (codes[Integer.parseInt(f[1]) - 1].isEmpty() ? "0" : "1");
		if (cle.equals("code1"))
			return "code1;" + (f.length > 2 && f[2].equals(codes[Integer.parseInt(f[1]) - 1]) ? "1" : "0");
		if (cle.equals("demande")) {
			StringBuilder ouvertes = new StringBuilder("demande");
			for (Map.Entry<String, Table> e : tables.entrySet())
				if (!e.getKey().equals("0") && !e.getValue().encaissee && !e.getValue().lignes.isEmpty())
					ouvertes.append(';').append(e.getKey());
			return ouvertes.toString();
		}
		if (cle.equals("info")) {
			System.out.println("Message de la tablette : " + String.join(" | ", Arrays.asList(f).subList(1, f.length)));
			return "info;1";
		}
		Table table = tables.get(f[1]);
		if (table == null)
			tables.put(f[1], table = new Table());
		if (cle.equals("couverts"))
			return "couverts;" + table.couverts;
		// Every other message carries $T$C$S$.
		if (cle.equals("a") && table.encaissee)
			tables.put(f[1], table = new Table());
		table.couverts = f[2];
		String numero = f[1];
		long du = Math.max(0, total(table) - table.paye);
		switch (cle) {
		case "clavier":
			StringBuilder touches = new StringBuilder(ticket(numero, table));
			for (Produit p : produits)
				touches.append(';').append(p.nom).append(';').append(p.couleur);
			return touches.toString();
		case "a": {
			Ligne ligne = new Ligne();
			ligne.produit = produits.get(Integer.parseInt(f[5]) * 4 + Integer.parseInt(f[4]));
			table.lignes.add(ligne);
			table.enAttente = ligne;
			return reponseTouche(numero, table);
		}
		case "s": {
			Produit produit = produits.get(Integer.parseInt(f[5]) * 4 + Integer.parseInt(f[4]));
			for (int i = table.lignes.size() - 1; i >= 0; i--)
				if (table.lignes.get(i).produit == produit) {
					table.lignes.remove(i);
					break;
				}
			return ticket(numero, table);
		}
		case "b":
		case "arc":
			return choisir(numero, table, f, cle.equals("b") ? 6 : 4);
		case "cuisine": {
			StringBuilder bon = new StringBuilder(entete(numero, table)).append('\n');
			for (Ligne ligne : table.lignes)
				if (!ligne.envoyee) {
					ligne.envoyee = true;
					bon.append('~').append(texte(ligne, false));
				}
			return ticket(numero, table) + ";" + bon;
		}
		case "d":
			return ticket(numero, table);
		case "t":
			return "t;Total : " + montant(total(table)) + " €;Chèque;Carte;Bon d'achat;Espèces;" + montant(du);
		case "total":
			return "total;" + (du == 0 ? "0" : montant(du));
		case "TNI": {
			StringBuilder impression = new StringBuilder(entete(numero, table)).append('\n');
			for (Ligne ligne : table.lignes)
				impression.append('~').append(texte(ligne, true));
			return "TNI;" + impression + "~Total : " + montant(total(table)) + "\n";
		}
		}
		if (MODES.contains(cle))
			return regler(numero, table, cle + ":" + montant(du));
		if (cle.startsWith("~"))
			return regler(numero, table, cle.substring(1));
		// Any other prefix answers the choices of the product that asked for them.
		return choisir(numero, table, f, 4);
	}

	/** The ticket, then the kind and the choices when the waiting line asks for some. */
	private String reponseTouche(String numero, Table table) {
		Ligne ligne = table.enAttente;
		Produit demande = ligne == null ? null : demande(ligne);
		if (demande == null || demande.choix.isEmpty()) {
			table.enAttente = null;
			return ticket(numero, table);
		}
		return ticket(numero, table) + ";" + demande.type + ";" + String.join(";", demande.choix);
	}

	/** What the line asks choices for: the product, or the formula's current course. */
	private static Produit demande(Ligne ligne) {
		return ligne.produit.plats.isEmpty() ? ligne.produit : ligne.produit.plats.get(ligne.plat);
	}

	/** Adds the options checked in SEL (from field debut on) to the waiting line. */
	private String choisir(String numero, Table table, String[] f, int debut) {
		Ligne ligne = table.enAttente;
		if (ligne == null)
			return ticket(numero, table);
		Produit demande = demande(ligne);
		List<String> choisis = new ArrayList<>();
		for (int i = 0; i < demande.choix.size() && debut + i < f.length; i++)
			if (f[debut + i].equals("1"))
				choisis.add(demande.choix.get(i));
		if (ligne.produit.plats.isEmpty()) {
			ligne.options.addAll(choisis);
			table.enAttente = null;
		} else {
			ligne.options.add(demande.nom + " : " + String.join(", ", choisis));
			if (++ligne.plat == ligne.produit.plats.size())
				table.enAttente = null;
		}
		return reponseTouche(numero, table);
	}

	/** Records tenders "mode:amount~mode:amount"; the table is settled once they cover the total. */
	private String regler(String numero, Table table, String reglements) {
		for (String reglement : reglements.split("~")) {
			String[] r = reglement.split(":");
			table.reglements.add(r[0] + " " + montant(centimes(r[1])));
			table.paye += centimes(r[1]);
		}
		table.encaissee = table.paye >= total(table);
		return ticket(numero, table);
	}

	private static long total(Table table) {
		long total = 0;
		for (Ligne ligne : table.lignes)
			total += ligne.produit.prix;
		return total;
	}

	private static String entete(String numero, Table table) {
		if (numero.equals("0"))
			return "Sans table";
		return "Table " + numero + (table.couverts.equals("0") ? "" : " - " + table.couverts + " couverts");
	}

	private static String texte(Ligne ligne, boolean prix) {
		StringBuilder texte = new StringBuilder("1 " + ligne.produit.nom);
		if (prix)
			texte.append("  ").append(montant(ligne.produit.prix));
		for (String option : ligne.options)
			texte.append("\n   ").append(option);
		return texte.append('\n').toString();
	}

	private static String ticket(String numero, Table table) {
		StringBuilder ticket = new StringBuilder(entete(numero, table)).append('\n');
		for (Ligne ligne : table.lignes)
			ticket.append(texte(ligne, true));
		ticket.append("Total : ").append(montant(total(table)));
		for (String reglement : table.reglements)
			ticket.append("\nPayé ").append(reglement);
		if (table.encaissee)
			ticket.append("\nEncaissée");
		return ticket.toString();
	}

	static long centimes(String montant) {
		return Math.round(Double.parseDouble(montant) * 100);
	}

	static String montant(long centimes) {
		return String.format(Locale.ROOT, "%d.%02d", centimes / 100, centimes % 100);
	}

	public static void main(String[] args) throws IOException {
		new CaissePrincipale(Paths.get(args.length > 0 ? args[0] : "stubs/caisse/caisse.txt")).start();
		System.out.println("Caisse principale en écoute sur le port " + PORT);
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			// stopped
		}
	}
}
