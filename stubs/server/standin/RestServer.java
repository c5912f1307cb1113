// Stand-in for the app's REST server (every call is POST / with function/action in the JSON body), plus the SIP relay.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class RestServer {
    private final HttpServer http;

    private final State state = new State();

    private RestServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "rest-standin");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
    }

    public static RestServer start(int port) throws IOException {
        RestServer server = new RestServer(port);
        server.state.load();
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public void reset() {
        synchronized (state) {
            state.load();
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        RestServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("REST stand-in listening on http://127.0.0.1:" + server.getPort() + "/");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        State.Res res;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort();
            }
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/img/")) {
                synchronized (state) {
                    res = state.image(path.substring(5));
                }
            } else if (!"POST".equals(ex.getRequestMethod()) || !"/".equals(path)) {
                throw new State.Fail(404, "Only POST / is served");
            } else {
                State.Req req = new State.Req();
                req.host = host;
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.toLowerCase().startsWith("multipart/")) {
                    Map<String, State.Part> parts = multipart(body, type);
                    State.Part json = parts.get("json");
                    if (json == null) {
                        throw new State.Fail(400, "Multipart request without a json part");
                    }
                    req.body = JsonParser.parseString(new String(json.data, StandardCharsets.UTF_8)).getAsJsonObject();
                    req.file = parts.get("filepath");
                } else {
                    req.body = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                }
                req.fileShareId = ex.getRequestHeaders().getFirst("FileShareId");
                synchronized (state) {
                    res = state.dispatch(req);
                }
            }
        } catch (State.Fail f) {
            res = State.error(f.code, f.getMessage());
        } catch (RuntimeException e) {
            res = State.error(e instanceof IllegalStateException || e instanceof com.google.gson.JsonParseException
                    || e instanceof NumberFormatException ? 400 : 500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    private static Map<String, State.Part> multipart(byte[] body, String contentType) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            throw new State.Fail(400, "Multipart request without boundary");
        }
        Map<String, State.Part> parts = new HashMap<>();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        while (pos >= 0) {
            int start = pos + (body[pos] == '-' ? first.length : delimiter.length);
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headerEnd = indexOf(body, blank, start);
            int next = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
            if (next < 0) {
                throw new State.Fail(400, "Malformed multipart body");
            }
            State.Part part = new State.Part();
            String name = null;
            for (String line : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = param(line, "name");
                    part.filename = param(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.type = line.substring(13).trim();
                }
            }
            part.data = Arrays.copyOfRange(body, headerEnd + 4, next);
            if (name != null) {
                parts.put(name, part);
            }
            pos = next;
        }
        return parts;
    }

    private static String param(String header, String key) {
        for (String p : header.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
