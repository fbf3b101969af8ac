/*
 * Static helpers used by ConnectionBuilder: they open connections, swap the JVM-wide default HTTPS
 * socket factory and hostname verifier, format response-code messages and set Authorization and
 * Accept headers on a given connection.
 */
package com.calvitro.robotframework.lib.comwebservicesgroovy

import java.security.SecureRandom

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

class TestUtils {

    /**
     * Unlike ConnectionBuilder.toUrl, this leaves doOutput unset, so no request body can be
     * written through this connection.
     */
    static def getConnection(def path, def method) {
        def con = path.toURL().openConnection()
        con.requestMethod = method
        con
    }

    // Installs an SSL context backed by the platform's default trust managers, and a
    // DummyHostnameVerifier as the default hostname verifier, for all HTTPS connections
    static def fakeSecurity() {
        def sc = SSLContext.getInstance("SSL")
        sc.init(null, null, new SecureRandom())
        // This affects only HTTPS connections created after the call, and it applies across the
        // whole JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory())
        HttpsURLConnection.setDefaultHostnameVerifier(new DummyHostnameVerifier())
    }

    static def messageResponseCode(def returned, def expected) {
        "Response Code is: " + returned + ", expected: " + expected
    }

    static def basicAuth(def con, def username, def password) {
        String userpassword = username + ":" + password
        // Credentials u and p become "u:p", which encodes to "dTpw" and gives the header "Basic
        // dTpw".
        String encodedAuthorization = userpassword.bytes.encodeBase64().toString()
        con.setRequestProperty("Authorization", "Basic " + encodedAuthorization)
    }

    static def acceptXML(def con) {
        con.setRequestProperty("Accept", "application/xml")
    }

    static def acceptJSON(def con) {
        con.setRequestProperty("Accept", "application/json")
    }

    static def acceptOtherType(def con, def type) {
        con.setRequestProperty("Accept", type)
    }
}
