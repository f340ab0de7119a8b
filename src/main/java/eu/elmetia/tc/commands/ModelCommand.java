/*
 * Groups the model subcommands under "model". Invoked without a subcommand, it does nothing and
 * returns exit code 1.
 */
package eu.elmetia.tc.commands;

import eu.elmetia.tc.VersionProvider;

import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "model", mixinStandardHelpOptions = true,
        description = "Manage models",
        versionProvider = VersionProvider.class
)
public class ModelCommand implements Callable<Integer> {

    @Override
    public Integer call() throws Exception {
        return 1;
    }
}
