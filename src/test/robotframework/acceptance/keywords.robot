*** Settings ***
Documentation     Every keyword job of both libraries against the stand-in in stubs/.
Library           OperatingSystem
Library           com.calvitro.robotframework.lib.comwebservicesgroovy.GroovyIntegration
Library           com.calvitro.robotframework.lib.comwebservicesgroovy.JmxIntegrator
Library           stubs.StandInService
Suite Setup       Start Services
Suite Teardown    Stop Services

*** Variables ***
@{NO_HEADERS}
@{HEADERS}        X-Test    1

*** Test Cases ***
HTTP Verbs Send Format, Auth, Content Type, Headers And Body
    ${r}=    Post    ${BASE}/items    application/json    name=x    u    p    ${None}    text/plain    ${HEADERS}
    Should Be Equal As Integers    ${r[0]}    200
    Response Field Should Be    ${r}    method    POST
    Response Field Should Be    ${r}    body    name=x
    Response Field Should Be    ${r}    headers.Authorization    Basic dTpw
    Response Field Should Be    ${r}    headers.Content-type    text/plain
    Response Field Should Be    ${r}    headers.X-test    1
    ${r}=    Put    ${BASE}/items    application/json    name=y    ${NO_HEADERS}
    Response Field Should Be    ${r}    method    PUT
    ${r}=    Delete    ${BASE}/items    application/json    ${NO_HEADERS}
    Response Field Should Be    ${r}    method    DELETE
    ${r}=    Options    ${BASE}/items    application/json    ${NO_HEADERS}
    Response Field Should Be    ${r}    method    OPTIONS
    ${r}=    Trace    ${BASE}/items    application/json    ${NO_HEADERS}
    Response Field Should Be    ${r}    method    TRACE
    ${r}=    Head    ${BASE}/items    application/json    ${NO_HEADERS}
    Should Be Equal As Integers    ${r[0]}    200
    Should Be Empty    ${r[1]}

Get Xml And Parse With Index
    ${r}=    Get    ${BASE}/orders/42    application/xml    ${NO_HEADERS}
    ${segment}=    Parse Xml    ${r[1]}    segments.segment[1]
    Should Be Equal    ${segment}    42
    ${segment}=    Parse Json    {"segments": ["orders", "42"]}    segments[1]
    Should Be Equal    ${segment}    42

Error Status Returns Error Body
    ${r}=    Get    ${BASE}/status/404    application/json    ${NO_HEADERS}
    Should Be Equal As Integers    ${r[0]}    404
    Response Field Should Be    ${r}    path    /status/404

Session Cookie Is Carried To The Next Call
    ${first}=    Get    ${BASE}/login    application/json    ${NO_HEADERS}
    Should Match Regexp    ${first[2]}    ^JSESSIONID=[^;]+$
    ${second}=    Get    ${BASE}/next    application/json    ${None}    ${None}    ${None}    ${first[2]}    ${NO_HEADERS}
    Response Field Should Be    ${second}    headers.Cookie    ${first[2]}
    Should Be Equal    ${second[2]}    ${first[2]}

Multipart Upload
    Create File    ${TEMPDIR}/upload.txt    content
    ${r}=    Multipartpost    ${BASE}/upload    file    ${TEMPDIR}/upload.txt    title    report
    Should Be Equal As Integers    ${r[0]}    200

JMX Connect And Disconnect
    Run Keyword And Expect Error    *already established*    Connect    127.0.0.1    ${JMX_PORT}
    Disconnect
    Connect    127.0.0.1    ${JMX_PORT}

Get MBean Attribute
    ${name}=    Get MBean Attribute    java.lang:type=Runtime    VmName
    Should Not Be Empty    ${name}
    Run Keyword And Expect Error    *IllegalArgumentException*    Get MBean Attribute    java.lang:type=Runtime    NoSuchAttribute
    Run Keyword And Expect Error    *More than one bean*    Get MBean Attribute    java.lang:type=*    VmName

Invoke MBean Operation
    ${r}=    Invoke MBean Operation    java.lang:type=Memory    gc
    Should Be Equal    ${r}    ${None}
    Invoke MBean Operation    java.util.logging:type=Logging    setLoggerLevel    global    FINE
    ${level}=    Invoke MBean Operation    java.util.logging:type=Logging    getLoggerLevel    global
    Should Be Equal    ${level}    FINE
    Run Keyword And Expect Error    *No operation*    Invoke MBean Operation    java.lang:type=Memory    gc    extra

Is MBean Registered
    ${registered}=    Is MBean Registered    java.lang:type=Runtime
    Should Be True    ${registered}
    ${registered}=    Is MBean Registered    nosuch:type=Missing
    Should Not Be True    ${registered}
    Run Keyword And Expect Error    *More than one bean*    Is MBean Registered    java.lang:type=*

*** Keywords ***
Start Services
    ${http}    ${jmx}=    Start Stand In
    Set Suite Variable    ${BASE}    http://127.0.0.1:${http}
    Set Suite Variable    ${JMX_PORT}    ${jmx}
    Connect    127.0.0.1    ${JMX_PORT}

Stop Services
    Disconnect
    Stop Stand In

Response Field Should Be
    [Arguments]    ${response}    ${path}    ${expected}
    ${value}=    Parse Json    ${response[1]}    ${path}
    Should Be Equal    ${value}    ${expected}
