/*
 * Classifies each row of a CSV input by the text in one column and writes the row back with two
 * added columns, a class label and a score. call validates and resolves the options, reads the
 * input in batches of BATCH_SIZE rows, sends each batch as one classify request on a thread pool,
 * and appends the results before writing. A semaphore with one permit per thread bounds how many
 * batches are in flight, and a lock serializes writes to the shared CSV writer. In strict mode a
 * failed batch sets cancellationToken so that no further batches are queued. Any exception
 * reaching call yields exit code 1.
 */
package eu.elmetia.tc.commands;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.opencsv.exceptions.CsvValidationException;

import eu.elmetia.tc.Env;
import eu.elmetia.tc.FileUtil;
import eu.elmetia.tc.HttpUtil;
import eu.elmetia.tc.VersionProvider;
import eu.elmetia.tc.models.ClassifyRequestBody;
import eu.elmetia.tc.models.Prediction;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import picocli.CommandLine;

@CommandLine.Command(name = "classify", mixinStandardHelpOptions = true,
        description = "Perform classification",
        versionProvider = VersionProvider.class
)
public class ClassifyCommand implements Callable<Integer> {
    /**
     * Written to the class column for rows that could not be classified, together with an empty
     * score.
     */
    private static final String ERROR_LABEL = "ERROR";
    /**
     * Class used when the scaled score falls below --threshold.
     */
    private static final String OTHER_LABEL = "OTHER";
    private static final String SIMILARITY_SCORE_HEADER = "SIMILARITY_SCORE";
    private static final String CLASS_HEADER = "CLASS";
    private static final String L2_DISTANCE_ALGORITHM = "L2_DISTANCE";
    private static final String COSINE_SIMILARITY_ALGORITHM = "COSINE_SIMILARITY";
    /**
     * Rows per classify request. --no-buffer sets it to 1 so that each line is answered as soon as
     * it is read.
     */
    private int BATCH_SIZE = 16;
    private final ObjectMapper jsonMapper = new ObjectMapper();
    /**
     * Set by a failing batch in strict mode and checked by the reading loop before each new batch
     * is submitted. Batches already running still finish.
     */
    private final AtomicBoolean cancellationToken = new AtomicBoolean(false);
    /**
     * Guards csvWriter, which the pool threads share when --threads is above 1.
     */
    private final Object lock = new Object();

    @CommandLine.Option(names = {"-k", "--api-key"},
            description = "A registered api key. If not present the value from the env variable TC_API_KEY is used")
    private String apiKey;

    @CommandLine.Option(names = {"-e", "--endpoint"},
            description = "Api endpoint.")
    private String apiEndpoint;

    @CommandLine.Option(names = {"-n", "--name"},
            description = "Model name.", required = true)
    private String name;

    @CommandLine.Option(names = {"-I", "--index"},
            description = "The index in the csv file that contains the field to classify (from 0). By default, the index is 0",
            defaultValue = "0")
    private int textIndex;

    @CommandLine.Option(names = {"-i", "--input"},
            description = "The input filename; “-” means stdin (e.g. -i - ). The file must be in CSV format")
    private String inFilename;

    @CommandLine.Option(names = {"-o", "--output"},
            description = "The output filename; “-” means stdout (e.g. -o - ).")
    private String outFilename;

    @CommandLine.Option(names = {"-a", "--alg"},
            description = "Similarity algorithm to use. Possible values are 'L2_DISTANCE' and 'COSINE_SIMILARITY'." +
                    " Default 'COSINE_SIMILARITY'",
            defaultValue = COSINE_SIMILARITY_ALGORITHM,
            hidden = true)
    private String algorithm;

    @CommandLine.Option(names = {"-S", "--strict"},
            description = "Runs the program in strict mode: any partially recoverable exception thrown during " +
                    "the execution (i.e. a classification that fails or a row that can't be parsed) " +
                    "will stop the program truncating the output to the last stable state. " +
                    "If not run in strict mode, the application will try to compensate for as many errors as it's possible.")
    private boolean isStrict;

    @CommandLine.Option(names = {"-H", "--header"},
            description = "If the flag is present the first line of the input file is copied to the output with added columns " +
                    "'" + CLASS_HEADER + "' and '" + SIMILARITY_SCORE_HEADER + "' . By default, it is assumed that the input has no header")
    private boolean copyHeader;

    @CommandLine.Option(names = {"-t", "--threshold"},
            description = "Number between 0 (not included) and 1 (included) that is used to determine whether a match ‘" +
                    SIMILARITY_SCORE_HEADER + "’ is too low to be considered valid. " +
                    "In this case, the ‘" + CLASS_HEADER + "’ is set to ‘" + OTHER_LABEL + "’. Default value is 0.84",
            defaultValue = "0.84")
    private float threshold;

