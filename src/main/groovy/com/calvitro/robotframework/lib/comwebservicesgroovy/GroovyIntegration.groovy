/*
 * Sends HTTP requests for test scripts and pulls single values out of the responses. Each verb
 * method forwards its arguments to executeReq. executeReq configures a ConnectionBuilder, opens
 * the connection and returns a list of status code, body text and session cookie. That cookie can
 * be passed back as the cookies argument of the next call, so one session carries across requests.
 * Separately, parseJson and parseXml walk a dotted path through a parsed body, and multipartpost
 * uploads a file with string fields through HTTPBuilder.
 */
package com.calvitro.robotframework.lib.comwebservicesgroovy

import groovy.json.JsonSlurper
import groovy.util.GroovyTestCase
import groovy.util.XmlSlurper

import groovyx.net.http.HTTPBuilder
import groovyx.net.http.Method

import org.apache.http.entity.mime.MultipartEntity
import org.apache.http.entity.mime.content.FileBody
import org.apache.http.entity.mime.content.StringBody

class GroovyIntegration extends GroovyTestCase {

    /**
     * Like every verb method here, it only fixes the HTTP method name and returns executeReq's
     * [code, body, cookie] list unchanged.
     */
    def head(url,format='application/xml',params=null,user=null,pass=null,cookies=null,contentType=null,String... otherHeaders){
        return executeReq("HEAD",url,format,params,user,pass,cookies,contentType,otherHeaders)
    }

    def options(url,format='application/xml',params=null,user=null,pass=null,cookies=null,contentType=null,String... otherHeaders){
        return executeReq("OPTIONS",url,format,params,user,pass,cookies,contentType, otherHeaders)
    }

    def trace(url,format='application/xml',params=null,user=null,pass=null,cookies=null,contentType=null,String... otherHeaders){
        return executeReq("TRACE",url,format,params,user,pass,cookies,contentType,otherHeaders)
    }

    def get(url,format='application/xml',params=null,user=null,pass=null,cookies=null,contentType=null,String... otherHeaders){
        return executeReq("GET",url,format,params,user,pass,cookies,contentType,otherHeaders)
    }

    def post(url,format='application/xml',params=null,user=null,pass=null,cookies=null,contentType=null,String... otherHeaders){

        return executeReq("POST",url,format,params,user,pass,cookies,contentType,otherHeaders)
    }

    def executeReq(method,url,format='application/xml',params=null,user=null,pass=null,cookies=null,contentType=null,String... otherHeaders){

        def conBuilder = new ConnectionBuilder()
        // Set required HTTP connection parameters
        if(url.startsWith('https')){
            conBuilder.secure()
        }
        conBuilder
                .toUrl(method == "GET" && params ? url + (url.contains("?") ? "&" : "?") + params : url)
                .withMethod(method)

        if (cookies)
            conBuilder.withCookie(cookies)

        // The format is matched by substring, and xml is tested first. "application/json" selects
        // acceptJson, while something like "text/plain" goes to acceptOtherType as given.
        if (format.contains("xml"))
            conBuilder.acceptXml()
        else if(format.contains("json"))
            conBuilder.acceptJson()
        else
            conBuilder.acceptOtherType(format)

        if(contentType)
            conBuilder.withContentType(contentType)

        // The varargs array is empty when no extra headers are passed, so withOtherHeaders is
        // called only when at least one string was given.
        if(otherHeaders.size())
            conBuilder.withOtherHeaders(otherHeaders)

        // Groovy truth means basic auth is set only when both user and pass are non-null and
        // non-empty.
        if(user && pass)
            conBuilder.usingBasicAuth(user,pass)

        // Set parameters; a GET carries them in the query string, since writing a body turns it into a POST
        if(params && method != "GET")
            conBuilder.withParameters(params)

        //Get Connection
        def con = conBuilder.getConnection()
        // Obtain jSessionID from header fields
        def cookie = con.headerFields.findAll { "Set-Cookie".equalsIgnoreCase(it.key) }.collectMany { it.value }.find { it.contains('JSESSIONID=') }
        // Only the first segment of a JSESSIONID cookie is kept, e.g. "JSESSIONID=abc; Path=/"
        // becomes "JSESSIONID=abc". When no such cookie arrives, the caller's cookies value is
        // returned instead, so the session is not lost.
        if(cookie)
            cookie = cookie.split(";")[0]
        else
            cookie = cookies

        // Status 400 or above reads the error stream, and anything lower reads the input stream.
        // The ?. operator gives a null body when the chosen stream is null.
        return [con.responseCode, con.responseCode >= 400 ? con.errorStream?.getText("UTF-8"): con.inputStream?.getText("UTF-8"), cookie ]
    }

