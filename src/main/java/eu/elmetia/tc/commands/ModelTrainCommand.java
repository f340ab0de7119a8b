/*
 * Trains a model from CSV rows read from a file or stdin, after resolving the api key and endpoint
 * as the remove command does. Each usable row becomes a Prediction, and the rows are sent as JSON
 * in batches of up to 16. Batches go out one at a time in input order. The first bad row or failed
 * request stops the run, and batches sent before it are not undone here. Every error is reported
 * to stderr and turns into a return value of 1.
 */
package eu.elmetia.tc.commands;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.opencsv.CSVReader;
import com.opencsv.exceptions.CsvValidationException;

import eu.elmetia.tc.Env;
import eu.elmetia.tc.FileUtil;
import eu.elmetia.tc.HttpUtil;
import eu.elmetia.tc.VersionProvider;
import eu.elmetia.tc.models.BuildModelRequestBody;
import eu.elmetia.tc.models.Prediction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "train", mixinStandardHelpOptions = true, description = "Train the model", versionProvider = VersionProvider.class)
public class ModelTrainCommand implements Callable<Integer> {
    private ObjectMapper jsonMapper = new ObjectMapper();

    @CommandLine.Option(names = {"-k", "--api-key"}, description = "A registered api key. If not present the value from the env variable TC_API_KEY is used")
    private String apiKey;

    @CommandLine.Option(names = {"-e", "--endpoint"}, description = "Api endpoint.")
    private String apiEndpoint;

    @CommandLine.Option(names = {"-n", "--name"}, required = true, description = "Name of the model to train, create a new model if name is not found.")
    private String name;

    @CommandLine.Option(names = {"-i", "--input"}, description = "The file containing the training data, by default “-” that means std in (e.g. -i - ). The stream is supposed to be in CSV format and MUST contain two fields (“prototype” and “class”) plus an optional field “weight” ranging from 0 to 1 (1 by default). Maximum allowed length for classes is 2048 characters.")
    private String inputFilename;

    @CommandLine.Option(names = {"-H", "--header"}, description = "Will ignore the first line of the csv file.")
    private boolean skipHeader;

    @CommandLine.Option(names = {"-P", "--prototype-index"}, defaultValue = "0", description = "The column index in the csv file that contains the field with the text to classify (from 0). Default to 0")
    private int textIndex;

    @CommandLine.Option(names = {"-C", "--class-index"}, defaultValue = "1", description = "The column index in the csv file that contains the field with the class attached to the text (from 0). Default to 1.")
    private int labelIndex;

    @CommandLine.Option(names = {"-W", "--weight-index"}, defaultValue = "-1", description = "The column index in the csv file that contains the field with the classification weight (from 0). Set to -1 if not present")
    private int weightIndex;

    /**
     * Number of accepted rows sent per request; only the last batch can be smaller.
     */
    private final int BATCH_SIZE = 16;
    private final float DEFAULT_WEIGHT = 1;

    @Override
    public Integer call() throws Exception {
        CSVReader csvReader = null;
        try {
            System.err.println("Starting training");

            // The weight index is not checked here because any negative value means there is no
            // weight column, and the row then gets DEFAULT_WEIGHT.
            if (textIndex < 0 || labelIndex < 0)
                throw new Exception("CSV column indexes cannot be negative");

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

            var input = FileUtil.getFileReader(inputFilename);
            csvReader = new CSVReader(input);

            // Checking first means an empty input with --header does not try to skip a line that
            // is not there.
            if (skipHeader && hasNext(csvReader))
                csvReader.skip(1);

            var i = 0;
            while (hasNext(csvReader)) {
                var predictions = new ArrayList<Prediction>(BATCH_SIZE);

                // Stops at a full batch or at end of input; peek inside hasNext does not consume
                // the row.
                for (int j = 0; j < BATCH_SIZE && hasNext(csvReader); j++) {
                    var currentLine = nextValue(csvReader);
                    // A row with blank text or class is dropped, and j is decremented so it does
                    // not use up a batch slot. For example, 16 valid rows plus 2 blank ones still
                    // form one batch of 16. A column index past the row's length throws here and
                    // aborts the run.
                    if (currentLine.get(textIndex).isBlank() || currentLine.get(labelIndex).isBlank()) {
                        System.err.printf("Line %d is empty, skipped\n", csvReader.getRecordsRead() - 1);
                        j--;
                        continue;
                    }
                    var p = new Prediction();
                    p.setText(currentLine.get(textIndex));
                    p.setLabel(currentLine.get(labelIndex));
                    // A non-numeric weight makes parseFloat throw NumberFormatException, which
                    // aborts the whole run through the catch below.
                    p.setWeight(weightIndex >= 0 ? Float.parseFloat(currentLine.get(weightIndex)) : DEFAULT_WEIGHT);

                    predictions.add(p);
                }

                // The range counts accepted rows, so the first full batch prints 0..16 and the
                // next prints 16..32, whatever rows were skipped. If every remaining row was
                // blank, the batch is empty and is still sent.
                System.err.printf("Processing lines %d..%d.\n", i, i + predictions.size());
                makeTrainRequest(predictions, httpUtil);

                i += predictions.size();
            }

            System.err.printf("Model training completed. Model name: %s\n", name);
        } catch (Exception e) {
            System.err.printf("Something went wrong during training: %s\n", e.getMessage());
            return 1;
        } finally {
            // Closing the CSV reader also closes the input it reads.
            if (csvReader != null)
                csvReader.close();
        }

        return 0;
    }

    private boolean hasNext(CSVReader reader) throws IOException {
        // peek returns the next row without consuming it, or null at end of input.
        return reader.peek() != null;
    }

    private List<String> nextValue(CSVReader reader) throws IOException, CsvValidationException {
        // Callers check hasNext first, so readNext has a row to return here; the copy gives
        // positional access by column index.
        return new ArrayList<>(Arrays.asList(reader.readNext()));
    }

    /**
     * Serializes one batch together with the model name and posts it. Any status of 400 or above
     * throws with the response body as the message, which call prints as the failure reason.
     */
    private void makeTrainRequest(List<Prediction> predictions, HttpUtil httpUtil) throws Exception {
        var requestBody = new BuildModelRequestBody(name, predictions);
        var json = jsonMapper.writeValueAsString(requestBody);

        var response = httpUtil.trainModel(json);

        if (response.statusCode() >= 400)
            throw new Exception(response.body());
    }
}
