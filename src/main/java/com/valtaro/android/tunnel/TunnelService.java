/*
 * Runs the SSH tunnel as a VpnService that LaunchVpn starts; ACTION_STOP asks it to stop. A start
 * spawns a worker thread, which reads the settings and dials SSH over a socket built by open for
 * the chosen mode. The worker then logs in with a password and opens a dynamic port forwarder as a
 * SOCKS proxy. Progress goes to StatusLogger as states and lines. Any failure logs its cause chain
 * and ends in stop, which closes the forwarder and connection and stops the service.
 */
package com.valtaro.android.tunnel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;

import com.trilead.ssh2.Connection;
import com.trilead.ssh2.DynamicPortForwarder;
import com.valtaro.android.LaunchVpn;
import com.valtaro.android.logger.ConnectionLevel;
import com.valtaro.android.logger.StatusLogger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import dnstunnel.DnsTunnel;
import unnamed.PrefsHelper;

/**
 * The tunnel: on its own thread, SSH through the connection mode's transport, then a local SOCKS
 * port that forwards through SSH. Packets are not routed into it (no tun2socks).
 */
public class TunnelService extends VpnService implements Runnable {
    public static final String ACTION_STOP = "com.valtaro.android.action.STOP";
    private boolean hideLog;
    /**
     * Volatile because run sets these on the worker while stop may read them from another thread.
     */
    private volatile Connection connection;
    private volatile DynamicPortForwarder forwarder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stopping runs on its own thread, so closing the connection happens off the main thread.
        if (ACTION_STOP.equals(intent.getAction())) {
            new Thread(this::stop).start();
        } else {
            hideLog = intent.getBooleanExtra(LaunchVpn.EXTRA_HIDE_LOG, false);
            // Marked active before the worker starts, so a stop request that comes at once is not
            // skipped by stop's early return.
            StatusLogger.setTunnelActive(true);
            new Thread(this).start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        PrefsHelper prefsHelper = new PrefsHelper(this);
        SharedPreferences prefs = prefsHelper.getPrefs();
        String host = prefsHelper.getValue(PrefsHelper.SSH_HOST);
        try {
            // The port is kept as a string. A non-number throws NumberFormatException into the
            // catch below, which logs it and then calls stop.
            int port = Integer.parseInt(prefs.getString(PrefsHelper.SSH_PORT, "22"));
            int mode = prefs.getInt(PrefsHelper.CONNECTION_MODE, 1);
            StatusLogger.updateState(StatusLogger.CONNECTING, "Connecting to " + host + ":" + port + ", mode " + mode,
                    0, ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            // TLS only carries SSH, which checks the server itself: any certificate is taken
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            connection = new Connection(host, port);
            // setProxyData makes sshlib call open for its socket instead of dialing host:port
            // itself, so every mode's transport sits underneath SSH.
            connection.setProxyData((h, p, timeout) -> open(prefsHelper, mode, tls, h, p, timeout));
            connection.connect();
            if (!connection.authenticateWithPassword(prefsHelper.getValue(PrefsHelper.SSH_USER),
                    prefsHelper.getValue(PrefsHelper.SSH_PASSWORD)))
                throw new IOException("Authentication failed");
            String bind = prefs.getBoolean(PrefsHelper.SHARE_PROXY, false) ? "0.0.0.0" : "127.0.0.1";
            int socksPort = Integer.parseInt(prefs.getString(PrefsHelper.SOCKS_PORT, "1080"));
            forwarder = connection.createDynamicPortForwarder(new InetSocketAddress(bind, socksPort));
            log("SOCKS port " + bind + ":" + socksPort);
            StatusLogger.updateState(StatusLogger.CONNECTED, "Connected", 0, ConnectionLevel.LEVEL_CONNECTED);
            return;
        } catch (Exception e) {
            // sshlib wraps the transport's failure: log the whole chain
            for (Throwable t = e; t != null; t = t.getCause())
                log(t.toString());
        }
        // Only failures reach this point, because success returns early and leaves the connection
        // open.
        stop();
    }

    /** The mode's transport: a connected socket that carries SSH to host:port. */
    private Socket open(PrefsHelper prefsHelper, int mode, SSLContext tls, String host, int port, int timeout) throws IOException {
        SharedPreferences prefs = prefsHelper.getPrefs();
        // custom is the negation of the stored off flag, which defaults to true, so by default the
        // built-in CONNECT line is used.
        boolean custom = !prefs.getBoolean(PrefsHelper.CUSTOM_PAYLOAD_OFF, true);
        // Worked example: with host h and port 22, the default becomes "CONNECT h:22 HTTP/1.1"
        // followed by two CRLFs.
        String payload = (custom ? prefsHelper.getValue(PrefsHelper.PAYLOAD) : "CONNECT [host_port] HTTP/1.1[crlf][crlf]")
                .replace("[host_port]", host + ":" + port).replace("[host]", host)
                .replace("[port]", String.valueOf(port)).replace("[crlf]", "\r\n")
                .replace("[cr]", "\r").replace("[lf]", "\n");
        // A channel's socket has its descriptor before connecting, so protect can mark it
        Socket socket = SocketChannel.open().socket();
        // protect keeps this socket out of the VPN's own routing, so the tunnel does not loop back
        // into itself.
        protect(socket);
        // Mode 4 hands the unconnected socket to DnsTunnel, along with the DNS server, name server
        // and public key settings. The socket is returned without any payload or TLS.
        if (mode == 4) {
            new DnsTunnel(prefsHelper.getValue(PrefsHelper.DNS_SERVER), prefsHelper.getValue(PrefsHelper.NAME_SERVER),
                    prefsHelper.getValue(PrefsHelper.PUBLIC_KEY)).connect(socket, host, port, timeout);
            return socket;
        }
        // Modes 2 and 6 dial the HTTP proxy from the settings and must get a success reply to the
        // payload. The other modes dial the SSH host directly.
        boolean proxied = mode == 2 || mode == 6;
        socket.connect(proxied ? new InetSocketAddress(prefsHelper.getValue(PrefsHelper.PROXY_HOST),
                Integer.parseInt(prefsHelper.getValue(PrefsHelper.PROXY_PORT))) : new InetSocketAddress(host, port), timeout);
        // Reads as proxied || (mode 1 && custom). Mode 1 sends a custom payload without reading a
        // reply, and never sends the default CONNECT line.
        if (proxied || mode == 1 && custom)
            send(socket, payload, proxied);
        // Modes 3, 5 and 6 put TLS over the connected socket and give the SNI setting as the host.
        // With autoClose true, closing the TLS socket also closes the plain one.
        if (mode == 3 || mode >= 5) {
            socket = tls.getSocketFactory().createSocket(socket, prefsHelper.getValue(PrefsHelper.SNI), port, true);
            ((SSLSocket) socket).startHandshake();
            // Mode 5 sends its custom payload inside TLS and needs a passing reply.
            if (mode == 5 && custom)
                send(socket, payload, true);
        }
        return socket;
    }

    /** Sends the payload; with readReply, reads the reply head and fails unless its status is 2xx or 101. */
    private void send(Socket socket, String payload, boolean readReply) throws IOException {
        socket.getOutputStream().write(payload.getBytes());
        if (!readReply)
            return;
        InputStream in = socket.getInputStream();
        StringBuilder head = new StringBuilder();
        // The head is read one byte at a time up to the blank line, so no byte past it is consumed
        // and SSH starts exactly after it. Bytes are cast straight to chars, which fits ASCII
        // heads.
        while (head.indexOf("\r\n\r\n") < 0) {
            int b = in.read();
            if (b < 0)
                throw new EOFException("No reply to the payload");
            head.append((char) b);
        }
        String status = head.substring(0, head.indexOf("\r\n"));
        log(status);
        // \S+ matches the version token. For example, "HTTP/1.1 200 Connection established" and
        // "HTTP/1.1 101 Switching Protocols" pass, while "HTTP/1.1 407" fails.
        if (!status.matches("\\S+ (2\\d\\d|101)\\b.*"))
            throw new IOException("Bad reply: " + status);
    }

    /**
     * synchronized together with the inactive check makes a later caller return at once, so the
     * shutdown steps run once per start.
     */
    private synchronized void stop() {
        if (!StatusLogger.isTunnelActive())
            return;
        StatusLogger.updateState(StatusLogger.STOPPING, "Stopping", 0, ConnectionLevel.LEVEL_NOTCONNECTED);
        // The forwarder is closed before the connection it runs over.
        if (forwarder != null)
            forwarder.close();
        if (connection != null)
            connection.close();
        StatusLogger.setTunnelActive(false);
        StatusLogger.updateState(StatusLogger.STOPPED, "Stopped", 0, ConnectionLevel.LEVEL_NOTCONNECTED);
        stopSelf();
    }

    /** A detail line: logged only while hide log is off. */
    private void log(String line) {
        if (!hideLog)
            StatusLogger.logInfo(line);
    }
}
