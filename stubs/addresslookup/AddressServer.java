// Stand-in for the address-lookup web service (R.string.address_url) behind ActivityCheckAddress:
// answers every request with the caller's address as this server sees it, as a JSON object.
// Start: java -cp target/classes addresslookup.AddressServer <port>
package addresslookup;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AddressServer {
    /** Serves on the port (0: a free one) on every interface; the caller stops it. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            InetSocketAddress caller = exchange.getRemoteAddress();
            byte[] body = ("{\"query\":\"" + caller.getAddress().getHostAddress() + "\",\"port\":"
                    + caller.getPort() + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
