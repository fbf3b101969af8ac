/*
 * Stand-in, not part of the library: the web service and the JMX service that the example suite
 * and the tests talk to, both on 127.0.0.1 and free ports. The HTTP service answers every request
 * from the request itself: it echoes method, path, query, path segments, headers and body as XML
 * when the Accept header names xml and as JSON otherwise; a path /status/NNN answers with status
 * NNN; a request without a JSESSIONID cookie gets one; a multipart upload is echoed like any other
 * request. JMX serves the platform MBean server through the JDK's RMI connector. Robot Framework
 * loads it as a library (Start Stand In / Stop Stand In).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.xml.MarkupBuilder

import java.lang.management.ManagementFactory
import java.rmi.registry.LocateRegistry
import java.rmi.server.RMIServerSocketFactory
import java.rmi.server.UnicastRemoteObject
import javax.management.remote.JMXConnectorServerFactory
import javax.management.remote.JMXServiceURL
import javax.management.remote.rmi.RMIConnectorServer

class StandInService {

    def http
    def registry
    def jmx

    /** Starts both services and returns [httpPort, jmxPort]. */
    def startStandIn() {
        def loopback = InetAddress.loopbackAddress
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0)
        http.createContext('/') { HttpExchange exchange -> answer(exchange) }
        http.start()

        System.setProperty('java.rmi.server.hostname', '127.0.0.1')
        def sockets = { int port -> new ServerSocket(port, 0, loopback) } as RMIServerSocketFactory
        int jmxPort = new ServerSocket(0, 0, loopback).withCloseable { it.localPort }
        registry = LocateRegistry.createRegistry(jmxPort, null, sockets)
        def url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:$jmxPort/jmxrmi")
        jmx = JMXConnectorServerFactory.newJMXConnectorServer(url,
                [(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE): sockets], ManagementFactory.platformMBeanServer)
        jmx.start()
        [http.address.port, jmxPort]
    }

    def stopStandIn() {
        http.stop(0)
        jmx.stop()
        UnicastRemoteObject.unexportObject(registry, true)
    }

    private void answer(HttpExchange exchange) {
        def request = exchange.requestHeaders
        def path = exchange.requestURI.path
        def query = exchange.requestURI.query
        def body = exchange.requestBody.getText('UTF-8')
        def segments = path.split('/').findAll()
        int status = segments.size() == 2 && segments[0] == 'status' ? segments[1] as int : 200

        def xml = request.getFirst('Accept')?.contains('xml')
        def text
        if (xml) {
            def writer = new StringWriter()
            new MarkupBuilder(writer).request {
                method(exchange.requestMethod)
                delegate.path(path)
                delegate.query(query)
                delegate.segments { segments.each { segment(it) } }
                headers { request.each { name, values -> header(name: name, values[0]) } }
                delegate.body(body)
            }
            text = writer.toString()
        } else {
            text = JsonOutput.toJson([method : exchange.requestMethod, path: path, query: query, segments: segments,
                                      headers: request.collectEntries { name, values -> [name, values[0]] },
                                      body   : body])
        }

        if (!request.getFirst('Cookie')?.contains('JSESSIONID='))
            exchange.responseHeaders.add('Set-Cookie', "JSESSIONID=${UUID.randomUUID()}; Path=/")
        exchange.responseHeaders.add('Content-Type', xml ? 'application/xml' : 'application/json')
        def bytes = text.getBytes('UTF-8')
        boolean noBody = exchange.requestMethod == 'HEAD'
        exchange.sendResponseHeaders(status, noBody ? -1 : bytes.length)
        if (!noBody)
            exchange.responseBody << bytes
        exchange.close()
    }
}
