/*
 * Builds a client-authenticated TLS context from two BKS keystores in one directory, both opened
 * with the same password. The private keystore supplies the client's own key and the trust
 * keystore decides which server certificates are accepted. The constructor does all the loading,
 * so StartConnection only opens a socket to the stored host and port and handshakes.
 */
package de.sellanix.TarisMobile;

import de.sellanix.TarisMobile.Debug.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

public class TarisSSLSocket {
	private SSLSocket sslSocket;
	private String serverName;
	private int portNumber;
	private SSLContext sslContext;
	
	public TarisSSLSocket(File file, String serverName, int portNumber, String passwd) throws Exception
	{
		this.serverName = serverName;
		this.portNumber = portNumber;
		
		final KeyStore privateKeyStore = KeyStore.getInstance("BKS");
		// A missing file or a wrong password throws here, and no context is built.
		privateKeyStore.load(new FileInputStream(new File(file, "MPCPrivateKeystore.bks")), passwd.toCharArray());
		final KeyManager[] keyManagers = { new CustomKeyManager(privateKeyStore, passwd) };
		
		final KeyStore trustKeyStore = KeyStore.getInstance("BKS");
		trustKeyStore.load(new FileInputStream(new File(file, "MPCTrustKeystore.bks")), passwd.toCharArray());
		final TrustManager[] trustManagers = { new CustomTrustManager(trustKeyStore) };
		
		Log.d("TarisSSLSocket", "PrivateKeyStore: " + privateKeyStore.size() + " Keys || TrustKeyStore: " + trustKeyStore.size() + " Keys");
		
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, trustManagers, new SecureRandom());
	}
	
	public SSLSocket StartConnection() throws Exception
	{
		sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(serverName, portNumber);
		// Handshaking now makes certificate failures throw from StartConnection instead of on the
		// first read or write.
		sslSocket.startHandshake();
		
		return sslSocket;
	}
}
