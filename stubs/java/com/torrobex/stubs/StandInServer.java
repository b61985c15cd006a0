/*
 * Stand-in for the ad servers and the CDN that the SDK talks to (not rebuilt here): a small HTTP
 * server on 127.0.0.1 that serves the files of a data folder and records every request it gets.
 * In a served text file, "{{server}}" becomes this server's own root, so the URLs in the data point
 * back at it. A POST is answered with an empty JSON object.
 *
 *   java stubs/java/com/torrobex/stubs/StandInServer.java [port] [data folder]
 */
package com.torrobex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class StandInServer {

  /** One request as it reached the server; a gzip body is unpacked. */
  public static class Request {
    public final String method;
    public final String path;
    public final String query;
    public final String body;

    Request(String method, String path, String query, String body) {
      this.method = method;
      this.path = path;
      this.query = query;
      this.body = body;
    }

    @Override
    public String toString() {
      return method + " " + path + (query == null ? "" : "?" + query)
          + (body.isEmpty() ? "" : " " + body);
    }
  }

  private final HttpServer server;
  private final List<Request> requests = new ArrayList<>();
  private final File dataDir;

  public StandInServer(int port, File dataDir) throws IOException {
    this.dataDir = dataDir;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
  }

  public StandInServer start() {
    server.start();
    return this;
  }

  /** The root that replaces the scheme and host of the SDK's server addresses. */
  public String root() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public synchronized List<Request> requests() {
    return new ArrayList<>(requests);
  }

  public synchronized void clearRequests() {
    requests.clear();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    byte[] body = readAll(exchange.getRequestBody());
    String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
    if (encoding != null && encoding.contains("gzip")) {
      body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
    }
    Request request = new Request(method, path, exchange.getRequestURI().getRawQuery(),
        new String(body, StandardCharsets.UTF_8));
    synchronized (this) {
      requests.add(request);
    }
    System.out.println("stand-in: " + request);

    if ("POST".equals(method)) {
      reply(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
      return;
    }
    File file = new File(dataDir, path);
    if (!file.getCanonicalPath().startsWith(dataDir.getCanonicalPath()) || !file.isFile()) {
      reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    byte[] content = Files.readAllBytes(file.toPath());
    String type = contentType(file.getName());
    if (type.startsWith("text/") || type.endsWith("json")) {
      content = new String(content, StandardCharsets.UTF_8).replace("{{server}}", root())
          .getBytes(StandardCharsets.UTF_8);
    }
    reply(exchange, 200, type, content);
  }

  private static String contentType(String name) {
    if (name.endsWith(".json")) {
      return "application/json";
    } else if (name.endsWith(".png")) {
      return "image/png";
    } else if (name.endsWith(".mp4")) {
      return "video/mp4";
    } else if (name.endsWith(".html")) {
      return "text/html";
    } else if (name.indexOf('.') < 0) {
      // the CDN config has no extension
      return "application/json";
    }
    return "application/octet-stream";
  }

  private static void reply(HttpExchange exchange, int code, String type, byte[] content)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, content.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(content);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) != -1; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    File data = new File(args.length > 1 ? args[1] : "stubs/data");
    StandInServer server = new StandInServer(port, data).start();
    System.out.println("stand-in serving " + data + " at " + server.root());
  }
}
