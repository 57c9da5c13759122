/*
 * Exercises WSSocketPool against a TLS WebSocket echo server on loopback, addressing each
 * connection by an integer handle that the caller chooses. The server and the JVM's TLS settings
 * are prepared before each test and undone after it. The test trust store is set as a system
 * property, and the Conscrypt provider is taken out and later put back at its old position. Tests
 * check the message round trip and the negative codes returned for unknown handles, refused or
 * untrusted connections, and messages too large for the receive buffer.
 */
package com.velnovo.apollo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WSSocketPoolTest {
    private SSLServerSocket server;
    private String previousTrustStore;
    private Provider conscrypt;
    /**
     * insertProviderAt counts positions from 1, so the 0-based index is stored plus 1.
     */
    private int conscryptPosition;

    /** Loopback TLS WebSocket server with the test certificate (127.0.0.1): accepts the upgrade and echoes each message. */
    @Before
    public void startServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("ws-server.p12")) {
            keys.load(in, "testpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "testpass".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free port; the socket is bound to loopback only, with a backlog of 5.
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            // Serves at most five connections, each on its own thread. server.close() in
            // stopServer makes accept throw, which ends the loop.
            for (int n = 0; n < 5; n++) {
                try {
                    java.net.Socket client = server.accept();
                    new Thread(() -> echo(client)).start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        // Daemon, so an accept still waiting does not keep the JVM alive.
        accept.setDaemon(true);
        accept.start();
        // Robolectric puts Conscrypt first among the JVM's providers; its default trust store ignores
        // javax.net.ssl.trustStore, so the JDK's own TLS runs these tests
        conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            conscryptPosition = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
            Security.removeProvider("Conscrypt");
        }
        previousTrustStore = System.getProperty("javax.net.ssl.trustStore");
        System.setProperty("javax.net.ssl.trustStore", getClass().getResource("ws-trust.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "testpass");
    }

    private static void echo(java.net.Socket client) {
        try (java.net.Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            StringBuilder request = new StringBuilder();
            // Reads the upgrade request byte by byte up to the blank line that ends the headers,
            // then answers 101 without inspecting it.
            while (!request.toString().endsWith("\r\n\r\n")) {
                request.append((char) in.read());
            }
            out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            while (true) {
                int head = in.readUnsignedByte();
                // The low seven bits hold the length; 126 means the next two bytes hold it.
                int length = in.readUnsignedByte() & 0x7f;
                if (length == 126) length = in.readUnsignedShort();
                // Frames from the client carry a four-byte mask, which is read and XORed out.
                byte[] mask = new byte[4];
                in.readFully(mask);
                byte[] payload = new byte[length];
                in.readFully(payload);
                for (int i = 0; i < length; i++) payload[i] ^= mask[i % 4];
                // Opcode 8 is close, which ends the connection.
                if ((head & 0x0f) == 8) return;
                // Echoes as an unmasked binary frame (0x82); 200 bytes give the header 0x82, 126,
                // 0, 200.
                out.write(length < 126 ? new byte[] {(byte) 0x82, (byte) length} : new byte[] {(byte) 0x82, 126, (byte) (length >> 8), (byte) length});
                out.write(payload);
            }
        } catch (Exception e) {
            // client gone
        }
    }

    @After
    public void stopServer() throws Exception {
        server.close();
        if (previousTrustStore == null) {
            System.clearProperty("javax.net.ssl.trustStore");
        } else {
            System.setProperty("javax.net.ssl.trustStore", previousTrustStore);
        }
        System.clearProperty("javax.net.ssl.trustStorePassword");
        if (conscrypt != null) {
            Security.insertProviderAt(conscrypt, conscryptPosition);
        }
    }

    /**
     * recv returning 0 means no data yet, so it is retried up to 50 times; a negative code yields
     * an empty array, which fails the comparison.
     */
    private static byte[] receive(WSSocketPool pool, int sock, byte[] buffer) {
        for (int i = 0; i < 50; i++) {
            int n = pool.recv(sock, buffer);
            if (n != 0) {
                return Arrays.copyOf(buffer, Math.max(n, 0));
            }
        }
        return new byte[0];
    }

    @Test
    public void sendAndReceiveMessagesByHandle() {
        WSSocketPool pool = new WSSocketPool();
        assertEquals(0, pool.connect(7, "127.0.0.1", server.getLocalPort()));

        byte[] message = "hello apollo".getBytes(StandardCharsets.UTF_8);
        assertEquals(message.length, pool.send(7, message));
        assertArrayEquals(message, receive(pool, 7, new byte[64]));
        assertEquals(0, pool.close(7));
    }

    @Test
    public void poolErrorCodes() throws Exception {
        WSSocketPool pool = new WSSocketPool();
        // -21 is returned for a handle that was never connected.
        assertEquals(-21, pool.send(1, new byte[1]));
        assertEquals(-21, pool.recv(1, new byte[1]));
        assertEquals(-21, pool.close(1));
        int closedPort;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = free.getLocalPort();
        }
        // -12 is returned when nothing is listening on the port.
        assertEquals(-12, pool.connect(1, "127.0.0.1", closedPort));
        // the certificate names 127.0.0.1 only, so "localhost" fails the host name check
        assertEquals(-13, pool.connect(1, "localhost", server.getLocalPort()));

        assertEquals(0, pool.connect(2, "127.0.0.1", server.getLocalPort()));
        byte[] large = new byte[200];
        assertEquals(200, pool.send(2, large));
        int n = 0;
        for (int i = 0; i < 50 && n == 0; i++) {
            n = pool.recv(2, new byte[100]);
        }
        // The 200-byte echo does not fit the 100-byte buffer, so recv gives -33.
        assertEquals(-33, n);
        pool.close(2);
        // After close, handle 2 is unknown again.
        assertEquals(-21, pool.send(2, large));
    }

    @Test
    public void untrustedCertificateIsRefused() {
        // Without the test trust store the server certificate is not trusted, which gives the same
        // -13 as the host name failure; stopServer still restores the properties.
        System.clearProperty("javax.net.ssl.trustStore");
        assertEquals(-13, new WSSocketPool().connect(3, "127.0.0.1", server.getLocalPort()));
    }
}
