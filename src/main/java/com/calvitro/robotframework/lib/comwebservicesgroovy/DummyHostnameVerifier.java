package com.calvitro.robotframework.lib.comwebservicesgroovy;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Dummy HostnameVerifier. Hands the certificate hostname validation over to the platform's default verifier.
 */
public class DummyHostnameVerifier implements HostnameVerifier
{
	/**
	 * Captured once when the class is loaded, so a default verifier set later through
	 * HttpsURLConnection is not used here.
	 */
	private static final HostnameVerifier PLATFORM_DEFAULT = HttpsURLConnection.getDefaultHostnameVerifier();

	@Override
	public boolean verify(final String hostname, final SSLSession sslSession)
	{
		return PLATFORM_DEFAULT.verify(hostname, sslSession);
	}
}
