package com.calvitro.robotframework.lib.comwebservicesgroovy

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import groovy.json.JsonSlurper
import org.junit.AfterClass
import stubs.StandInService
import org.junit.BeforeClass
import org.junit.Test

import java.security.KeyStore

import static groovy.test.GroovyAssert.shouldFail
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class GroovyIntegrationTest {

    static StandInService standIn = new StandInService()
    static String base
    def integration = new GroovyIntegration()
    String[] noHeaders = []

    @BeforeClass
    static void start() {
        base = "http://127.0.0.1:${standIn.startStandIn()[0]}"
    }

    @AfterClass
    static void stop() {
        standIn.stopStandIn()
    }

    def echo(result) {
        new JsonSlurper().parseText(result[1])
    }

    @Test
    void verbsSendFormatContentTypeHeadersAuthAndBody() {
        // Judging by the calls in this class, the arguments after the URL are format, parameters,
        // user, password, cookie and content type, then header name and value pairs.
        def result = integration.post("$base/items", 'application/json', 'name=x', 'u', 'p', null, 'text/plain', 'X-A', '1', 'X-B', '2')
        assert result[0] == 200
        def sent = echo(result)
        assert sent.method == 'POST' && sent.body == 'name=x'
        // Keys such as 'Content-type' and 'X-a' come back in the JDK server's normalized case, so
        // they must be written that way here.
        assert sent.headers.subMap(['Accept', 'Authorization', 'Content-type', 'X-a', 'X-b']) ==
                [Accept: 'application/json', Authorization: 'Basic dTpw', 'Content-type': 'text/plain', 'X-a': '1', 'X-b': '2']

        assert echo(integration.put("$base/items", 'application/json', 'name=y', noHeaders)).body == 'name=y'
        assert echo(integration.get("$base/items", 'application/json', noHeaders)).method == 'GET'
        // Parameters given for a GET are appended to the query already in the URL, so 'a=1' plus
        // 'q=1' is echoed as 'a=1&q=1'.
        assert echo(integration.get("$base/items?a=1", 'application/json', 'q=1', noHeaders)).subMap(['method', 'query']) == [method: 'GET', query: 'a=1&q=1']
        assert echo(integration.delete("$base/items", 'application/json', noHeaders)).method == 'DELETE'
        assert echo(integration.options("$base/items", 'application/json', noHeaders)).method == 'OPTIONS'
        assert echo(integration.trace("$base/items", 'application/json', noHeaders)).method == 'TRACE'
        assert integration.head("$base/items", 'application/json', noHeaders)[0..1] == [200, '']
    }

    @Test
    void formatPicksAcceptHeaderAndAuthNeedsBothCredentials() {
        def xml = new XmlSlurper().parseText(integration.get("$base/a/b", 'text/xml', noHeaders)[1])
        assert xml.headers.header.find { it.@name == 'Accept' }.text() == 'application/xml'
        // An empty password with a non-empty user must leave the Authorization header out.
        def other = echo(integration.get("$base/a/b", 'text/plain', null, 'u', '', noHeaders))
        assert other.headers.Accept == 'text/plain'
        assert !other.headers.containsKey('Authorization')
    }

    @Test
    void errorStatusReturnsErrorBody() {
        def result = integration.get("$base/status/404", 'application/json', noHeaders)
        assert result[0] == 404
        assert echo(result).path == '/status/404'
    }

    @Test
    void sessionCookieIsReturnedAndSentBack() {
        def first = integration.get("$base/login", 'application/json', noHeaders)
        assert first[2] ==~ /JSESSIONID=[^;]+/
        def second = integration.get("$base/next", 'application/json', null, null, null, first[2], noHeaders)
        assert echo(second).headers.Cookie == first[2]
        assert second[2] == first[2]
        // This context stays on the shared server for the rest of the class, and its longer path
        // wins over '/' for matching requests.
        standIn.http.createContext('/cookies') { exchange ->
            exchange.responseHeaders.add('Set-Cookie', 'JSESSIONID=new; Path=/')
            exchange.responseHeaders.add('Set-Cookie', 'theme=dark')
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        // A new JSESSIONID from the server replaces the one sent, and the other cookie is not
        // included.
        assert integration.get("$base/cookies", 'text/plain', null, null, null, 'JSESSIONID=old', noHeaders)[2] == 'JSESSIONID=new'
    }

    @Test
    void parsePathsWithIndexes() {
        assert integration.parseJson('{"data":{"entries":[{"city":"A"},{"city":"B"}]}}', 'data.entries[1].city') == 'B'
        assert integration.parseXml('<data><entries><city>A</city><city>B</city></entries></data>', 'entries.city[1]') == 'B'
        // A format that is neither JSON nor XML fails with an AssertionError.
        shouldFail(AssertionError) { integration.parseResponse('{}', 'a', 'text/plain') }
    }

    @Test
    void multipartpostReportsStatus() {
        // The '%' in the file name and in the field value checks that percent signs do not break
        // the upload; only the status is asserted.
        def file = File.createTempFile('upload%', '.txt')
        file.deleteOnExit()
        file.text = 'content'
        assert integration.multipartpost("$base/upload", 'file', file.path, 'title', '100% done') == [200, '']
        def failed = integration.multipartpost("$base/status/404", 'file', file.path)
        // On failure the second element is not a body; its string form is the status line.
        assert failed[0] == 404 && failed[1].toString() == 'HTTP/1.1 404 Not Found'
    }

    @Test
    void connectionBuilderAndTestUtilsUsedDirectly() {
        // Parameters on a PUT travel as the request body, and extra headers are passed as a flat
        // name, value list.
        def json = new ConnectionBuilder().toUrl("$base/direct").withMethod('PUT').acceptJson()
                .withOtherHeaders(['X-A', '1']).withParameters('v=1').getBodyAsJson()
        assert json.method == 'PUT' && json.body == 'v=1' && json.headers.'X-a' == '1'
        assert new ConnectionBuilder().toUrl("$base/x/y").acceptXml().getBodyAsXml().segments.segment[1].text() == 'y'
        assert TestUtils.getConnection("$base/status/418", 'DELETE').responseCode == 418
        assert TestUtils.messageResponseCode(404, 200) == 'Response Code is: 404, expected: 200'
    }

    @Test
    void httpsRequestInstallsDummyHostnameVerifier() {
        def store = File.createTempFile('localhost', '.p12')
        // createTempFile leaves an empty file, which keytool would refuse to load as a store, so
        // it is removed and keytool creates a fresh one.
        store.delete()
        store.deleteOnExit()
        def keytool = "${System.getProperty('java.home')}/bin/keytool"
        assert [keytool, '-genkeypair', '-keyalg', 'RSA', '-alias', 'localhost', '-dname', 'CN=localhost', '-ext', 'SAN=dns:localhost',
                '-keystore', store.path, '-storepass', 'secret', '-validity', '1'].execute().waitFor() == 0
        def keys = KeyStore.getInstance('PKCS12')
        store.withInputStream { keys.load(it, 'secret'.toCharArray()) }
        def managers = KeyManagerFactory.getInstance(KeyManagerFactory.defaultAlgorithm)
        managers.init(keys, 'secret'.toCharArray())
        def context = SSLContext.getInstance('TLS')
        context.init(managers.keyManagers, null, null)

        def server = HttpsServer.create(new InetSocketAddress(InetAddress.loopbackAddress, 0), 0)
        server.httpsConfigurator = new HttpsConfigurator(context)
        server.createContext('/') { exchange ->
            exchange.sendResponseHeaders(200, 6)
            exchange.responseBody << 'secure'
            exchange.close()
        }
        server.start()
        // These properties feed the JVM's default trust store and count only if the default SSL
        // context was not initialised earlier in this JVM; they are not reset afterwards.
        System.setProperty('javax.net.ssl.trustStore', store.path)
        System.setProperty('javax.net.ssl.trustStorePassword', 'secret')
        try {
            // The host must be 'localhost' to match the certificate's name.
            assert integration.get("https://localhost:${server.address.port}/", 'text/plain', noHeaders)[0..1] == [200, 'secure']
            assert HttpsURLConnection.defaultHostnameVerifier instanceof DummyHostnameVerifier
        } finally {
            server.stop(0)
        }
    }
}
