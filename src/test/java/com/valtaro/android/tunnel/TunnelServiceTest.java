/*
 * Drives the app's start button end to end under Robolectric: each test saves the settings, opens
 * MainActivity, follows the click through LaunchVpn, then starts TunnelService by hand from the
 * recorded intent. It then polls until StatusLogger's level and the button text agree on the
 * outcome. All servers listen on loopback and are shared by both tests: sshd taking the password
 * "secret", an echo server, an HTTP proxy relaying to the CONNECT line's port, and two TLS servers
 * relaying to sshd. Listener copies state and log lines into static fields, so each start clears
 * them before the next tunnel runs.
 */
package com.valtaro.android.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.valtaro.android.LaunchVpn;
import com.valtaro.android.MainActivity;
import com.valtaro.android.R;
import com.valtaro.android.logger.ConnectionLevel;
import com.valtaro.android.logger.StatusLogger;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import unnamed.PrefsHelper;

/** The start button through LaunchVpn to TunnelService, against loopback sshd, HTTP proxy and TLS fronts. */
@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {
    private static SshServer sshd;
    private static ServerSocket echo, proxy, tls, tlsHead;
    /**
     * Written by test threads and read by relay threads, hence volatile; proxyHead keeps only the
     * last head the proxy read.
     */
    private static volatile String proxyReply, proxyHead;
    private static volatile ConnectionLevel level;
    /**
     * A StringBuffer because log lines may arrive from the tunnel's threads; each newLog adds one
     * line ended by a newline.
     */
    private static final StringBuffer log = new StringBuffer();
    private static final Listener LISTENER = new Listener();
    private static int socks;
    private static MainActivity activity;
    private static ServiceController<TunnelService> service;

    @BeforeClass
    public static void startServers() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        // SOCKS traffic crosses SSH as port forwards to the echo server, which this filter lets
        // through.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        char[] secret = "secret".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(TunnelServiceTest.class.getResourceAsStream("/tls.p12"), secret);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keys, secret);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        echo = serve(new ServerSocket(0), -1, false);
        proxy = serve(new ServerSocket(0), 0, true);
        // Both TLS servers end at sshd; tlsHead first reads a request head and answers 101, which
        // mode 5's payload meets.
        tls = serve(context.getServerSocketFactory().createServerSocket(0), sshd.getPort(), false);
        tlsHead = serve(context.getServerSocketFactory().createServerSocket(0), sshd.getPort(), true);
        // Binds a free port only to learn its number, then releases it for the tunnel's SOCKS
        // listener.
        try (ServerSocket free = new ServerSocket(0)) {
            socks = free.getLocalPort();
        }
        StatusLogger.addStateListener(LISTENER);
        StatusLogger.addLogListener(LISTENER);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        StatusLogger.removeStateListener(LISTENER);
        sshd.stop(true);
        // Closing the server sockets makes accept throw, which ends the accept loops in serve.
        echo.close();
        proxy.close();
        tls.close();
        tlsHead.close();
    }

    @Test
    public void eachModeCarriesSocksThroughSshAndStops() throws Exception {
        int ssh = sshd.getPort(), front = tls.getLocalPort();
        // mode, custom payload, SSH port setting (the front the mode reaches)
        int[][] modes = {{1, 0, ssh}, {2, 1, ssh}, {3, 0, front}, {4, 0, ssh}, {5, 1, tlsHead.getLocalPort()}, {6, 0, front}};
        // Each test sets its own proxy reply, so neither depends on running after the other.
        proxyReply = "200 OK";
        for (int[] m : modes) {
            start(m[0], m[1] == 1, m[2], "secret", m[0] == 5);
            // The level comes from the tunnel's threads and the button text from the main looper,
            // so both must hold.
            waitFor(() -> level == ConnectionLevel.LEVEL_CONNECTED && buttonReads(R.string.stop));
            try (Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", socks)))) {
                socket.connect(new InetSocketAddress("127.0.0.1", echo.getLocalPort()));
                // The mode number is a different byte on each pass, and read() must return that
                // exact byte through SOCKS, SSH and the echo server.
                socket.getOutputStream().write(m[0]);
                assertEquals(m[0], socket.getInputStream().read());
            }
            assertEquals(m[0] == 3, log.toString().contains("SOCKS port 0.0.0.0:")); // shared in mode 3
            if (m[0] == 5) // hide log: the connecting and connected lines only
                assertEquals(2, log.toString().split("\n").length);
            if (m[0] == 2 || m[0] == 6) // the payload, or a plain CONNECT, expanded
                assertEquals("CONNECT 127.0.0.1:" + m[2] + " HTTP/1.1\r\n" + (m[0] == 2 ? "Host: 127.0.0.1:" + m[2] + "\r\n\r\n" : "\r\n"), proxyHead);
            // The stop click makes MainActivity start the service again, and that intent goes to
            // the same controller as start id 2.
            button().performClick();
            service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
            waitFor(() -> !StatusLogger.isTunnelActive() && buttonReads(R.string.start));
        }
    }

    @Test
    public void wrongPasswordOrProxyErrorEndsNotConnected() throws Exception {
        // Mode 1 fails at sshd with the wrong password; mode 2 reaches the proxy, which now
        // refuses the CONNECT.
        proxyReply = "403 Forbidden";
        for (int mode = 1; mode <= 2; mode++) {
            start(mode, mode == 2, sshd.getPort(), mode == 1 ? "wrong" : "secret", false);
            waitFor(() -> level == ConnectionLevel.LEVEL_NOTCONNECTED && buttonReads(R.string.start));
            assertTrue(log.toString().contains(mode == 1 ? "Authentication failed" : "403 Forbidden"));
        }
    }

    /** Saves the settings, then follows the start button to the service. */
    private static void start(int mode, boolean custom, int port, String password, boolean hideLog) {
        // Mode 5's GET template expands to a request line and a blank line, which ends the head
        // tlsHead waits for.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(PrefsHelper.CONNECTION_MODE, mode).putBoolean(PrefsHelper.CUSTOM_PAYLOAD_OFF, !custom)
                .putString(PrefsHelper.PAYLOAD, mode == 2 ? "CONNECT [host]:[port] HTTP/1.1[crlf]Host: [host_port][crlf][crlf]"
                        : "GET / HTTP/1.1[cr][lf][cr][lf]")
                .putString(PrefsHelper.PROXY_HOST, "127.0.0.1")
                .putString(PrefsHelper.PROXY_PORT, "" + proxy.getLocalPort())
                .putString(PrefsHelper.SNI, "localhost").putString(PrefsHelper.SSH_HOST, "127.0.0.1")
                .putString(PrefsHelper.SSH_PORT, "" + port).putString(PrefsHelper.SSH_USER, "user")
                .putString(PrefsHelper.SSH_PASSWORD, password).putString(PrefsHelper.SOCKS_PORT, "" + socks)
                .putBoolean(PrefsHelper.HIDE_LOG, hideLog).putBoolean(PrefsHelper.SHARE_PROXY, mode == 3).commit();
        StatusLogger.clearLog();
        // Drops the previous run's level so an old CONNECTED or NOTCONNECTED cannot end waitFor
        // early.
        level = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        button().performClick();
        // A null prepare result means VPN permission is already granted, so LaunchVpn needs no
        // consent screen.
        ShadowVpnService.setPrepareResult(null);
        Robolectric.buildActivity(LaunchVpn.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Robolectric records started services for the whole application, so MainActivity's shadow
        // also yields the intent LaunchVpn sent.
        service = Robolectric.buildService(TunnelService.class, shadowOf(activity).getNextStartedService())
                .create().startCommand(0, 1);
    }

    /**
     * Polls up to 200 times every 50 ms, about 10 seconds, idling the main looper so posted UI
     * updates run; the last assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Button button() {
        return activity.findViewById(R.id.activity_starterButtonMain);
    }

    private static boolean buttonReads(int id) {
        // contentEquals compares characters, since getText returns a CharSequence that need not be
        // a String.
        return activity.getString(id).contentEquals(button().getText());
    }

    static class Listener implements StatusLogger.StateListener, StatusLogger.LogListener {
        @Override
        public void updateState(String state, String message, int resId, ConnectionLevel l, Intent intent) {
            level = l;
        }

        @Override
        public void newLog(String line) {
            log.append(line).append('\n');
        }

        @Override
        public void onClear() {
            log.setLength(0);
        }
    }

    /** -1 echoes, 0 relays to the request line's port (proxy), else to target; readsHead answers a head first. */
    private static ServerSocket serve(ServerSocket server, int target, boolean readsHead) {
        new Thread(() -> {
            try {
                // Runs until the server socket is closed; each client gets its own thread so a
                // long tunnel never blocks the next accept.
                while (true) {
                    Socket client = server.accept();
                    new Thread(() -> relay(client, target, readsHead)).start();
                }
            } catch (Exception closed) {
            }
        }).start();
        return server;
    }

    private static void relay(Socket client, int target, boolean readsHead) {
        try {
            int port = target;
            if (readsHead) {
                StringBuilder head = new StringBuilder();
                // Reads one byte at a time up to the first blank line, so bytes after the head
                // stay in the stream for the relay.
                for (int b; head.indexOf("\r\n\r\n") < 0 && (b = client.getInputStream().read()) >= 0; )
                    head.append((char) b);
                if (target == 0) {
                    proxyHead = head.toString();
                    port = Integer.parseInt(proxyHead.split("[: ]")[2]);
                }
                client.getOutputStream().write(("HTTP/1.1 " + (target == 0 ? proxyReply : "101 Switching Protocols")
                        + "\r\n\r\n").getBytes());
            }
            // For echo the client is its own peer, so one pipe sends its input back to it.
            Socket server = port < 0 ? client : new Socket("127.0.0.1", port);
            pipe(client, server);
            if (server != client)
                pipe(server, client);
        } catch (Exception e) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            // Closing both sockets when one direction ends also ends the opposite pipe.
            try (from; to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (Exception e) {
            }
        }).start();
    }
}
