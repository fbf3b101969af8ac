package com.calvitro.robotframework.lib.comwebservicesgroovy

import org.junit.After
import org.junit.AfterClass
import stubs.StandInService
import org.junit.BeforeClass
import org.junit.Test

import java.lang.management.ManagementFactory

import static groovy.test.GroovyAssert.shouldFail

class JmxIntegratorTest {

    static StandInService standIn = new StandInService()
    static int port
    def jmx = new JmxIntegrator()

    @BeforeClass
    static void start() {
        // Index 1 of the started ports is the JMX registry port.
        port = standIn.startStandIn()[1]
    }

    @AfterClass
    static void stop() {
        standIn.stopStandIn()
    }

    @After
    void disconnect() {
        jmx.disconnect()
    }

    @Test
    void connectIsRefusedTwiceUntilDisconnect() {
        jmx.connect('127.0.0.1', port)
        // A second connect without an intervening disconnect is refused.
        shouldFail(IllegalStateException) { jmx.connect('127.0.0.1', port) }
        jmx.disconnect()
        jmx.connect('127.0.0.1', port)
        assert jmx.isMBeanRegistered('java.lang:type=Runtime')
    }

    @Test
    void getMBeanAttributeNeedsOneBeanAndAKnownAttribute() {
        shouldFail(IllegalStateException) { jmx.getMBeanAttribute('java.lang:type=Runtime', 'VmName') }
        jmx.connect('127.0.0.1', port)
        assert jmx.getMBeanAttribute('java.lang:type=Runtime', 'VmName') == ManagementFactory.runtimeMXBean.vmName
        shouldFail(IllegalArgumentException) { jmx.getMBeanAttribute('java.lang:type=Runtime', 'NoSuchAttribute') }
        // A pattern matching several beans, a name matching none and a malformed name are all
        // rejected.
        shouldFail(IllegalArgumentException) { jmx.getMBeanAttribute('java.lang:type=*', 'Verbose') }
        shouldFail(IllegalArgumentException) { jmx.getMBeanAttribute('nosuch:type=Missing', 'Verbose') }
        shouldFail(IllegalArgumentException) { jmx.getMBeanAttribute('no pattern', 'Verbose') }
    }

    @Test
    void invokeMBeanOperationMatchesNameAndParameterCount() {
        jmx.connect('127.0.0.1', port)
        // A void operation yields null.
        assert jmx.invokeMBeanOperation('java.lang:type=Memory', 'gc') == null
        jmx.invokeMBeanOperation('java.util.logging:type=Logging', 'setLoggerLevel', 'global', 'FINE')
        assert jmx.invokeMBeanOperation('java.util.logging:type=Logging', 'getLoggerLevel', 'global') == 'FINE'
        // Passing null makes the global logger of this JVM inherit its level again, undoing the
        // change above.
        jmx.invokeMBeanOperation('java.util.logging:type=Logging', 'setLoggerLevel', 'global', null)
        shouldFail(IllegalArgumentException) { jmx.invokeMBeanOperation('java.lang:type=Memory', 'noSuchOperation') }
        // Operations are matched on name and argument count, so an extra argument is rejected.
        shouldFail(IllegalArgumentException) { jmx.invokeMBeanOperation('java.lang:type=Memory', 'gc', 'extra') }
    }

    @Test
    void isMBeanRegisteredAnswersFalseWhenNoBeanMatches() {
        shouldFail(IllegalStateException) { jmx.isMBeanRegistered('java.lang:type=Runtime') }
        jmx.connect('127.0.0.1', port)
        assert jmx.isMBeanRegistered('java.lang:type=Runtime')
        assert !jmx.isMBeanRegistered('nosuch:type=Missing')
        // A pattern is rejected rather than answered with true or false.
        shouldFail(IllegalArgumentException) { jmx.isMBeanRegistered('java.lang:type=*') }
    }
}
