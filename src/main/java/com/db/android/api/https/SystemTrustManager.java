/*
 * X509TrustManager that delegates every check to the platform's default trust manager. It finds
 * that manager by initialising the default-algorithm TrustManagerFactory with a null KeyStore and
 * taking the first X509TrustManager it offers. The lookup is repeated on each call, and nothing is
 * kept between calls.
 */
package com.db.android.api.https;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 证书校验委托给系统默认的信任管理器
 */
public final class SystemTrustManager implements X509TrustManager {

	/**
	 * A GeneralSecurityException from the factory is rethrown as CertificateException, and a
	 * factory offering no X509TrustManager also throws, so callers see a lookup failure as a
	 * rejected certificate.
	 */
	private static X509TrustManager systemTrustManager() throws CertificateException {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("no system X509TrustManager");
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		systemTrustManager().checkClientTrusted(chain, authType);
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		systemTrustManager().checkServerTrusted(chain, authType);
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		try {
			return systemTrustManager().getAcceptedIssuers();
		} catch (CertificateException e) {
			// getAcceptedIssuers cannot throw, so a failed lookup yields an empty issuer array
			// instead.
			return new X509Certificate[0];
		}
	}
}
