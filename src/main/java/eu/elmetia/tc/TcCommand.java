/*
 * Root command of the CLI. It provides the help and version options, and running it with no
 * subcommand returns exit code 1.
 */
package eu.elmetia.tc;

import java.util.concurrent.Callable;

import org.springframework.stereotype.Component;

import picocli.CommandLine;

@Component
@CommandLine.Command(name = "", mixinStandardHelpOptions = true,
        description = "A software agent that classifies text based on the provided prototypes",
        versionProvider = VersionProvider.class
)
public class TcCommand implements Callable<Integer> {

    @Override
    public Integer call() throws Exception {
        return 1;
    }
}
