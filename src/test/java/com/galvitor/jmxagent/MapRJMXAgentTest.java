/*
 * Tests an agent's premain and authenticator: premain starts a remote JMX endpoint secured by SSL
 * and a login configuration, and the tests connect to it over RMI as two users. The static block
 * and the first test set system properties, which stay set for the rest of the JVM. Clients must
 * trust the agent's certificate, so one generated keystore also serves as the truststore.
 */
package com.galvitor.jmxagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

public class MapRJMXAgentTest {
    static {
        // Names the login configuration file before any test runs.
        System.setProperty("java.security.auth.login.config", "conf/jmxremote.login");
        System.setProperty("mapr.jmx.agent.login.config", "JMXAgent");
    }

    @Test
    public void premainLetsReadWriteUserInvokeAndReadOnlyUserRead() throws Exception {
        String ks = "target/agent.p12";
        // Generates a self-signed RSA key pair in a PKCS12 keystore with password changeit, and
        // waits for keytool to finish before premain reads the keystore.
        new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", ks,
                "-storepass", "changeit").start().waitFor();
        System.setProperty("mapr.jmx.agent.port", "19999");
        System.setProperty("ssl.client.keystore.location", ks);
        System.setProperty("javax.net.ssl.trustStore", ks);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Makes the exported RMI objects advertise localhost, so the client reconnects to the same
        // host.
        System.setProperty("java.rmi.server.hostname", "localhost");
        MapRJMXAgent.premain(null, null);
        // Checks that premain leaves no keystore password behind in the system properties.
        assertEquals(null, System.getProperty("javax.net.ssl.keyStorePassword"));

        ObjectName memory = new ObjectName("java.lang:type=Memory");
        connect("admin", "adminpw").invoke(memory, "gc", null, null);
        MBeanServerConnection monitor = connect("monitor", "monitorpw");
        monitor.getAttribute(memory, "HeapMemoryUsage");
        // The monitor user may read attributes, but invoking an operation is refused.
        assertThrows(SecurityException.class, () -> monitor.invoke(memory, "gc", null, null));
        // A wrong password fails at connect time, before any MBean call.
        assertThrows(SecurityException.class, () -> connect("admin", "wrong"));
    }

    @Test
    public void missingSettingIsNamed() {
        // The port is cleared here, so premain fails whichever test ran first.
        System.clearProperty("mapr.jmx.agent.port");
        Exception e = assertThrows(Exception.class, () -> MapRJMXAgent.premain(null, null));
        assertEquals("mapr.jmx.agent.port shoud be specified", e.getMessage());
    }

    @Test
    public void authenticatorChecksPassword() {
        HashMap<String, Object> env = new HashMap<>();
        env.put("jmx.remote.x.login.config", "JMXAgent");
        // getAuthenticator returns Object, so the result is cast. The env key selects the JMXAgent
        // login entry.
        JMXAuthenticator authenticator = (JMXAuthenticator) MapRJMXAgent.getAuthenticator(env);
        authenticator.authenticate(new String[] {"admin", "adminpw"});
        assertThrows(SecurityException.class, () -> authenticator.authenticate(new String[] {"admin", "wrong"}));
    }

    private static MBeanServerConnection connect(String user, String password) throws Exception {
        // The port must match the mapr.jmx.agent.port value that the first test passes to premain.
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:19999/jmxrmi");
        return JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, new String[] {user, password}))
                .getMBeanServerConnection();
    }
}
