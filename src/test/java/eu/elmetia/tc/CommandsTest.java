/*
 * Runs each tc subcommand through picocli against a local TestServer, then checks the exit code,
 * the requests the server recorded and what was written to stdout or to files. start() gives every
 * test a fresh server and routes System.out into a buffer. restore() closes the server and puts
 * back System.out, System.in and the default time zone, which some tests replace. run() puts the
 * server's endpoint and a fixed key ahead of each test's arguments, so the commands talk only to
 * that server and its requests list can be read back afterwards.
 */
package eu.elmetia.tc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.elmetia.tc.commands.ClassifyCommand;
import eu.elmetia.tc.commands.ModelListCommand;
import eu.elmetia.tc.commands.ModelRemoveCommand;
import eu.elmetia.tc.commands.ModelTrainCommand;
import eu.elmetia.tc.models.BuildModelRequestBody;
import eu.elmetia.tc.models.ClassifyRequestBody;
import eu.elmetia.tc.models.Prediction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

class CommandsTest {
    /**
     * Passed as -k by run(), and expected back as the x-api-key header of each recorded request.
     */
    private static final String KEY = "test-key";
    /**
     * Server answer for the two non-blank rows of classifyLabelsEachRowOfTheFile, in the order
     * they are sent.
     */
    private static final String TWO_PREDICTIONS = """
            [{"text":"a","label":"pos","weight":1.0,"similarity":0.9},
             {"text":"c","label":"neg","weight":0.5,"similarity":0.8}]""";

    /**
     * JUnit makes a new directory for each test and deletes it afterwards, so files written by one
     * test never reach another.
     */
    @TempDir
    Path dir;

    private final ObjectMapper json = new ObjectMapper();
    /**
     * Saved when JUnit creates the instance for a test, before start() redirects anything, so
     * restore() can put the real streams and zone back.
     */
    private final PrintStream originalOut = System.out;
    private final InputStream originalIn = System.in;
    private final TimeZone originalZone = TimeZone.getDefault();
    private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
    private TestServer server;

    @BeforeEach
    void start() throws IOException {
        server = new TestServer();
        // Autoflush pushes each printed line into the buffer, so stdoutLines() sees it without a
        // flush.
        System.setOut(new PrintStream(stdout, true));
    }

    @AfterEach
    void restore() {
        server.close();
        System.setOut(originalOut);
        System.setIn(originalIn);
        // listShowsModelsWithTheirCreationTime sets UTC; without this step, that zone would carry
        // over into later tests in the same JVM.
        TimeZone.setDefault(originalZone);
    }

    /** Runs the command with the test server's endpoint and key; a later -k replaces the key. */
    private int run(Callable<Integer> command, String... args) {
        // The fixed options go first, so a test's own -k or -e comes later. By default picocli
        // rejects an option given twice, and setOverwrittenOptionsAllowed turns that check off.
        // execute handles exceptions and returns the exit code, so tests only compare numbers.
        String[] all = Stream.concat(Stream.of("-k", KEY, "-e", server.endpoint()), Stream.of(args)).toArray(String[]::new);
        return new CommandLine(command).setOverwrittenOptionsAllowed(true).execute(all);
    }

    /**
     * Writes the lines into the test's temporary directory in UTF-8, each ended by the line
     * separator, and returns the path as text for -i or -o.
     */
    private String file(String name, String... lines) throws IOException {
        return Files.write(dir.resolve(name), List.of(lines)).toString();
    }

    private List<String> stdoutLines() {
        // lines() splits on any line ending, and strip drops the padding left after the last
        // column, so expected lines need no trailing spaces.
        return stdout.toString(StandardCharsets.UTF_8).lines().map(String::strip).toList();
    }

    private static String requestLine(TestServer.Request request) {
        // Method, path and key in one string, so one assertEquals checks all three; a request
        // without the header shows as null.
        return request.method() + " " + request.path() + " " + request.apiKey();
    }

