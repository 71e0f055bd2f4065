/*
 * Implements X509TrustManager by forwarding every check to the JVM's default PKIX trust manager,
 * turning checked certificate failures into unchecked IllegalArgumentException.
 */
package com.fenrano;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class NaiveTrustManager implements X509TrustManager {

	private final X509TrustManager delegate = platformTrustManager();

	private static X509TrustManager platformTrustManager() {
		try {
			final TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
			// A null KeyStore makes the factory use the platform's default trust store.
			tmf.init((KeyStore) null);
			// The first X509TrustManager found is used; if none can be obtained, construction
			// fails with IllegalStateException.
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to initialise the platform trust manager", e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) {
		try {
			delegate.checkClientTrusted(chain, authType);
		} catch (CertificateException e) {
			// These overrides declare no checked exceptions, so a rejected chain surfaces as an
			// IllegalArgumentException wrapping the CertificateException.
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) {
		try {
			delegate.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}
}
