/*
 * Holds the exit code and output text of a command; isSuccess treats only exit code 0 as success.
 */
package com.pp.sdk.foundation.system;

public class CommandResult {
    private String output;
    private int exitCode;

    public CommandResult(int exitCode, String output) {
        this.output = "";
        this.exitCode = exitCode;
        this.output = output;
    }

    public boolean isSuccess() {
        return exitCode == 0;
    }
}
