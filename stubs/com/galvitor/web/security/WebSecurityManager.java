// Stand-in for the cluster's unpublished web security library.
package com.galvitor.web.security;

public class WebSecurityManager {
    public static SslConfig getSslConfig(SslConfig.SslConfigScope scope) {
        return new SslConfig();
    }
}
