/*
 * Logs an uncaught crash with its stack trace, then passes it on. init installs this object as the
 * handler for the whole process.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Uncaught-exception handler: writes the crash to the log file, then hands it on to the handler it replaced. */
public class UnCeHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler previous;

    public void init(Context context) {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        // If init runs twice, the second instance takes the handler the first one saved instead of
        // the first itself, so one crash is logged once, not twice.
        if (previous instanceof UnCeHandler) previous = ((UnCeHandler) previous).previous;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        LogToFile.e("UnCeHandler", "crash in " + thread.getName() + ": " + trace);
        // With no earlier handler, the crash is only logged here.
        if (previous != null) previous.uncaughtException(thread, ex);
    }
}
