/*
 * Starts a remote JMX connector that exposes the platform MBean server over RMI, from a Java
 * agent's premain, which runs before the application's main. premain reads the port and login
 * entry from system properties and the keystore from the shared SSL configuration. It builds a TLS
 * server socket factory from that keystore, then puts the socket factories, the access file and
 * the JAAS login settings into the connector's environment map. The RMI registry must exist on the
 * port before the connector starts, because the service URL binds the connector's stub there.
 */
package com.galvitor.jmxagent;

import com.galvitor.web.security.SslConfig;
import com.galvitor.web.security.WebSecurityManager;
import com.sun.jmx.remote.security.JMXPluggableAuthenticator;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.security.KeyStore;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class MapRJMXAgent {
    public static void premain(String args, Instrumentation inst) throws Exception {
        // Makes RMI object identifiers random rather than sequential.
        System.setProperty("java.rmi.server.randomIDs", "true");
        int port = getPort();

        System.out.println("Create RMI registry on port " + port);
        LocateRegistry.createRegistry(port);

        System.out.println("Get the platform's MBean server");
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

        System.out.println("Initialize the environment map");
        HashMap<String, Object> env = new HashMap<String, Object>();

        char[] password = getKeystorePassword().toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password opens the keystore and recovers its keys, so both must match.
        kmf.init(KeyStore.getInstance(new File(getKeystoreLocation()), password), password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Passing null trust managers and a null random source makes the context use the default
        // ones.
        sslContext.init(kmf.getKeyManagers(), null, null);

        SslRMIClientSocketFactory csf = new SslRMIClientSocketFactory();
        // The null cipher suites and protocols mean the defaults are used, and false means clients
        // need no certificate of their own.
        SslRMIServerSocketFactory ssf = new SslRMIServerSocketFactory(sslContext, null, null, false);

        env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, csf);
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, ssf);

        env.put("jmx.remote.x.access.file", getAccessFileLocation());
        env.put("jmx.remote.x.login.config", getLoginConfig());
        // With authentication on, logins go through the JAAS entry named above.
        env.put("jmx.remote.x.authenticate", true);

        System.out.println("Create an RMI connector server");

        // As specified in the JMXServiceURL the RMI registry is
        // on port "port" on the local host.
        JMXServiceURL url =
                new JMXServiceURL("service:jmx:rmi:///jndi/rmi://:" + port + "/jmxrmi");

        // The registry created on this port must already be running when start binds the stub
        // under the name jmxrmi.
        JMXConnectorServer cs =
                JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs);
        System.out.println("Start the RMI connector server");
        cs.start();

    }

    public static int getPort() throws Exception {
        String port = System.getProperty("mapr.jmx.agent.port");
        if (port == null) {
            throw new Exception("mapr.jmx.agent.port shoud be specified");
        }
        // A non-numeric value, such as "abc", makes parseInt throw NumberFormatException.
        return Integer.parseInt(port);
    }

    public static String getKeystoreLocation() {
        // Each call opens its own SslConfig, which try-with-resources closes after the value is
        // read.
        try (SslConfig sslConfig = WebSecurityManager.getSslConfig(SslConfig.SslConfigScope.SCOPE_ALL)) {
            return sslConfig.getClientKeystoreLocation();
        }
    }

    public static String getKeystorePassword() {
        try (SslConfig sslConfig = WebSecurityManager.getSslConfig(SslConfig.SslConfigScope.SCOPE_ALL)) {
            return new String(sslConfig.getClientKeystorePassword());
        }
    }

    public static String getLoginConfig() throws Exception {
        String loginConfigFile = System.getProperty("java.security.auth.login.config");
        // The JAAS configuration file path is only checked for presence, while the returned value
        // is the entry name inside it.
        if (loginConfigFile == null) {
            throw new Exception("java.security.auth.login.config shoud be specified");
        }
        String loginConfig = System.getProperty("mapr.jmx.agent.login.config");
        if (loginConfig == null) {
            throw new Exception("mapr.jmx.agent.login.config shoud be specified");
        }
        return loginConfig;
    }

    public static Object getAuthenticator(HashMap<String, Object> env) {
        return new JMXPluggableAuthenticator(env);
    }

    public static String getAccessFileLocation() {
        return "/opt/mapr/conf/jmxremote.access";
    }
}
