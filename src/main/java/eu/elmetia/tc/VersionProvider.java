/*
 * Supplies the --version output as two lines: the fixed application version and the running Java
 * version from Runtime.version().
 */
package eu.elmetia.tc;

import picocli.CommandLine;

public class VersionProvider implements CommandLine.IVersionProvider {
    @Override
    public String[] getVersion() throws Exception {
        var appVersion = "0.10";
        String javaVersion = Runtime.version().toString();
        return new String[]{
                "Application version: %s".formatted(appVersion),
                "Java Runtime Environment version: %s".formatted(javaVersion)
        };
    }
}
