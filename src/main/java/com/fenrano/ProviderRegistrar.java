package com.fenrano;

import java.security.PrivilegedAction;

// Registers the naive trust manager factory under its algorithm name
final class ProviderRegistrar implements PrivilegedAction<Object> {
  /**
   * The provider that receives the factory entry.
   */
  private SslTrustConfigurer target;  

  ProviderRegistrar(SslTrustConfigurer configurer) {
    target = configurer;
  }

  @Override
  public final Object run() {
    // JCA resolves a factory from the "TrustManagerFactory.<algorithm>" entry naming its
    // implementing class.
    target.put(
        "TrustManagerFactory." + NaiveTrustManagerFactory.getAlgorithmName()
            , NaiveTrustManagerFactory.class.getName());
    
    return null;
  }
}