    def put(url,format='application/xml',params=null,user=null,pass=null,cookies=null,contentType=null,String... otherHeaders){

        return executeReq("PUT",url,format,params,user,pass,cookies,contentType,otherHeaders)
    }

    def delete(url,format='application/xml',params=null,user=null,pass=null,cookies=null,contentType=null,String... otherHeaders){

        return executeReq("DELETE",url,format,params,user,pass,cookies,contentType,otherHeaders)
    }

    //Accepts the HTTP response and the JSON expression (e.g. data.address.city) and return the JSON string
    def parseJson(response, property){
        return parseResponse(response,property,"json")
    }

    //Accepts the HTTP response and the XML expression (e.g. data.address.city) and return the XML string
    def parseXml(response, property){
        return parseResponse(response,property,"xml")
    }

    /**
     * stringParts is read as name/value pairs, so ("a","1","b","2") adds parts a=1 and b=2 before
     * the file part.
     */
    def multipartpost(url, filePartName,filePath,String... stringParts) {

        def uploadFileRequest = new HTTPBuilder( url )
        def reqForm = new MultipartEntity()

        for(int index=0;index<stringParts.size();index=index+2){
            reqForm.addPart(stringParts[index], new StringBody(stringParts[index+1]))
            printf("%s: %s\n", stringParts[index], stringParts[index+1])
        }

        def fileData = new FileBody( new File(filePath) )
        reqForm.addPart(filePartName, fileData)
        printf("%s: %s\n", filePartName, filePath)

        def responseCode=null
        def responseText=""

        // Both handlers record the status, but responseText is set only on failure. On success it
        // stays the empty string.
        uploadFileRequest.request(Method.POST) { req ->
            req.setEntity( reqForm )
            response.success = {resp ->
                responseCode = resp.status
            }
            response.failure = {resp ->
                responseCode = resp.status
                responseText = resp.statusLine
            }
        }

        return [responseCode,responseText]
    }

    @Deprecated
    def parseResponse(response, property,acceptHeader){

        def parsedResponse = null
        println(acceptHeader)

        if("$acceptHeader".contains("xml")){
            parsedResponse = new XmlSlurper().parseText(response)
            println("XML")
        }else if("$acceptHeader".contains("json")){
            parsedResponse = new JsonSlurper().parseText(response)
            println("JSON")
        }

        assertNotNull("Parsed response is null", parsedResponse)
        String[] embeddedObjects = "$property".split("\\.")
        if(embeddedObjects.length > 0){
            def currentObject = parsedResponse
            for (String element : embeddedObjects) {
                if (isIndexedEntry(element)) {
                    def (indexedName, index) = getIndexedEntry(element)
                    currentObject = currentObject[indexedName][Integer.parseInt(index)]
                }else
                    currentObject = currentObject[element]
            }
            return currentObject.toString()
        }else
            return parsedResponse.getProperty(property)
    }
    /**
     * For "entries[1]", the bracket positions are 7 and 9, giving ["entries", "1"]. The index
     * stays a string, and parseResponse converts it with Integer.parseInt.
     */
    def getIndexedEntry(target){
        def start = "$target".indexOf("[")
        def end = "$target".indexOf("]")
        def name = target.substring(0,start)
        def index = target.substring(start+1,end)
        println(name + "," + index)
        return [name,index]
    }

    /**
     * A segment counts as indexed when it contains "[" anywhere. The matching "]" is not checked
     * here.
     */
    def isIndexedEntry(target){
        def start = "$target".indexOf("[")
        boolean result = (start != -1)
        println(result)
        return result
    }
}
