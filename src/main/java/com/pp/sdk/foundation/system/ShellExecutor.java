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

    public static CommandResult execCommands(String[] commands, String cmd) {
        String str;
        if (commands != null && commands.length != 0) {
            Process process = null;
            DataOutputStream os = null;
            int result = -1;
            String errmsg = null;
            BufferedReader successResult = null;
            BufferedReader errResult = null;
            StringBuilder sbs = null;
            StringBuilder sbe = null;
            try {
                process = Runtime.getRuntime().exec(cmd);
                os = new DataOutputStream(process.getOutputStream());
                String[] commandArray = commands;
                int commandCount = commandArray.length;
                for (int index = 0; index < commandCount; ++index) {
                    String command = commandArray[index];
                    if (command != null) {
                        os.write(command.getBytes());
                        os.writeBytes("\n");
                        os.flush();
                    }
                }
                os.writeBytes("exit");
                os.writeBytes("\n");
                os.flush();
                result = process.waitFor();
                sbs = new StringBuilder();
                sbe = new StringBuilder();
                successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
                errResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                for (errmsg = null; (errmsg = successResult.readLine()) != null; sbs.append(errmsg)
                        .append("\n"))
                    ;

                for (errmsg = null; (errmsg = errResult.readLine()) != null; sbe.append(errmsg)
                        .append("\n"))
                    ;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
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
            if (sbe == null) {
                str = "";
            } else {
                str = sbe.toString();
            }
            return new CommandResult(result, str);
        }
        else
        return new CommandResult(-1, null);
    }

    public static StringBuffer buildCommand(String arg) {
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
            commandBuffer.append(escapedPath.replace("/*", "'")).append("/* ");
        } else commandBuffer.append(escapedPath).append("' ");

        return commandBuffer;
    }
}
