package com.bravolio.office_communication.cluster_management;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * Child app for the cluster manager tests: {@code SleepingApp <file> <label> [args...]} appends
 * "start <label> pid=<pid> <args>" to the file, sleeps, and appends "stop <label> pid=<pid> t=<ms>"
 * from a shutdown hook (SIGTERM).
 */
public final class SleepingApp
{
    public static void main(String[] lArgs) throws Exception
    {
        File   aOut   = new File(lArgs[0]);
        String sLabel = lArgs[1] + " pid=" + ProcessHandle.current().pid();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> append(aOut, "stop " + sLabel + " t=" + System.currentTimeMillis())));
        append(aOut, "start " + sLabel + " " + String.join(" ", Arrays.copyOfRange(lArgs, 2, lArgs.length)));
        Thread.sleep(Long.MAX_VALUE);
    }

    private static void append(File aOut, String sLine)
    {
        try
        {
            Files.write(aOut.toPath(), (sLine + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }
}
