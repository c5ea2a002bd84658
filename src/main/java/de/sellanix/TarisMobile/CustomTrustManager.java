/*
 * Checks TLS certificate chains by handing every call to an X509 trust manager. That manager comes
 * from the platform's default TrustManagerFactory, built from the key store given to the
 * constructor. The constructor must have found such a manager before any check runs, because all
 * three methods call it directly.
 */
package de.sellanix.TarisMobile;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the default X509 trust manager built from the given trust key store trusts.
 */
public class CustomTrustManager implements X509TrustManager {

	/**
	 * Set once in the constructor; when the factory returns several X509 managers, the last one in
	 * its list is kept.
	 */
	private X509TrustManager defaultTrustManager;

	public CustomTrustManager(KeyStore pTrustKeyStore) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(pTrustKeyStore);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				defaultTrustManager = (X509TrustManager) tm;
			}
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}
