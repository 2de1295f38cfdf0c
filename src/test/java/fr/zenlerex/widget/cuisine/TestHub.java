/*
 * Test helper standing in for the hub at the loopback address that surefire puts in hub.url: a
 * JDK HttpServer that records each request's path and query and answers the status and body that
 * the test sets. await runs an action and waits for the refresh threads that it starts.
 */
package fr.zenlerex.widget.cuisine;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

final class TestHub {
  final List<String> requests = new CopyOnWriteArrayList<String>();
  volatile int status = 200;
  volatile String body = "{\"ok\":false}";
  private final HttpServer server;

  TestHub() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(Cfg.HUB).getPort()), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestURI().toString());
      final byte[] out = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, out.length);
      exchange.getResponseBody().write(out);
      exchange.close();
    });
    server.start();
  }

  void stop() {
    server.stop(0);
  }

  // Refresh threads are the app's only unnamed threads ("Thread-N"); each is joined.
  static void await(Runnable action) throws InterruptedException {
    final Set<Thread> before = Thread.getAllStackTraces().keySet();
    action.run();
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(20000);
    }
  }
}
