package com.dalronor.mobiclock.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes each uncaught exception's stack trace to a new ".stacktrace" file in localPath, where
 * CustomLogManager.checkForCrashLogsAndSendIt finds it on a later start, then hands the exception
 * to the handler that was installed before this one. Nothing is sent from here: the only caller
 * passes "None" as url.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final String localPath;

    public CustomExceptionHandler(String localPath, String url) {
        this.localPath = localPath;
        // The previous default handler is read here, so build this before installing it as the
        // default, or it would pass exceptions back to itself.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        if (localPath != null) {
            // The name is the crash time in milliseconds.
            writeToFile(stackTrace.toString(), System.currentTimeMillis() + ".stacktrace");
        }
        if (defaultHandler != null) {
            // This runs only after the trace is on disk, so the handler that ends the process
            // comes second.
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    private void writeToFile(String stackTrace, String fileName) {
        try {
            File folder = new File(localPath);
            folder.mkdirs();
            FileWriter writer = new FileWriter(new File(folder, fileName));
            writer.write(stackTrace);
            writer.close();
        } catch (Exception e) {
            // A failed write is only printed; the exception still reaches the previous handler.
            e.printStackTrace();
        }
    }
}
