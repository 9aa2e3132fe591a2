package com.pp.sdk.foundation.system;

public class ChmodUtils {
    public static int runCommand(String command, boolean shouldReport) {
        if (!shouldReport && ShellExecutor.execCommand(command).isSuccess()) {
            return 1;
        }
        return -1000000;
    }

    public static boolean chmodRecursive(String path, String mode, boolean shouldReport) {
        StringBuffer command = ShellExecutor.buildCommandWithArg("chmod -R", mode);
        ShellExecutor.appendQuotedPath(command, path);
        return runCommand(command.toString(), shouldReport) == 1;
    }
}
