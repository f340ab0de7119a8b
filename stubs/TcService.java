// A stand-in for the remote text-classification service, so that tc can be run here. It keeps
// its models in memory and serves http://localhost:PORT/v1/tc/ on the loopback address only.
// Start it from the project's root, after `mvn -B package`, with:
//     java -cp target/tc.jar stubs/TcService.java [port]      (8080 by default)

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TcService {
    private static final String BASE = "/v1/tc/";
    private static final int MAX_LABEL_LENGTH = 2048;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    record Prototype(String label, float weight, Map<String, Integer> vector) {}

    static class StoredModel {
        final String createdAt = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS)
                .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        final List<Prototype> prototypes = new ArrayList<>();
    }

    private static final Map<String, StoredModel> models = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, TcService::handle);
        server.start();
        System.err.printf("Text-classification stand-in listening on http://localhost:%d%s%n", port, BASE);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            route(exchange);
        }
    }

    private static void route(HttpExchange exchange) throws IOException {
        try {
            String key = exchange.getRequestHeaders().getFirst("x-api-key");
            if (key == null || key.isBlank()) {
                send(exchange, 401, "Missing or blank x-api-key");
                return;
            }
            String path = exchange.getRequestURI().getPath().substring(BASE.length());
            String method = exchange.getRequestMethod();
            synchronized (models) {
                if (method.equals("POST") && path.equals("train")) {
                    train(exchange, MAPPER.readTree(exchange.getRequestBody()));
                } else if (method.equals("POST") && path.equals("classify")) {
                    classify(exchange, MAPPER.readTree(exchange.getRequestBody()));
                } else if (method.equals("GET") && path.equals("models")) {
                    ArrayNode list = MAPPER.createArrayNode();
                    models.forEach((name, m) -> list.addObject().put("name", name).put("createdAt", m.createdAt));
                    send(exchange, 200, MAPPER.writeValueAsString(list));
                } else if (method.equals("DELETE") && path.startsWith("models/")) {
                    String name = path.substring("models/".length());
                    if (models.remove(name) == null) {
                        send(exchange, 404, "Model %s not found".formatted(name));
                    } else {
                        send(exchange, 200, "");
                    }
                } else {
                    send(exchange, 404, "No such resource: %s %s".formatted(method, exchange.getRequestURI().getPath()));
                }
            }
        } catch (IOException | RuntimeException e) {
            send(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    private static void train(HttpExchange exchange, JsonNode body) throws IOException {
        String name = body.path("modelName").asText("");
        if (name.isBlank()) {
            send(exchange, 400, "modelName must not be blank");
            return;
        }
        List<Prototype> prototypes = new ArrayList<>();
        for (JsonNode example : body.path("predictionExamples")) {
            String label = example.path("label").asText("");
            float weight = (float) example.path("weight").asDouble(1);
            if (label.length() > MAX_LABEL_LENGTH) {
                send(exchange, 400, "A label is longer than %d characters".formatted(MAX_LABEL_LENGTH));
                return;
            }
            if (weight < 0 || weight > 1) {
                send(exchange, 400, "Weight %s is outside 0..1".formatted(weight));
                return;
            }
            prototypes.add(new Prototype(label, weight, vector(example.path("text").asText(""))));
        }
        models.computeIfAbsent(name, n -> new StoredModel()).prototypes.addAll(prototypes);
        send(exchange, 200, "");
    }

    private static void classify(HttpExchange exchange, JsonNode body) throws IOException {
        String name = body.path("modelName").asText("");
        String alg = body.path("similarityAlg").asText("");
        StoredModel model = models.get(name);
        if (model == null) {
            send(exchange, 404, "Model %s not found".formatted(name));
            return;
        }
        if (!alg.equals("COSINE_SIMILARITY") && !alg.equals("L2_DISTANCE")) {
            send(exchange, 400, "Unknown similarityAlg: " + alg);
            return;
        }
        ArrayNode answer = MAPPER.createArrayNode();
        for (JsonNode item : body.path("classifyData")) {
            String text = item.path("text").asText("");
            Map<String, Integer> v = vector(text);
            Prototype best = null;
            float bestSimilarity = 0;
            for (Prototype p : model.prototypes) {
                float s = alg.equals("COSINE_SIMILARITY") ? cosine(v, p.vector()) : l2Similarity(v, p.vector());
                if (best == null || s * p.weight() > bestSimilarity * best.weight()) {
                    best = p;
                    bestSimilarity = s;
                }
            }
            ObjectNode prediction = answer.addObject();
            prediction.put("text", text);
            prediction.put("label", best == null ? null : best.label());
            prediction.put("weight", best == null ? 0 : best.weight());
            prediction.put("similarity", bestSimilarity);
        }
        send(exchange, 200, MAPPER.writeValueAsString(answer));
    }

    /** Lower-cased word counts. */
    private static Map<String, Integer> vector(String text) {
        Map<String, Integer> counts = new HashMap<>();
        for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                counts.merge(word, 1, Integer::sum);
            }
        }
        return counts;
    }

    private static double norm(Map<String, Integer> v) {
        return Math.sqrt(v.values().stream().mapToDouble(c -> (double) c * c).sum());
    }

    private static double dot(Map<String, Integer> a, Map<String, Integer> b) {
        return a.entrySet().stream().mapToDouble(e -> (double) e.getValue() * b.getOrDefault(e.getKey(), 0)).sum();
    }

    private static float cosine(Map<String, Integer> a, Map<String, Integer> b) {
        double n = norm(a) * norm(b);
        return n == 0 ? 0 : (float) (dot(a, b) / n);
    }

    /**
     * 1 - d/sqrt(2), d being the distance between the unit-length vectors: |a-b|^2 = 2 - 2cos. A
     * vector with no words has cosine 0, and so similarity 0.
     */
    private static float l2Similarity(Map<String, Integer> a, Map<String, Integer> b) {
        double d = Math.sqrt(Math.max(0, 2 - 2 * cosine(a, b)));
        return (float) (1 - d / Math.sqrt(2));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
