// Stand-in for the VPN/proxy reputation provider: answers GET /v2/<ip> in proxycheck.io's v2 format.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Reads `<ip> <vpn|proxy|tor>` lines from the data file on every request; unlisted addresses are clean. */
public final class VpnProvider {
    private final HttpServer server;

    public VpnProvider(int port, Path data) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/", exchange -> {
            // Only the path is read, so any API key or query flags are ignored. The answer never
            // carries fields beyond proxy and type, whereas proxycheck.io varies its answer with
            // the flags asked.
            String ip = exchange.getRequestURI().getPath().substring("/v2/".length());
            String kind = "clean";
            for (String line : Files.readAllLines(data)) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2 && parts[0].equals(ip)) kind = parts[1].toLowerCase();
            }
            String answer = switch (kind) {
                case "vpn" -> "{\"proxy\":\"yes\",\"type\":\"VPN\"}";
                case "tor" -> "{\"proxy\":\"yes\",\"type\":\"TOR\"}";
                case "proxy" -> "{\"proxy\":\"yes\",\"type\":\"SOCKS5\"}";
                default -> "{\"proxy\":\"no\"}";
            };
            System.out.println("[vpn-provider] " + ip + " -> " + kind);
            byte[] body = ("{\"status\":\"ok\",\"" + ip + "\":" + answer + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void close() { server.stop(0); }

    /** Usage: VpnProvider <port> <data file>; the plug-in's base address is then http://127.0.0.1:<port>/v2/. */
    public static void main(String[] args) throws IOException {
        VpnProvider provider = new VpnProvider(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("VPN provider stand-in on http://127.0.0.1:" + provider.port() + "/v2/ reading " + args[1]);
    }
}
