package org.jalrenor.mc.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a JPD (a remote platform deployment), which cannot be had here. One JPD a process:
 * it holds a number of projects, answers GET api/v1/projects/count with {"count": N}, and keeps
 * and prints each limit that PUT api/v1/projects/limit pushes to it as {"limit": N}.
 * Start: java stubs/org/jalrenor/mc/stubs/JpdStub.java PORT PROJECTS
 */
public class JpdStub {
    private static final Pattern LIMIT = Pattern.compile("\"limit\"\\s*:\\s*(-?\\d+)");

    private final HttpServer server;
    private final int projects;
    private final List<Integer> limits = new CopyOnWriteArrayList<>();

    public JpdStub(int port, int projects) throws IOException {
        this.projects = projects;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/v1/projects/count", exchange -> answer(exchange, 200, "{\"count\": " + projects + "}"));
        server.createContext("/api/v1/projects/limit", this::setLimit);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        JpdStub jpd = new JpdStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("JPD stand-in on port " + jpd.getPort() + " holding " + jpd.projects + " projects");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<Integer> getLimits() {
        return limits;
    }

    public void stop() {
        server.stop(0);
    }

    private void setLimit(HttpExchange exchange) throws IOException {
        Matcher limit = LIMIT.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"PUT".equals(exchange.getRequestMethod()) || !limit.find()) {
            answer(exchange, 400, null);
            return;
        }
        limits.add(Integer.parseInt(limit.group(1)));
        System.out.println("JPD stand-in on port " + getPort() + ": project limit set to " + limit.group(1));
        answer(exchange, 204, null);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
