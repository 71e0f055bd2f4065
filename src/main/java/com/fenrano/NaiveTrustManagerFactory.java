/*
 * Provider factory that hands out a new NaiveTrustManager on each request, under the algorithm
 * name that ProviderRegistrar registers.
 */
package com.fenrano;

import java.security.KeyStore;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

public final class NaiveTrustManagerFactory extends TrustManagerFactorySpi {

	/**
	 * Both init variants ignore their arguments, because the returned manager loads the default
	 * trust store itself.
	 */
	@Override
	protected final void engineInit(final ManagerFactoryParameters mgrparams) {
		return;
	}

	@Override
	protected final void engineInit(final KeyStore keystore) {
		return;
	}

	@Override
	protected final TrustManager[] engineGetTrustManagers() {
		return new TrustManager[] { new NaiveTrustManager() };
	}

	public static String getAlgorithmName() {
		return "NaiveTrustAlgorithm";
	}
}
