// Stand-in for the cluster's unpublished web security library.
package com.galvitor.web.security;

import java.util.Arrays;

public class SslConfig implements AutoCloseable {
    public enum SslConfigScope { SCOPE_ALL }

    private final String clientKeystoreLocation = System.getProperty("ssl.client.keystore.location");
    private final char[] clientKeystorePassword = System.getenv("SSL_CLIENT_KEYSTORE_PASSWORD").toCharArray();

    public String getClientKeystoreLocation() {
        return clientKeystoreLocation;
    }

    public char[] getClientKeystorePassword() {
        return clientKeystorePassword;
    }

    public void close() {
        Arrays.fill(clientKeystorePassword, '\0');
    }
}
