JMXAgent {
    com.sun.jmx.remote.security.FileLoginModule required passwordFile="conf/jmxremote.password";
};
