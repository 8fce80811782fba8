package app.brisaria.testsupport;

import app.brisaria.stubserver.StubServer;

/**
 * Starts the server replacement once per JVM, on the port that surefire reserved and that the
 * system property brisaria.server (read by the app) already names. Robolectric loads this class
 * anew in each sandbox, so the running server is kept in the system properties.
 */
public final class TestServer {

    private static final String KEY = "brisaria.stub.instance";

    private TestServer() {
    }

    /** Returns the server's base URL, starting it first if this JVM has none yet. */
    public static synchronized String start() {
        if (System.getProperties().get(KEY) == null) {
            try {
                StubServer server = StubServer.start(Integer.getInteger("brisaria.stub.port", 0));
                System.getProperties().put(KEY, server);
                if (System.getProperty("brisaria.server") == null) {
                    System.setProperty("brisaria.server", server.baseUrl());
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return System.getProperty("brisaria.server");
    }

    /** What appconfig.json answers for old_app_enabled. */
    public static void setOldAppEnabled(boolean enabled) {
        start();
        Object server = System.getProperties().get(KEY);
        try {
            server.getClass().getMethod("setOldAppEnabled", boolean.class).invoke(server, enabled);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