    @CommandLine.Option(names = {"-T", "--threads"},
            description = "The number of parallel jobs to be used by the classification services, by default is 1." +
                    " If more than 1 is used the output order is not preserved." +
                    " The value is capped to the number of cpu cores.",
            defaultValue = "1")
    private int threads;

    @CommandLine.Option(names = "--no-buffer",
            description = "Execute the program in interactive mode. Will ignore --input, --output and --header options."
    )
    private boolean noBuffer;

    @Override
    public Integer call() throws Exception {
        CSVReader csvReader = null;
        BufferedWriter openOutput = null;
        try {
            // A row with fewer than textIndex+1 columns still fails later, when get(textIndex)
            // throws while the batch is read, and call returns 1.
            if (textIndex < 0) {
                throw new IllegalArgumentException("CSV column indexes cannot be negative");
            }

            if (!L2_DISTANCE_ALGORITHM.equals(algorithm) && !COSINE_SIMILARITY_ALGORITHM.equals(algorithm)) {
                throw new IllegalArgumentException("Invalid algorithm provided supported values: %s, %s"
                        .formatted(L2_DISTANCE_ALGORITHM, COSINE_SIMILARITY_ALGORITHM));
            }

            // Check threads option
            if (threads <= 0) {
                throw new IllegalArgumentException("Threads number cannot be 0 or negative");
            }

            // Check api-key and endpoint
            if (apiKey == null && Env.apiKey() == null) {
                throw new IllegalArgumentException("Missing required api-key, set TC_API_KEY or use --api-key option");
            }

            // The option value takes precedence, so a blank --api-key is rejected below rather
            // than replaced by TC_API_KEY.
            if (Env.apiKey() != null && apiKey == null) {
                apiKey = Env.apiKey();
            }

            if (apiKey.isBlank()) {
                throw new IllegalArgumentException("Malformed api-key");
            }

            if (apiEndpoint == null) {
                apiEndpoint = Env.apiEndpoint();
            }

            // Above the core count the command fails instead of lowering threads. For example,
            // --threads 16 on an 8-core machine exits with 1.
            if (threads > Runtime.getRuntime().availableProcessors()) {
                throw new IllegalArgumentException("Too many threads count, for better performance please set a number between 1 and %s"
                        .formatted(Runtime.getRuntime().availableProcessors()));
            }

            // Overwrite options for interactive buffer
            if (noBuffer) {
                // Interactive mode reads stdin and writes stdout, one row per request. It is also
                // strict, so the first refused batch ends the run instead of producing ERROR rows.
                BATCH_SIZE = 1;
                inFilename = "-";
                outFilename = "-";
                isStrict = true;
                copyHeader = false;
            }

            HttpUtil httpUtil = new HttpUtil(apiKey, apiEndpoint);

            // The anonymous subclass keeps the List<Prediction> generic type available to Jackson
            // when parsing responses.
            TypeReference<List<Prediction>> tr = new TypeReference<>() {};

            ExecutorService executorService = Executors.newFixedThreadPool(threads);
            // Permits equal the pool size, so the reader waits rather than piling batches into the
            // executor's unbounded queue.
            Semaphore semaphore = new Semaphore(threads);

            Reader input = FileUtil.getFileReader(inFilename);
            csvReader = new CSVReader(input);
            BufferedWriter output = FileUtil.getFileWriter(outFilename);
            openOutput = output;
            CSVWriter csvWriter = new CSVWriter(output);

            // The header row bypasses classification, and its copy gets the two result column
            // names appended. Without -H the first row is classified like any other.
            if (copyHeader && hasNext(csvReader)) {
                List<String> headers = nextValue(csvReader);
                headers.add(CLASS_HEADER);
                headers.add(SIMILARITY_SCORE_HEADER);
                csvWriter.writeNext(headers.toArray(new String[0]), false);
            }

            System.err.println("Starting classification");
            long startTime = System.currentTimeMillis();

            List<CompletableFuture<Void>> futures = new ArrayList<>();
            var progress = 0;
            while (hasNext(csvReader)) {
                final List<Prediction> predictions = new ArrayList<>(BATCH_SIZE);
                final List<List<String>> rows = new ArrayList<>(BATCH_SIZE);

                int batchStartRow = progress;

                // The last batch may hold fewer than BATCH_SIZE rows.
                for (int i = 0; i < BATCH_SIZE && hasNext(csvReader); ++i) {
                    List<String> currentRow = nextValue(csvReader);
                    Prediction p = new Prediction();
                    p.setText(currentRow.get(textIndex));
                    predictions.add(p);
                    rows.add(currentRow);
                }

                // Blocks while "threads" batches are already in flight, until one of them releases
                // its permit.
                semaphore.acquire();

                // Checked after acquiring the permit, so a strict failure that happened while
                // waiting stops the loop. The batch just read is then neither classified nor
                // written.
                if (cancellationToken.get()) {
                    System.err.println("Stop queueing new task");
                    break;
                }

                var cf = CompletableFuture.runAsync(() -> {
                    // Failures release the permit and are rethrown as CompletionException
                    try {
                        System.err.printf("Processing lines %d..%d.\n", batchStartRow, batchStartRow + rows.size());

                        // Blank texts are not sent, so a batch made only of blank rows still makes
                        // a request, with an empty list.
                        var response = makeClassifyRequest(
                                predictions.stream()
                                        .filter(p -> !p.getText().isBlank())
                                        .toList(),
                                httpUtil
                        );

                        // A null response means the service refused the batch in non-strict mode.
                        // The rows are kept and marked ERROR.
                        if (response == null) {
                            handleErrorResult(rows);
                        } else {
                            List<Prediction> ps = jsonMapper.readValue(response.body(), tr);
                            handleSuccessfulResult(ps, rows);
                        }

                        // Flushing after each batch keeps the output complete up to the last
                        // finished batch. With one thread, batches are written in input order;
                        // with more threads, in completion order.
                        writeAll(csvWriter, rows);
                        output.flush();
                        semaphore.release();
                    } catch (Exception e) {
                        semaphore.release();

                        if (isStrict) {
                            cancellationToken.set(true);
                        }

                        // The exception resurfaces from join in the main thread and makes call
                        // return 1. In non-strict mode, later batches are still queued and written
                        // before that happens.
                        throw new CompletionException(e);
                    }
                }, executorService);

                futures.add(cf);

                progress += rows.size();
            }

            // Joins in submission order, so the first failed future in that order ends the run
            // here.
            futures.forEach(CompletableFuture::join);

            System.err.printf("Job terminated in %d ms\n", System.currentTimeMillis() - startTime);

            return 0;
        } catch (Exception e) {
            System.err.printf("Something went wrong during classification: %s\n", e.getMessage());
            return 1;
        } finally {
            // Closing the CSV reader also closes its input. Closing the output flushes what is
            // already written, on failure too.
            if (csvReader != null) {
                csvReader.close();
            }
            if (openOutput != null) {
                openOutput.close();
            }
        }
    }

