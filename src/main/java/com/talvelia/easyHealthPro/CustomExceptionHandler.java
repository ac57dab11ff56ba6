package com.talvelia.easyHealthPro;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the stack trace of an uncaught exception to a file in localPath, named after name and
 * the time, then hands the exception on to the handler that was the default before this one.
 * url is where a log would be sent; the app passes null and nothing is sent.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private static final String TAG = "CustomExceptionHandler";
	private static final boolean D = true;

	private final Thread.UncaughtExceptionHandler previousHandler;
	private final String localPath;
	private final String name;

	public CustomExceptionHandler(String localPath, String url, String name)
	{
		this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		this.localPath = localPath;
		this.name = name;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e)
	{
		File file = new File(localPath, name + "_" + System.currentTimeMillis() + ".stacktrace");
		try (PrintWriter writer = new PrintWriter(new FileWriter(file)))
		{
			e.printStackTrace(writer);
			if (D) Log.d(TAG, "stack trace written to " + file);
		} catch (IOException ioe)
		{
			Log.e(TAG, "stack trace not written: " + ioe.getMessage());
		}
		if (previousHandler != null)
		{
			previousHandler.uncaughtException(t, e);
		}
	}
}
