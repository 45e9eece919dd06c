// Stand-in for Discord's webhook service: accepts webhook POSTs on 127.0.0.1 and prints each embed.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.yaml.snakeyaml.Yaml;

/** Prints `[discord] <username>: <title> | <description lines joined by " / "> | #RRGGBB` per embed. */
public final class DiscordReceiver {
    private final HttpServer server;

    /** Port 0 picks a free port. */
    public DiscordReceiver(int port, Consumer<String> out) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestMethod().equals("POST")) print(body, out);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
    }

    @SuppressWarnings("unchecked")
    private static void print(String json, Consumer<String> out) {
        // JSON is a subset of YAML's flow style, so SnakeYAML reads the webhook body.
        Map<String, Object> message = new Yaml().load(json);
        for (Map<String, Object> embed : (List<Map<String, Object>>) message.getOrDefault("embeds", List.of())) {
            String description = String.valueOf(embed.getOrDefault("description", "")).replace("\n", " / ");
            int color = ((Number) embed.getOrDefault("color", 0)).intValue();
            out.accept("[discord] " + message.get("username") + ": " + embed.get("title") + " | " + description
                    + " | " + String.format("#%06X", color));
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public void close() { server.stop(0); }

    /** Usage: DiscordReceiver <port>; then set discord.webhook-url to http://127.0.0.1:<port>/webhook. */
    public static void main(String[] args) throws IOException {
        DiscordReceiver receiver = new DiscordReceiver(Integer.parseInt(args[0]), System.out::println);
        System.out.println("Discord receiver stand-in on http://127.0.0.1:" + receiver.port() + "/webhook");
    }
}
