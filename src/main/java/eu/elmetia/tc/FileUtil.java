/*
 * Opens buffered character streams for the commands' input and output. A null name or "-" selects
 * stdin or stdout. The writer refuses to overwrite: createNewFile returns false when the path
 * already exists, and that becomes a RuntimeException, so each run needs a fresh output path. The
 * reader first checks that the path exists, is a regular file and is readable, and otherwise fails
 * with a RuntimeException naming the file. No charset is given, so both streams use the platform
 * default charset.
 */
package eu.elmetia.tc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileUtil {

    private FileUtil() {}

    public static BufferedWriter getFileWriter(String outFilename) throws IOException {
        BufferedWriter output = new BufferedWriter(new OutputStreamWriter(System.out));

        if(!"-".equals(outFilename) && outFilename != null) {
            File f = new File(outFilename);
            var createNewFile = f.createNewFile();

            if (!createNewFile) {
                throw new RuntimeException("File already exists");
            }

            output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f)));
        }

        return output;
    }

    public static BufferedReader getFileReader(String filename) throws FileNotFoundException {
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));

        if (!"-".equals(filename) && filename != null) {
            File f = new File(filename);

            if (!f.exists() || !f.isFile() || !f.canRead()) {
                throw new RuntimeException(String.format("Cannot read the file %s", filename));
            }

            input = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
        }

        return input;
    }
}
