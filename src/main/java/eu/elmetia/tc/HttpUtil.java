/*
 * Wraps the classification service's HTTP API. Each call builds a URI by appending path segments
 * to the configured endpoint, sends a request with the x-api-key header and a timeout, and returns
 * the raw response with its body as a string. All calls go through the one resilience4j Retry
 * built in the constructor and share one HttpClient. Status codes are never inspected here, so
 * callers must check them.
 */
package eu.elmetia.tc;

import io.github.resilience4j.core.IntervalFunction;
import io.github.resilience4j.core.functions.CheckedSupplier;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;
import io.github.resilience4j.retry.RetryRegistry;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.springframework.web.util.UriComponentsBuilder;

public class HttpUtil {
    /**
     * Status returned when the service's request quota is used up. ClassifyCommand treats it as
     * fatal even outside strict mode.
     */
    public static int QUOTA_EXCEEDED_STATUS_CODE = 429;
    /**
     * Per-request timeout in seconds. A timeout surfaces from send as HttpTimeoutException, which
     * is an IOException, so it is retried like any other I/O failure.
     */
    private static final int TIMEOUT = 29;
    private String apiKey;
    private String endpoint;
    private Retry retry;

    // Requests failing with an IOException are retried with exponential backoff
    public HttpUtil(String apiKey, String endpoint) {
        this.apiKey = apiKey;
        this.endpoint = endpoint;
        // Three attempts in total: the first call, then retries after waits of 1000 ms and then
        // 2000 ms, since the interval starts at 1000 ms and doubles each time.
        RetryConfig config = RetryConfig.custom()
                .maxAttempts(3)
                .intervalFunction(IntervalFunction.ofExponentialBackoff(1000, 2d))
                .retryExceptions(IOException.class)
                .build();

        RetryRegistry registry = RetryRegistry.of(config);
        this.retry = registry.retry("http");
    }

    /**
     * One client serves every request of this instance, and ClassifyCommand's pool threads share
     * it.
     */
    private HttpClient httpClient = HttpClient.newHttpClient();

    public HttpResponse<String> trainModel(String json) throws IOException {
        // The segment is appended to whatever path the configured endpoint already has.
        URI uri = UriComponentsBuilder
                .newInstance()
                .uri(URI.create(endpoint))
                .pathSegment("train")
                .build()
                .toUri();

        return makeRequest(json, uri);
    }

    public HttpResponse<String> classify(String json) throws IOException {
        URI uri = UriComponentsBuilder
                .newInstance()
                .uri(URI.create(endpoint))
                .pathSegment("classify")
                .build()
                .toUri();

        return makeRequest(json, uri);
    }

    public HttpResponse<String> listModels() throws IOException, InterruptedException {
        // The URI and request are built inside the supplier, so each retry attempt rebuilds them.
        CheckedSupplier<HttpResponse<String>> decorated = Retry.decorateCheckedSupplier(retry, () -> {
            URI uri = UriComponentsBuilder
                    .newInstance()
                    .uri(URI.create(endpoint))
                    .pathSegment("models")
                    .build()
                    .toUri();

            HttpRequest request = HttpRequest.newBuilder()
                    .timeout(Duration.of(TIMEOUT, ChronoUnit.SECONDS))
                    .uri(uri)
                    .header("x-api-key", apiKey).GET()
                    .build();

            return this.httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        });

        // Any final failure, whether the last IOException after all attempts or an
        // InterruptedException, is wrapped in a new IOException. Its message is the cause's
        // toString, which callers print.
        try {
            return decorated.get();
        } catch (Throwable e){
            throw new IOException(e);
        }
    }

    public HttpResponse<String> deleteModel(String name) throws IOException, InterruptedException {
        CheckedSupplier<HttpResponse<String>> decorated = Retry.decorateCheckedSupplier(retry, () -> {
            // The model name becomes the path segment after models.
            URI uri = UriComponentsBuilder
                    .newInstance()
                    .uri(URI.create(endpoint))
                    .pathSegment("models", name)
                    .build()
                    .toUri();

            HttpRequest request = HttpRequest.newBuilder()
                    .timeout(Duration.of(TIMEOUT, ChronoUnit.SECONDS))
                    .uri(uri)
                    .header("x-api-key", apiKey).DELETE()
                    .build();

            return this.httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        });

        try {
            return decorated.get();
        } catch (Throwable e){
            throw new IOException(e);
        }
    }

    /**
     * Shared POST path for train and classify. It sends the JSON body unchanged and returns the
     * response whatever its status. Only transport failures are retried, so 4xx and 5xx replies
     * come straight back to the caller.
     */
    private HttpResponse<String> makeRequest(String json, URI uri) throws IOException {
        CheckedSupplier<HttpResponse<String>> decorated = Retry.decorateCheckedSupplier(retry, () -> {
            HttpRequest request = HttpRequest.newBuilder()
                    .timeout(Duration.of(TIMEOUT, ChronoUnit.SECONDS))
                    .uri(uri)
                    .header("Content-Type", "application/json")
                    .header("x-api-key", apiKey)
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            return this.httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        });

        try {
            return decorated.get();
        } catch (Throwable e){
            throw new IOException(e);
        }
    }
}
