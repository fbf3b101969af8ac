/*
 * Builds one HTTP request through chained calls. toUrl opens the connection kept in con, and the
 * setters then fill in the method, auth and headers. withParameters writes the request body, and
 * getBodyAsJson or getBodyAsXml reads and parses the response. Set headers and the method before
 * withParameters, because writing the body connects the request.
 */
package com.calvitro.robotframework.lib.comwebservicesgroovy

import groovy.json.JsonSlurper

class ConnectionBuilder {

    def toUrl(def url) {
        // doOutput is turned on so that withParameters can later get the output stream.
        con = url.toURL().openConnection()
        con.doOutput = true
        this
    }

    /**
     * Call this before toUrl, because an HTTPS connection takes the default socket factory when it
     * is opened.
     */
    def secure() {
        TestUtils.fakeSecurity()
    }

    def withMethod(def method) {
        con.requestMethod = method
        this
    }

    def usingBasicAuth(def username, def password) {
        TestUtils.basicAuth(con, username, password)
        this
    }

    def acceptXml() {
        TestUtils.acceptXML(con)
        this
    }

    def acceptJson() {
        TestUtils.acceptJSON(con)
        this
    }

    def acceptOtherType(def type) {
        TestUtils.acceptOtherType(con, type)
        this
    }

    def withParameters(def params) {
        con.outputStream << params
        this
    }

    def withCookie(def cookieString) {
        con.setRequestProperty("Cookie", cookieString)
        this
    }

    def withContentType(def contentTypeString) {
        con.setRequestProperty("Content-type", contentTypeString)
        this
    }

    // otherHeaders holds alternating header names and values
    def withOtherHeaders(def otherHeaders) {
        // The loop steps two at a time, so ["X-A","1","X-B","2"] sets two headers.
        for (int i = 0; i < otherHeaders.size(); i+=2) {
            con.setRequestProperty(otherHeaders[i], otherHeaders[i+1])
        }
        this
    }

    def getBodyAsJson() {
        def body = con.inputStream.getText("UTF-8")
        new JsonSlurper().parseText(body)
    }

    def getBodyAsXml() {
        def body = con.inputStream.getText("UTF-8")
        new XmlSlurper().parseText(body)
    }

    def getConnection() {
        con
    }

    def con
}
