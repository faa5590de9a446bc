/*
 * Stand-in for the application that the tool's start, stop and check-health commands manage,
 * another program: it writes its pid file, answers /healthcheck and /tasks/shutdown on its admin
 * port, and removes its pid file when it ends.
 */
package stub.app;

import com.appdynamics.common.framework.util.ShutdownTask;
import com.appdynamics.common.util.var.SystemPropertyResolver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arguments: -p &lt;properties&gt; [-y &lt;yml&gt;], as the start command passes them.
 */
public final class ManagedApplication {

    private static final Logger log = LoggerFactory.getLogger(ManagedApplication.class);

    private ManagedApplication() {
    }

    public static void main(String[] args) throws IOException {
        String pathToProperties = null;
        String pathToYml = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("-p".equals(args[i])) {
                pathToProperties = args[i + 1];
            } else if ("-y".equals(args[i])) {
                pathToYml = args[i + 1];
            }
        }
        Properties properties = new Properties();
        try (InputStream is = new FileInputStream(pathToProperties)) {
            properties.load(is);
        }

        final long pid = ProcessHandle.current().pid();
        final Path pidFile = Paths.get(SystemPropertyResolver.INSTANCE.resolve("APPLICATION_HOME"))
            .resolve(properties.getProperty("ad.process.name") + ".id");
        final HttpServer server = HttpServer.create(new InetSocketAddress(properties.getProperty("ad.dw.http.host"),
            Integer.parseInt(properties.getProperty("ad.dw.http.adminPort"))), 0);

        server.createContext("/healthcheck", exchange -> respond(exchange, 200, "{\"deadlocks\":{\"healthy\":true}}"));
        server.createContext("/tasks/shutdown", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "POST only");
            } else if (query == null || !query.equals("captcha=" + ShutdownTask.makeCaptcha(pid))) {
                respond(exchange, 403, "Invalid captcha");
            } else {
                respond(exchange, 200, "Shutting down");
                new Thread(() -> System.exit(0)).start();
            }
        });
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop(0);
            try {
                Files.deleteIfExists(pidFile);
            } catch (IOException e) {
                log.warn("Unable to delete [{}]", pidFile, e);
            }
        }));
        server.start();

        Files.write(pidFile, Long.toString(pid).getBytes(StandardCharsets.UTF_8));
        log.info("Started pid [{}] with [{}] and [{}], admin port [{}]", pid, pathToProperties, pathToYml,
            server.getAddress().getPort());
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
