/*
 * Stand-in for Claude's Messages API (POST /v1/messages), for runs where Anthropic can't be
 * reached. It fills the JSON schema the request asks for (output_config.format) from the
 * request's own text: "translation" and "meaning" mark the text in <message>/<messages> with the
 * target language the system prompt names, "source_language" is the code the prompt gives for the
 * message's side, "from"/"to" are the words that differ between <translation> and <sent>. Other
 * strings name the field and the text; "keep" says whether the two differ; it reads no image, so
 * other booleans are false; numbers, enums and arrays get plain values.
 * Start (README): server.ClaudeServer PORT; point the app at it with -Danthropic.baseUrl=http://localhost:PORT
 */
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ClaudeServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Starts the server on port (0 picks a free one) and returns it. */
    public static HttpServer start(int port) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/v1/messages", x -> {
            byte[] out;
            int code = 200;
            try {
                out = JSON.writeValueAsBytes(answer(JSON.readTree(x.getRequestBody())));
            } catch (Exception e) {
                code = 400;
                out = ("{\"type\":\"error\",\"error\":{\"type\":\"invalid_request_error\",\"message\":\""
                        + e.getClass().getSimpleName() + "\"}}").getBytes(StandardCharsets.UTF_8);
            }
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(code, out.length);
            try (OutputStream o = x.getResponseBody()) { o.write(out); }
        });
        s.start();
        return s;
    }

    static ObjectNode answer(JsonNode req) throws Exception {
        String system = req.path("system").isTextual() ? req.path("system").asText() : "";
        StringBuilder user = new StringBuilder();
        for (JsonNode m : req.path("messages")) {
            JsonNode c = m.path("content");
            if (c.isTextual()) user.append(c.asText()).append('\n');
            for (JsonNode b : c) user.append(b.path("text").asText("")).append('\n');
        }
        JsonNode schema = req.path("output_config").path("format").path("schema");
        JsonNode filled = fill(schema, "", system, user.toString());
        ObjectNode msg = JSON.createObjectNode();
        msg.put("id", "msg_" + Integer.toHexString(req.hashCode()));
        msg.put("type", "message");
        msg.put("role", "assistant");
        msg.put("model", req.path("model").asText());
        msg.putArray("content").addObject().put("type", "text").put("text", JSON.writeValueAsString(filled));
        msg.put("stop_reason", "end_turn");
        msg.putNull("stop_sequence");
        msg.putObject("usage").put("input_tokens", (system.length() + user.length()) / 4)
                .put("output_tokens", filled.toString().length() / 4);
        return msg;
    }

    private static JsonNode fill(JsonNode schema, String name, String system, String user) {
        String type = schema.path("type").asText();
        if (schema.has("enum")) return schema.path("enum").get(0);
        if (type.equals("object")) {
            ObjectNode o = JSON.createObjectNode();
            schema.path("properties").fields().forEachRemaining(f ->
                    o.set(f.getKey(), fill(f.getValue(), f.getKey(), system, user)));
            return o;
        }
        if (type.equals("array")) return JSON.createArrayNode();
        if (type.equals("boolean")) return JSON.getNodeFactory().booleanNode(!diff(user)[0].isEmpty());
        if (type.equals("number") || type.equals("integer")) return JSON.getNodeFactory().numberNode(0.9);
        String text = tag(user, "message") != null ? tag(user, "message") : tag(user, "messages");
        if (text == null) text = user.trim();
        switch (name) {
            case "translation": case "meaning": {
                Matcher m = Pattern.compile("into ([^.]+)\\.").matcher(system);
                return JSON.getNodeFactory().textNode("[" + (m.find() ? m.group(1) : "?") + "] " + text);
            }
            case "source_language": {
                Matcher m = Pattern.compile("\\(for example (\\S+) or (\\S+)\\)").matcher(system);
                if (!m.find()) return JSON.getNodeFactory().textNode("");
                return JSON.getNodeFactory().textNode(system.contains("Translate the user's message") ? m.group(1) : m.group(2));
            }
            case "from": return JSON.getNodeFactory().textNode(diff(user)[0]);
            case "to": return JSON.getNodeFactory().textNode(diff(user)[1]);
            default: return JSON.getNodeFactory().textNode(name + ": " + text);
        }
    }

    /** The text between <name> and </name>, trimmed, or null. */
    private static String tag(String s, String name) {
        Matcher m = Pattern.compile("<" + name + ">\\n?(.*?)\\n?</" + name + ">", Pattern.DOTALL).matcher(s);
        return m.find() ? m.group(1).trim() : null;
    }

    /** The words of <translation> and <sent> left once their common start and end are cut. */
    private static String[] diff(String user) {
        String a = tag(user, "translation"), b = tag(user, "sent");
        if (a == null || b == null) return new String[] {"", ""};
        List<String> x = new ArrayList<>(Arrays.asList(a.split("\\s+"))), y = new ArrayList<>(Arrays.asList(b.split("\\s+")));
        while (!x.isEmpty() && !y.isEmpty() && x.get(0).equals(y.get(0))) { x.remove(0); y.remove(0); }
        while (!x.isEmpty() && !y.isEmpty() && x.get(x.size() - 1).equals(y.get(y.size() - 1))) {
            x.remove(x.size() - 1); y.remove(y.size() - 1);
        }
        return new String[] {String.join(" ", x), String.join(" ", y)};
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args.length > 0 ? args[0] : "8081"));
    }
}
