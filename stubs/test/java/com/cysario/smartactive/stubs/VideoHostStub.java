// A stand-in for the video host (VideoManager's https://www.videohost.example/App-video/...): serves the files of a folder over HTTP on loopback with their exact Content-Length (none with noLength), GET and POST, on the JDK's com.sun.net.httpserver.
package com.cysario.smartactive.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.Executor;

/**
 * Serves root/&lt;path&gt; for GET and POST requests on 127.0.0.1; anything else answers 404 or 405.
 * Run by hand: java com.cysario.smartactive.stubs.VideoHostStub &lt;folder&gt; [port], then start the
 * app with -Dsmartactive.videohost=http://127.0.0.1:&lt;port&gt;/App-video/
 */
public class VideoHostStub {

    private final File root;
    private final HttpServer server;
    /** Set: files go out chunked, with no Content-Length. */
    public boolean noLength;

    /** executor runs the request handlers; null gives the server's own dispatcher thread. */
    public VideoHostStub(File root, int port, Executor executor) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(executor);
    }

    public VideoHostStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base url of the video folder, in the form VideoManager puts before "&lt;lang&gt;/&lt;id&gt;_&lt;lang&gt;.mp4". */
    public String baseUrl(String folder) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + folder + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            // Read away any request body (a POST may carry one)
            InputStream body = exchange.getRequestBody();
            byte[] skip = new byte[4096];
            while (body.read(skip) != -1) { }

            if (!"GET".equals(method) && !"POST".equals(method)) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String path = new URI(exchange.getRequestURI().getRawPath()).getPath();
            File file = new File(root, path).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, noLength ? 0 : data.length);
            OutputStream out = exchange.getResponseBody();
            out.write(data);
            out.close();
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws IOException {
        VideoHostStub host = new VideoHostStub(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080, null).start();
        System.out.println("Serving " + host.root + " at " + host.baseUrl("App-video"));
    }
}
