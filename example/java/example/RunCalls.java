package example;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the host under Robolectric and runs a calls file, one call a line:
 * mvn -q test -Dtest=RunCalls -Dcalls=FILE [-Dport=N]
 * The calls file's folder is served on 127.0.0.1:port (default 8765), which is also the page's
 * address; what is POSTed to it is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunCalls {
    @Test
    public void run() throws Exception {
        // Made absolute so that getParentFile, the served folder, is never null.
        File calls = new File(System.getProperty("calls", "example/calls.txt")).getAbsoluteFile();
        // Backlog 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("port", 8765)), 0);
        server.createContext("/", exchange -> {
            // The body is read before the reply for every method.
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The URI path is taken under the calls folder: "/index.html" serves
            // FOLDER/index.html.
            File file = new File(calls.getParentFile(), exchange.getRequestURI().getPath());
            if ("POST".equals(exchange.getRequestMethod())) {
                System.out.println("server got POST " + exchange.getRequestURI() + " " + new String(body, StandardCharsets.UTF_8));
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(200, -1);
            } else if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            // Uses the port actually bound.
            Host host = new Host("http://127.0.0.1:" + server.getAddress().getPort() + "/index.html");
            // Longer than the default 1000 ms, for real network and SDK work.
            host.waitMillis = 5000;
            for (String line : Files.readAllLines(calls.toPath())) {
                host.run(line);
            }
        } finally {
            // Stopped even when a line throws, which frees the port.
            server.stop(0);
        }
    }
}
