/*
 * Runs external commands and collects their exit code and text output as a CommandResult.
 * execCommand(String[]) starts the program directly with its arguments, while execCommands starts
 * a shell such as "sh", writes each command line to its standard input and ends with exit.
 * execCommand(String) is the one-line form of the latter. The remaining helpers build shell
 * command strings for execCommands from shellPrefix and single-quoted paths.
 */
package com.pp.sdk.foundation.system;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShellExecutor {
    private static String shellPrefix = "";

    public static CommandResult execCommand(String command) {
        return execCommands(new String[] { command }, "sh");
    }

    /**
     * 以参数列表执行命令，参数不经 shell 解析
     */
    public static CommandResult execCommand(String[] command) {
        // Stays -1 when starting or reading the process throws; otherwise it holds the exit code.
        int result = -1;
        StringBuilder output = new StringBuilder();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // 先读尽输出再等进程结束，管道写满也不会挂住
            for (String line; (line = reader.readLine()) != null; output.append(line).append("\n"))
                ;
            reader.close();
            result = process.waitFor();
            process.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new CommandResult(result, output.toString());
    }

    public static CommandResult execCommands(String[] commands, String shell) {
        String str;
        // A null or empty command array starts no process and returns -1 with null output.
        if (commands != null && commands.length != 0) {
            Process process = null;
            DataOutputStream os = null;
            int result = -1;
            String line = null;
            BufferedReader successResult = null;
            BufferedReader errResult = null;
            StringBuilder output = null;
            try {
                // 错误输出并入标准输出，一并读尽后再等进程结束
                process = new ProcessBuilder(shell).redirectErrorStream(true).start();
                os = new DataOutputStream(process.getOutputStream());
                for (int index = 0; index < commands.length; ++index) {
                    String command = commands[index];
                    // Null entries are skipped instead of failing the whole run.
                    if (command != null) {
                        os.write(command.getBytes());
                        os.writeBytes("\n");
                        os.flush();
                    }
                }
                // Without the trailing exit the shell would keep reading its input, so the read
                // loops below would never reach end of stream and waitFor would not return.
                os.writeBytes("exit");
                os.writeBytes("\n");
                os.flush();
                output = new StringBuilder();
                successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                for (line = null; (line = successResult.readLine()) != null; output.append(line)
                        .append("\n"))
                    ;

                for (line = null; (line = errResult.readLine()) != null; output.append(line)
                        .append("\n"))
                    ;
                result = process.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Streams are closed and the process destroyed even after an exception, so the
                // shell is not left running.
                try {
                    if (os != null) {
                        os.close();
                    }

                    if (successResult != null) {
                        successResult.close();
                    }

                    if (errResult != null) {
                        errResult.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (process != null) {
                    process.destroy();
                }
            }
            // output is still null when an exception came before reading began, which yields an
            // empty string rather than null.
            if (output == null) {
                str = "";
            } else {
                str = output.toString();
            }
            return new CommandResult(result, str);
        }
        else
        return new CommandResult(-1, null);
    }

    public static StringBuffer buildCommand(String arg) {
        // With the empty shellPrefix, buildCommand("ls") gives " ls" and
        // buildCommandWithArg("chmod", "755") gives " chmod 755 ".
        return new StringBuffer(shellPrefix).append(" ").append(arg);
    }

    public static StringBuffer buildCommandWithArg(String cmd, String arg) {
        return buildCommand(cmd).append(" ").append(arg).append(" ");
    }

    public static StringBuffer appendQuotedPath(StringBuffer commandBuffer, String path) {
        commandBuffer.append(" '");
        // Escape single quotes so the path cannot leave the quoted shell argument.
        String escapedPath = path.replace("'", "'\\''");
        if (escapedPath.endsWith("/*")) {
            commandBuffer.append(escapedPath.substring(0, escapedPath.length() - 2)).append("'/* ");
        } else commandBuffer.append(escapedPath).append("' ");

        return commandBuffer;
    }
}
