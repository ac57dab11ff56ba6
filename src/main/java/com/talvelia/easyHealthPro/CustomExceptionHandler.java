package com.talvelia.easyHealthPro;

// SKELETON: compile placeholder, replaced by its issue's owner.
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	public CustomExceptionHandler(String localPath, String url, String name) { }
	public void uncaughtException(Thread t, Throwable e) { }
}
