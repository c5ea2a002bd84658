/*
 * Stand-in for the dispatch server, not the real one: a small server on 127.0.0.1 that speaks
 * the app's wire format, so that TarisMobile can log in and work its jobs on this machine.
 *
 *   java stubs/dispatch/DispatchServer.java [dataDir [plainPort [tlsPort]]]
 *
 * Defaults: stubs/data, 9444 and 9443 (TLS, client certificate required, from server.p12),
 * company 4711 with password "geheim". It prints every message it receives, answers statuses,
 * pings, stand requests and file requests, and pushes each line typed on its standard input to
 * every connected app as one message (say "Storno©1001"); the line "drop" closes all connections.
 */
package dispatch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class DispatchServer {
	public static final String END = "\u2660\u2663\u2666\u2665";

	private final File dataDir;
	private final String password;
	private final ServerSocket plain;
	private ServerSocket tls;
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	private volatile int accepted;
	/** Every message received, in order. */
	public final List<String> received = Collections.synchronizedList(new ArrayList<>());
	/** Sends the next file block with a wrong CRC, as a damaged line would. */
	public volatile boolean corruptNextBlock;

	public DispatchServer(File dataDir, String company, String password, int plainPort, int tlsPort) throws Exception {
		this.dataDir = dataDir;
		this.password = password;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		plain = new ServerSocket(plainPort, 50, loopback);
		accept(plain);
		File p12 = new File(dataDir, "server.p12");
		if (p12.exists()) {
			// The key store holds the server key and the client certificate it trusts; its password
			// follows the app's rule, company password + company ID.
			char[] secret = (password + company).toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(p12)) {
				store.load(in, secret);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, secret);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(store);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			SSLServerSocket secure = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(tlsPort, 50, loopback);
			secure.setNeedClientAuth(true);
			tls = secure;
			accept(tls);
		}
	}

	public int plainPort() {
		return plain.getLocalPort();
	}

	public int tlsPort() {
		return tls.getLocalPort();
	}

	private void accept(ServerSocket server) {
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					clients.add(socket);
					accepted++;
					daemon(() -> serve(socket));
				} catch (IOException e) {
					// closed
				}
			}
		});
	}

	private static void daemon(Runnable work) {
		Thread t = new Thread(work);
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket socket) {
		StringBuilder buffer = new StringBuilder();
		try (Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
			int c;
			while ((c = in.read()) != -1) {
				buffer.append((char) c);
				int end = buffer.indexOf(END);
				if (end >= 0) {
					String message = buffer.substring(0, end);
					buffer.delete(0, end + END.length());
					handle(socket, message);
				}
			}
		} catch (IOException e) {
			// connection gone
		}
		clients.remove(socket);
	}

	/** Client message: company©password©car©command©[uuid©]body, body fields joined by ®. */
	private void handle(Socket socket, String message) throws IOException {
		System.out.println("<- " + message);
		received.add(message);
		String[] field = message.split("\u00a9", -1);
		if (field.length < 5) {
			return;
		}
		switch (field[3]) {
		case "SetStatus":
			String[] body = field[5].split("\u00ae", -1);
			if (body[0].equals("77")) {
				sendFile(socket, body[4]);
			} else {
				boolean passwordOk = field[1].isEmpty() || field[1].equals(password);
				send(socket, "SetStatus\u00a9" + (passwordOk ? "Ok" : "Falsches Passwort") + "\u00a9" + field[4]);
			}
			break;
		case "SSL":
			sendFile(socket, field[5]);
			break;
		case "Ping-Pong from Klient":
			send(socket, "Ping-Pong from Klient\u00a9Ok");
			break;
		case "GetTaxiStand":
			send(socket, "GetTaxiStand\u00a9" + new String(Files.readAllBytes(new File(dataDir, "stands.json").toPath()), StandardCharsets.UTF_8).trim());
			break;
		default:
			// acknowledgements (Auftrag, Storno, SMS), GPS and answers to the server's ping
		}
	}

	/**
	 * Request File|Android|version|name|blocksize|position. Block fields: position after it, CRC32
	 * of the block text, total length, name, gzip flag, Base64 content, and for key stores the
	 * byte position after it. Key store bytes travel as Base64 text inside the block; every second
	 * block is gzipped.
	 */
	private void sendFile(Socket socket, String request) throws IOException {
		String[] part = request.split("\\|");
		String name = part[3];
		int size = Integer.parseInt(part[4]);
		int pos = Integer.parseInt(part[5]);
		byte[] all = Files.readAllBytes(new File(dataDir, name).toPath());
		boolean keystore = name.endsWith(".bks");
		int end = Math.min(all.length, pos + size);
		while (!keystore && end < all.length && (all[end] & 0xC0) == 0x80) {
			end--; // never split a UTF-8 character
		}
		byte[] block = Arrays.copyOfRange(all, pos, end);
		String text = keystore ? Base64.getEncoder().encodeToString(block) : new String(block, StandardCharsets.UTF_8);
		byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
		CRC32 crc = new CRC32();
		crc.update(textBytes);
		long crcValue = crc.getValue();
		if (corruptNextBlock) {
			corruptNextBlock = false;
			crcValue ^= 1;
		}
		boolean gzip = (pos / size) % 2 == 1;
		if (gzip) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
				out.write(textBytes);
			}
			textBytes = zipped.toByteArray();
		}
		send(socket, "File\u00a9" + end + "\u00ae" + Long.toHexString(crcValue).toUpperCase() + "\u00ae" + all.length
				+ "\u00ae" + name + "\u00ae" + (gzip ? "1" : "0") + "\u00ae" + Base64.getEncoder().encodeToString(textBytes)
				+ (keystore ? "\u00ae" + end : ""));
	}

	private void send(Socket socket, String message) throws IOException {
		synchronized (socket) {
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.write(message + END);
			out.flush();
		}
	}

	/** Sends one message to every connected app. */
	public void push(String message) throws IOException {
		System.out.println("-> " + message);
		for (Socket socket : clients) {
			send(socket, message);
		}
	}

	public int connections() {
		return clients.size();
	}

	/** How many connections were accepted in all. */
	public int accepted() {
		return accepted;
	}

	/** Closes every connection, as a server restart would. */
	public void dropClients() throws IOException {
		for (Socket socket : clients) {
			socket.close();
		}
	}

	public void close() throws IOException {
		plain.close();
		if (tls != null) {
			tls.close();
		}
		dropClients();
	}

	public static void main(String[] args) throws Exception {
		File data = new File(args.length > 0 ? args[0] : "stubs/data");
		int plainPort = args.length > 1 ? Integer.parseInt(args[1]) : 9444;
		int tlsPort = args.length > 2 ? Integer.parseInt(args[2]) : 9443;
		DispatchServer server = new DispatchServer(data, "4711", "geheim", plainPort, tlsPort);
		System.out.println("Dispatch stand-in on 127.0.0.1:" + server.plainPort() + " and TLS " + server.tlsPort());
		Scanner in = new Scanner(System.in, StandardCharsets.UTF_8);
		while (in.hasNextLine()) {
			String line = in.nextLine();
			if (line.equals("drop")) {
				server.dropClients();
			} else if (!line.isEmpty()) {
				server.push(line);
			}
		}
	}
}
