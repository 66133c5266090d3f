package dnstunnel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for the DNS-tunnel (SlowDNS) client of connection mode 4, outside code that no
 * registry serves. It takes the SlowDNS settings and opens the connection to the SSH server
 * directly, without going through DNS.
 */
public class DnsTunnel {
    public DnsTunnel(String dnsServer, String nameServer, String publicKey) {
    }

    public void connect(Socket socket, String host, int port, int timeout) throws IOException {
        socket.connect(new InetSocketAddress(host, port), timeout);
    }
}