    @Test
    void trainSendsUsableRowsInBatchesOf16() throws IOException {
        // The header and the row with an empty class must not reach the server, so only the 40
        // generated rows are expected.
        List<String> lines = new ArrayList<>(List.of("text,class,weight", "no class,,0.5"));
        for (int i = 0; i < 40; i++) {
            // Row i carries class i % 3 and weight 0.(i % 10); row 13, for example, is text
            // 13,class 1,0.3.
            lines.add("text %d,class %d,0.%d".formatted(i, i % 3, i % 10));
        }
        String csv = file("train.csv", lines.toArray(new String[0]));

        assertEquals(0, run(new ModelTrainCommand(), "-n", "m1", "-i", csv, "-H", "-W", "2"));

        List<Integer> sizes = new ArrayList<>();
        List<Prediction> sent = new ArrayList<>();
        for (TestServer.Request request : server.requests) {
            assertEquals("POST /v1/tc/train " + KEY, requestLine(request));
            BuildModelRequestBody body = json.readValue(request.body(), BuildModelRequestBody.class);
            assertEquals("m1", body.getModelName());
            sizes.add(body.getPredictionExamples().size());
            sent.addAll(body.getPredictionExamples());
        }
        // 40 rows in batches of 16 give two full requests and a last one with the remaining 8.
        assertEquals(List.of(16, 16, 8), sizes);
        for (int i = 0; i < 40; i++) {
            // Rows must arrive in file order across batches, with similarity 0; parseFloat yields
            // the float the command should send, such as 0.3f for row 13.
            assertEquals(new Prediction("text " + i, "class " + i % 3, Float.parseFloat("0." + i % 10), 0), sent.get(i));
        }
    }

    @Test
    void listShowsModelsWithTheirCreationTime() {
        // The time is expected exactly as the server sent it, so the default zone is pinned to UTC
        // here; restore() resets it.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        server.answer(200, "[{\"name\":\"m1\",\"createdAt\":\"2026-01-02T03:04:05\"}]");

        assertEquals(0, run(new ModelListCommand()));

        assertEquals("GET /v1/tc/models " + KEY, requestLine(server.requests.get(0)));
        // The name column is 20 characters wide ("m1" plus 18 spaces), and the ISO time is shown
        // as date, " - ", time.
        assertEquals(List.of("Name                Created At", "m1                  2026-01-02 - 03:04:05"), stdoutLines());
    }

    @Test
    void removeDeletesTheNamedModel() {
        // The server keeps its default answer, 200 with an empty body, which the command must
        // treat as success.
        assertEquals(0, run(new ModelRemoveCommand(), "-n", "m1"));

        assertEquals("DELETE /v1/tc/models/m1 " + KEY, requestLine(server.requests.get(0)));
        assertEquals(List.of("Model deleted"), stdoutLines());
    }

    @Test
    void classifyLabelsEachRowOfTheFile() throws IOException {
        // The row " ,2" has only a space as text, which the command must neither send nor drop
        // from the output.
        String in = file("in.csv", "text,id", "a,1", " ,2", "c,3");
        Path out = dir.resolve("out.csv");
        server.answer(200, TWO_PREDICTIONS);

        assertEquals(0, run(new ClassifyCommand(), "-n", "m1", "-i", in, "-H", "-o", out.toString(), "-t", "0.5"));

        // Weight times similarity decides the label: 1.0 * 0.9 = 0.9 meets -t 0.5 and keeps pos,
        // while 0.5 * 0.8 = 0.4 falls below it and becomes OTHER. The blank row gets ERROR and an
        // empty score, and the input columns stay ahead of the two added ones.
        assertEquals(List.of("text,id,CLASS,SIMILARITY_SCORE", "a,1,pos,0.9", " ,2,ERROR,", "c,3,OTHER,0.4"),
                Files.readAllLines(out));
        assertEquals("POST /v1/tc/classify " + KEY, requestLine(server.requests.get(0)));
        ClassifyRequestBody body = json.readValue(server.requests.get(0).body(), ClassifyRequestBody.class);
        assertEquals("m1", body.getModelName());
        // No -a was given, so this is the algorithm the command must send by default.
        assertEquals("COSINE_SIMILARITY", body.getSimilarityAlg());
        // Both non-blank texts go in a single request, in file order.
        assertEquals(List.of("a", "c"), body.getClassifyData().stream().map(Prediction::getText).toList());
    }

