/*
 * Reads the API key and endpoint from environment variables. The endpoint falls back to a fixed
 * default when TC_API_ENDPOINT is unset.
 */
package eu.elmetia.tc;

public final class Env {

    private Env() {};

    public static String apiKey() {

        return System.getenv("TC_API_KEY");
    }

    public static String apiEndpoint() {
        var defaultEndpoint = "https://api.tc-service.example/v1/tc/";
        var fromEnv = System.getenv("TC_API_ENDPOINT");

        if(fromEnv == null) {
            return defaultEndpoint;
        }

        return fromEnv;
    }
}
