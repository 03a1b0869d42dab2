/*
 * Stand-in for the native libraries' listener (Java side of the native ffmpeg library,
 * com.obmetra.libffmpeg.NativeLibListener), which can't be had. The app sets one listener; each
 * native library tells it when it has loaded, and the crash signal handler (installed through
 * com.obmetra.audio.NativeLib.sighandler_init) tells it which library crashed before the process
 * ends. The libraries here are Java stand-ins, so a crash is a Throwable left uncaught that was
 * thrown inside one of their NativeLib classes.
 */
package com.obmetra.libffmpeg;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NativeLibListener
{
	public interface Listener
	{
		void nativeLibLoaded(String strFriendlyName);

		boolean nativeLibCrashed(String strFriendlyName);
	}

	static volatile Listener g_listener;
	static final List<String> g_lstLoaded = new CopyOnWriteArrayList<String>();
	static boolean g_bCrashHandlerInstalled;

	//-------------------------------------------------
	/** The listener is also told of the libraries that loaded before it was set. */
	public static void setListener(Listener listener)
	{
		g_listener = listener;
		for (String strName : g_lstLoaded)
			listener.nativeLibLoaded(strName);
	}

	//-------------------------------------------------
	/** Called by each native library stand-in when it has loaded. */
	public static void loaded(String strFriendlyName)
	{
		g_lstLoaded.add(strFriendlyName);
		Listener listener = g_listener;
		if (listener != null)
			listener.nativeLibLoaded(strFriendlyName);
	}

	//-------------------------------------------------
	/**
	 * The crash signal handler, installed once: an uncaught Throwable from inside a NativeLib
	 * stand-in is reported as its library's crash, then handed on as before.
	 */
	public static synchronized void installCrashHandler()
	{
		if (g_bCrashHandlerInstalled)
			return;
		g_bCrashHandlerInstalled = true;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable e)
			{
				Listener listener = g_listener;
				for (StackTraceElement frame : e.getStackTrace())
				{
					String strClass = frame.getClassName();
					if (strClass.startsWith("com.obmetra.") && strClass.endsWith(".NativeLib"))
					{
						if (listener != null)
							listener.nativeLibCrashed(strClass.substring(12, strClass.length() - 10));
						break;
					}
				}
				if (previous != null)
					previous.uncaughtException(thread, e);
				else
					e.printStackTrace();
			}
		});
	}
}
