/*
 * Deletes a named model through the API. It takes the api key from the option or, failing that,
 * the environment, and takes the endpoint the same way. It then sends the delete request and
 * reports the outcome. Every failure, whether a validation error or an HTTP error response, lands
 * in one catch that prints the message to stderr and returns 1; success prints to stdout and
 * returns 0.
 */
package eu.elmetia.tc.commands;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.elmetia.tc.Env;
import eu.elmetia.tc.HttpUtil;
import eu.elmetia.tc.VersionProvider;

import java.io.IOException;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "rm", mixinStandardHelpOptions = true, description = "Remove model", versionProvider = VersionProvider.class)
public class ModelRemoveCommand implements Callable<Integer> {
    private ObjectMapper jsonMapper = new ObjectMapper();

    @CommandLine.Option(names = {"-k", "--api-key"}, description = "A registered api key. If not present the value from the env variable TC_API_KEY is used")
    private String apiKey;

    @CommandLine.Option(names = {"-e", "--endpoint"}, description = "Api endpoint.")
    private String apiEndpoint;

    @CommandLine.Option(names = {"-n", "--name"}, required = true, description = "Name of the model to remove.")
    private String name;

    @Override
    public Integer call() throws Exception {
        try {
            // Fails when neither source supplies a key, so apiKey is never null by the time
            // isBlank is called below.
            if (apiKey == null && Env.apiKey() == null)
                throw new IllegalArgumentException("Missing required api-key, set TC_API_KEY or use --api-key option");

            // Passed value take precedence over env value
            if (Env.apiKey() != null && apiKey == null)
                apiKey = Env.apiKey();

            if (apiKey.isBlank())
                throw new IllegalArgumentException("Malformed api-key");

            if (apiEndpoint == null)
                apiEndpoint = Env.apiEndpoint();

            var httpUtil = new HttpUtil(apiKey, apiEndpoint);

            var response = httpUtil.deleteModel(name);

            // Any status of 400 or above counts as failure, and the response body becomes the
            // exception message printed by the catch below.
            if (response.statusCode() >= 400)
                throw new IOException(response.body());

            System.out.println("Model deleted");
        } catch (Exception e) {
            System.err.printf("Can't delete model: %s\n", e.getMessage());

            return 1;
        }

        return 0;
    }
}
