/*
 * Builds the command tree by hand: a root command with a "model" subcommand (holding "train", "ls"
 * and "rm") and a "classify" subcommand. Picocli then parses the arguments, runs the matched
 * command's call and maps its result to the exit code passed to System.exit. The command objects
 * are static fields, created once when the class loads.
 */
package eu.elmetia.tc;

import eu.elmetia.tc.commands.ClassifyCommand;
import eu.elmetia.tc.commands.ModelCommand;
import eu.elmetia.tc.commands.ModelListCommand;
import eu.elmetia.tc.commands.ModelRemoveCommand;
import eu.elmetia.tc.commands.ModelTrainCommand;

import picocli.CommandLine;

public class TcApplication {

    static TcCommand command = new TcCommand();
    static ModelCommand modelCommand = new ModelCommand();
    static ClassifyCommand classifyCommand = new ClassifyCommand();
    static ModelTrainCommand modelTrainCommand = new ModelTrainCommand();
    static ModelListCommand modelListCommand = new ModelListCommand();
    static ModelRemoveCommand modelRemoveCommand = new ModelRemoveCommand();
    static int exitCode;

    public static void main(String[] args) {
        CommandLine tc = new CommandLine(command);
        CommandLine model = new CommandLine(modelCommand)
                .addSubcommand("train", modelTrainCommand)
                .addSubcommand("ls", modelListCommand)
                .addSubcommand("rm", modelRemoveCommand);

        tc.addSubcommand("model", model)
                .addSubcommand("classify", classifyCommand);


        exitCode = tc.execute(args);

        System.exit(exitCode);
    }
}