    private void writeAll(CSVWriter writer, List<List<String>> rows) {
        // Rows are converted outside the lock so that only the write itself is serialized, which
        // keeps each batch's rows together. Passing false quotes only the fields that need
        // quoting.
        List<String[]> converted = rows.stream().map(l -> l.toArray(new String[0])).toList();
        synchronized (lock) {
            writer.writeAll(converted, false);
        }
    }

    private boolean hasNext(CSVReader reader) throws IOException {
        // peek reads ahead without consuming, so the same row is still returned by the next
        // readNext. It returns null at end of input.
        return reader.peek() != null;
    }

    private List<String> nextValue(CSVReader reader) throws IOException, CsvValidationException {
        // Copied into an ArrayList because Arrays.asList is fixed-size, and the result columns are
        // appended to the row later.
        return new ArrayList<>(Arrays.asList((reader.readNext())));
    }

    private void handleSuccessfulResult(List<Prediction> predictions, List<List<String>> rows) {
        // Blank rows were not sent, so predictions only line up with the non-blank rows
        int j = 0;
        for (int i = 0; i < rows.size(); i++) {
            List<String> row = rows.get(i);

            // Blank text gets the ERROR label and consumes no prediction.
            if (row.get(textIndex).isBlank()) {
                row.add(ERROR_LABEL);
                row.add("");
            } else if (j < predictions.size()) {
                Prediction p = predictions.get(j);
                // The score is similarity times weight. For example, 0.95 × 0.9 = 0.855 is at or
                // above the default 0.84 and keeps the label, while 0.9 × 0.9 = 0.81 becomes
                // OTHER.
                float scaledSimilarityScore = p.getSimilarity() * p.getWeight();
                row.add(scaledSimilarityScore < threshold ? OTHER_LABEL : p.getLabel());
                row.add(String.valueOf(scaledSimilarityScore));
                j++;
            }
        }
    }

    private void handleErrorResult(List<List<String>> rows) {
        for (List<String> row : rows) {
            row.add(ERROR_LABEL);
            row.add("");
        }
    }

    /**
     * Sends one batch and sorts error statuses. In lenient mode most errors become null, so the
     * batch is marked ERROR. Strict mode, and status 429 in either mode, throws an IOException
     * carrying the response body.
     */
    private HttpResponse<String> makeClassifyRequest(List<Prediction> predictions, HttpUtil httpUtil) throws Exception {
        ClassifyRequestBody body = new ClassifyRequestBody(name, algorithm, predictions);
        String json = jsonMapper.writeValueAsString(body);

        HttpResponse<String> response = httpUtil.classify(json);

        if (response.statusCode() >= 400) {
            System.err.printf("Encountered error: %d %s\n", response.statusCode(), response.body());
            if (!isStrict && response.statusCode() != HttpUtil.QUOTA_EXCEEDED_STATUS_CODE) {
                return null;
            } else {
                throw new IOException(response.body());
            }
        }

        return response;
    }
}
