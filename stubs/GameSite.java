/*
 * Stand-in for the game's site, which can't be had here: an HTTPS server on port 443 that serves
 * /android/version.json from a JSON file (stubs/version.json) and answers
 * 404 for any other path. Its certificate and the host names come from the run's settings (pom.xml).
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

public final class GameSite {
  public static HttpsServer start(final Path file) throws Exception {
    var server = HttpsServer.create(new InetSocketAddress(443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", exchange -> {
      byte[] body = "/android/version.json".equals(exchange.getRequestURI().getPath()) ? Files.readAllBytes(file) : null;
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(final String[] args) throws Exception {
    start(Path.of("stubs/version.json"));
  }
}