    @Test
    void classifyWithoutBufferAnswersEachLineOfStdin() throws IOException {
        System.setIn(new ByteArrayInputStream("first line\nsecond line\n".getBytes(StandardCharsets.UTF_8)));
        // The answer always says x, yet each output line repeats its input line, so the command
        // must take the text from its own input rather than from the answer.
        server.answer(200, "[{\"text\":\"x\",\"label\":\"L\",\"weight\":1.0,\"similarity\":1.0}]");

        assertEquals(0, run(new ClassifyCommand(), "-n", "m1", "--no-buffer"));

        assertEquals(List.of("first line,L,1.0", "second line,L,1.0"), stdoutLines());
        List<List<String>> sent = new ArrayList<>();
        for (TestServer.Request request : server.requests) {
            sent.add(json.readValue(request.body(), ClassifyRequestBody.class).getClassifyData().stream()
                    .map(Prediction::getText).toList());
        }
        // --no-buffer sends one request per input line.
        assertEquals(List.of(List.of("first line"), List.of("second line")), sent);
    }

    @Test
    void versionPrintsTheApplicationVersion() {
        StringWriter out = new StringWriter();
        // The root command's out writer is redirected, because picocli prints the version there,
        // not to System.out.
        CommandLine tc = new CommandLine(new TcCommand()).setOut(new PrintWriter(out));

        assertEquals(0, tc.execute("--version"));
        // The output doubles as the failure message, so a mismatch shows what was printed.
        assertTrue(out.toString().startsWith("Application version: 0.10"), out.toString());
    }

    @Test
    void trainFailsOnAnErrorStatusOrANegativeIndex() throws IOException {
        String csv = file("train.csv", "text,class");
        // Every request now gets 400, which the command must report with exit code 1.
        server.answer(400, "Bad weight");

        assertEquals(1, run(new ModelTrainCommand(), "-n", "m1", "-i", csv));
        assertEquals(1, run(new ModelTrainCommand(), "-n", "m1", "-i", csv, "-C", "-1"));
        // Only the first run reached the server: -C -1 must be rejected before any request is
        // made.
        assertEquals(1, server.requests.size());
    }

    @Test
    void listAndRemoveFailOnAnErrorStatus() {
        server.answer(404, "Model m1 not found");

        assertEquals(1, run(new ModelListCommand()));
        assertEquals(1, run(new ModelRemoveCommand(), "-n", "m1"));
    }

    @Test
    void classifyMarksFailedBatchesOrStopsOnStrictAndQuota() throws IOException {
        String in = file("in.csv", "a", "b");
        server.answer(500, "Internal error");

        Path out = dir.resolve("errors.csv");
        // Without --strict a failed batch does not stop the run. Each of its rows is written with
        // ERROR and an empty score, and the exit code stays 0.
        assertEquals(0, run(new ClassifyCommand(), "-n", "m1", "-i", in, "-o", out.toString()));
        assertEquals(List.of("a,ERROR,", "b,ERROR,"), Files.readAllLines(out));

        // --strict turns the same 500 into exit code 1.
        assertEquals(1, run(new ClassifyCommand(), "-n", "m1", "-i", in, "-o", dir.resolve("strict.csv").toString(), "--strict"));

        // The quota status fails the run even without --strict.
        server.answer(HttpUtil.QUOTA_EXCEEDED_STATUS_CODE, "Quota exceeded");
        assertEquals(1, run(new ClassifyCommand(), "-n", "m1", "-i", in, "-o", dir.resolve("quota.csv").toString()));
    }

    @Test
    void classifyRejectsBadArgumentsBeforeAnyRequest() throws IOException {
        String in = file("in.csv", "a");
        String existing = file("existing.csv", "kept");

        // An output file that already exists is refused and left as it was.
        assertEquals(1, run(new ClassifyCommand(), "-n", "m1", "-i", in, "-o", existing));
        assertEquals(List.of("kept"), Files.readAllLines(Path.of(existing)));
        assertEquals(1, run(new ClassifyCommand(), "-n", "m1", "-i", in, "-a", "MANHATTAN"));
        // This -k comes after the test key and replaces it, and a blank key is refused.
        assertEquals(1, run(new ClassifyCommand(), "-n", "m1", "-i", in, "-k", " "));
        // None of the three refused runs sent a request.
        assertEquals(List.of(), server.requests);
    }

    @Test
    void aFailedConnectionIsTriedThreeTimes() throws IOException {
        String csv = file("train.csv", "text,class");
        // A negative status makes TestServer close each connection without answering.
        server.answer(-1, "");

        assertEquals(1, run(new ModelTrainCommand(), "-n", "m1", "-i", csv));
        // TestServer records a request before dropping it, so the three entries are three attempts
        // by the command.
        assertEquals(3, server.requests.size());
    }
}
