/*
 * Runs "chmod -R" as an argument list through ShellExecutor and turns the outcome into a boolean.
 */
package com.pp.sdk.foundation.system;

public class ChmodUtils {
    public static int runCommand(String[] command, boolean shouldReport) {
        // With shouldReport true nothing is run and -1000000 comes back, so chmodRecursive reports
        // false.
        if (!shouldReport && ShellExecutor.execCommand(command).isSuccess()) {
            return 1;
        }
        return -1000000;
    }

    public static boolean chmodRecursive(String path, String mode, boolean shouldReport) {
        String[] command = { "chmod", "-R", mode, path };
        return runCommand(command, shouldReport) == 1;
    }
}
