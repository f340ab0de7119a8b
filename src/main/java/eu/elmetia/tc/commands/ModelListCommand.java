/*
 * Lists the models stored for an API key. It resolves the key and endpoint, fetches the model list
 * over HTTP, parses the JSON into Model objects and prints each name with its creation time in
 * local time. Any failure, from a missing key to an error status or an unparsable date, is caught
 * in call, printed to stderr and turned into exit code 1.
 */
package eu.elmetia.tc.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.elmetia.tc.Env;
import eu.elmetia.tc.HttpUtil;
import eu.elmetia.tc.VersionProvider;
import eu.elmetia.tc.models.Model;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Value;

import picocli.CommandLine;

@CommandLine.Command(name = "ls", mixinStandardHelpOptions = true,
        description = "List models",
        versionProvider = VersionProvider.class)
public class ModelListCommand implements Callable<Integer> {

    private ObjectMapper jsonMapper = new ObjectMapper();

    @CommandLine.Option(names = {"-k", "--api-key"},
            description = "A registered api key. If not present the value from the env variable TC_API_KEY is used")
    private String apiKey;

    @CommandLine.Option(names = {"-e", "--endpoint"},
            description = "Api endpoint.")
    @Value("${eu.elmetia.api-endpoint}")
    private String apiEndpoint;

    @Override
    public Integer call() throws Exception {
        try {
            if (apiKey == null && Env.apiKey() == null) {
                throw new IllegalArgumentException("Missing required api-key, set TC_API_KEY or use --api-key option");
            }

            // The --api-key option wins over TC_API_KEY. The environment variable is read only
            // when the option is absent, so a blank option value is rejected below instead of
            // falling back.
            if (Env.apiKey() != null && apiKey == null) {
                apiKey = Env.apiKey();
            }

            if (apiKey.isBlank()) {
                throw new IllegalArgumentException("Malformed api-key");
            }

            if(apiEndpoint == null) {
                apiEndpoint = Env.apiEndpoint();
            }

            TypeReference<List<Model>> tr = new TypeReference<>() {};
            HttpUtil httpUtil = new HttpUtil(apiKey, apiEndpoint);
            HttpResponse<String> response = httpUtil.listModels();
            // HttpUtil does not retry error statuses, so they are reported here with the response
            // body as the message.
            if (response.statusCode() >= 400) {
                throw new IOException(response.body());
            }

            List<Model> models =  jsonMapper.readValue(response.body(), tr);

            System.out.format("%-20s%-20s\n", "Name", "Created At");

            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyy-MM-dd - HH:mm:ss");
            for (Model m: models) {
                // createdAt must be an ISO local date-time without an offset. It is read as UTC
                // and shifted to the machine's zone, so 10:00 UTC prints as 12:00 on a UTC+2
                // system.
                ZonedDateTime date = LocalDateTime.parse(m.getCreatedAt(), DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                        .atZone(ZoneOffset.UTC)
                        .withZoneSameInstant(ZoneId.systemDefault());

                // Both columns are left-aligned and padded to 20 characters. Longer names are not
                // cut and push the date to the right.
                System.out.format("%-20s%-20s\n",
                        m.getName(),
                        date.format(formatter)
                );
            }

            return 0;
        } catch (Exception e) {
            System.err.printf("Can't list models: %s\n", e.getMessage());
            return 1;
        }
    }

}
