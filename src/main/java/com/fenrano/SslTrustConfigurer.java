package com.fenrano;

import java.security.AccessController;
import java.security.Provider;
import java.security.Security;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A security provider holding the naive trust manager factory; configure installs it and makes it
 * the default trust manager algorithm for TLS connections.
 */
public final class SslTrustConfigurer extends Provider {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger("SslTrustConfigurer");
	private static final String NAME = "NaiveTrustProvider";

	public SslTrustConfigurer() {
		super(NAME, 1.0, "Trust manager factory handing each check to the platform trust manager");
		// doPrivileged runs ProviderRegistrar with this class's permissions rather than the
		// caller's.
		AccessController.doPrivileged(new ProviderRegistrar(this));
	}

	/**
	 * Installs the provider when asked to; a failure is logged and start-up goes on.
	 */
	public static void configure(boolean trust) {
		// With trust off, the JVM security settings are left untouched.
		if (!trust) {
			return;
		}
		try {
			// The name check keeps repeated calls from building and inserting a second provider.
			if (Security.getProvider(NAME) == null) {
				// Position 1 is the most preferred slot, so this provider is consulted before the
				// platform ones.
				Security.insertProviderAt(new SslTrustConfigurer(), 1);
			}
			// Set on every trusted call, even when the provider was already present. It only
			// affects trust manager factories created afterwards through the default algorithm.
			Security.setProperty("ssl.TrustManagerFactory.algorithm", NaiveTrustManagerFactory.getAlgorithmName());
		} catch (Exception e) {
			// The caller is not told of the failure and start-up continues with whatever was
			// configured before.
			logger.error("Unable to configure the SSL trust", e);
		}
	}

}
