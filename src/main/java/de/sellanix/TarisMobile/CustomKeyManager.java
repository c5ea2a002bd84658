/*
 * Supplies the client key and certificate for a TLS handshake from a given key store. The
 * constructor builds the platform's X509 key manager over that store. Each of the three
 * client-side lookups asks that manager first, logs what it got, and reads the store directly when
 * the answer is null. The server-side methods pass straight through. The alias returned by
 * chooseClientAlias is the one the TLS layer then hands to getCertificateChain and getPrivateKey.
 */
package de.sellanix.TarisMobile;

import de.sellanix.TarisMobile.Debug.Log;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

public class CustomKeyManager implements X509KeyManager {

	private KeyStore privateKeyStore;
	private String privateKeyStorePassword;
	private X509KeyManager defaultKeyManager;

	public CustomKeyManager(KeyStore pPrivateKeyStore,
			String pPrivateKeyStorePassword) {
		privateKeyStorePassword = pPrivateKeyStorePassword;
		privateKeyStore = pPrivateKeyStore;
		// If the factory throws, the error is only logged and construction still completes,
		// leaving defaultKeyManager unset.
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
			kmf.init(privateKeyStore, privateKeyStorePassword.toCharArray());
			// Takes the factory's first key manager; for the X509 algorithm this is an
			// X509KeyManager, which the cast relies on.
			defaultKeyManager = (X509KeyManager) kmf.getKeyManagers()[0];
		} catch (Exception e) {
			Log.e("CustomKeyManager - Constructor", e.getMessage());
		}
	}

	public String chooseClientAlias(String[] keyType, Principal[] issuers,
			Socket socket) {
		String alias = defaultKeyManager.chooseClientAlias(keyType, issuers,
				socket);

		Log.d("CustomKeyManager", "chooseClientAlias");

		LogArray("keyType", keyType);
		LogArray("issuers", issuers);
		Log.d("socket", (socket != null) ? socket.toString() : "null");
		Log.d("defaultKeyManager alias", (alias != null) ? alias : "null");

		// The default manager returns null when no key fits the requested key types or issuers.
		// The store's first alias is then used whatever those constraints were. If the store is
		// empty, nextElement throws, the error is logged and alias stays null.
		if (alias == null) {

			// Fall back to the first alias in the key store
			try {
				alias = privateKeyStore.aliases().nextElement();
			} catch (Exception e) {
				Log.e("CustomKeyManager - privateKeyStore.getCertificate",
						e.getMessage());
			}

			Log.d("alias", (alias != null) ? alias : "null");
		}
		return alias;
	}

	public X509Certificate[] getCertificateChain(String alias) {
		X509Certificate[] chain = defaultKeyManager.getCertificateChain(alias);

		Log.d("CustomKeyManager", "getCertificateChain");
		Log.d("alias", (alias != null) ? alias : "null");
		LogArray("chain", chain);

		// When the default manager has no chain for the alias, a one-element chain is built from
		// the store's certificate for it, without any issuer certificates. An unknown alias makes
		// getCertificate return null, which gives an array holding one null entry.
		if (chain == null) {
			try {
				chain = new X509Certificate[] { (X509Certificate) privateKeyStore
						.getCertificate(alias) };
			} catch (Exception e) {
				Log.e("CustomKeyManager - privateKeyStore.getCertificate",
						e.getMessage());
			}

			LogArray("chain", chain);
		}
		return chain;
	}

	public PrivateKey getPrivateKey(String alias) {
		PrivateKey key = defaultKeyManager.getPrivateKey(alias);

		Log.d("CustomKeyManager", "getPrivateKey");
		Log.d("alias", (alias != null) ? alias : "null");
		Log.d("key", (key != null) ? key.toString() : "null");

		if (key == null) {
			try {
				// Reads the key with the same password the store was opened with. If the key is
				// not a PrivateKey, the cast fails, the error is caught and key stays null.
				key = (PrivateKey) privateKeyStore.getKey(alias,
						privateKeyStorePassword.toCharArray());
			} catch (Exception e) {
				Log.e("CustomKeyManager - privateKeyStore.getKey",
						e.getMessage());
			}
		}
		return key;
	}

	public String chooseServerAlias(String keyType, Principal[] issuers,
			Socket socket) {
		return defaultKeyManager.chooseServerAlias(keyType, issuers, socket);
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return defaultKeyManager.getClientAliases(keyType, issuers);
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return defaultKeyManager.getServerAliases(keyType, issuers);
	}

	/**
	 * Logs each element under its index, as chain[0], chain[1] and so on; a null or empty array is
	 * logged as a single "null" line.
	 */
	public void LogArray(String text, Object[] array) {
		if (array != null && array.length > 0) {
			for (int x = 0; x < array.length; x++) {
				Log.d(text + "[" + x + "]", array[x].toString());
			}
		} else {
			Log.d(text, "null");
		}
	}
}
