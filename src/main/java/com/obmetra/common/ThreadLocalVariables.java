/*
 * Hands each thread one reusable Ptr per value type, created on its first request and reset to
 * null on every later one, so a caller must finish with it before the same thread asks again.
 */
package com.obmetra.common;

/**
 * Holders reused per thread, so hot paths don't allocate a new Ptr each time.
 */
public class ThreadLocalVariables
{
	static final ThreadLocal<Ptr<Integer>> g_ptrInteger = new ThreadLocal<Ptr<Integer>>();
	static final ThreadLocal<Ptr<String>> g_ptrString = new ThreadLocal<Ptr<String>>();

	//-------------------------------------------------
	public static Ptr<Integer> getPtrInteger()
	{
		Ptr<Integer> ptr = g_ptrInteger.get();
		if (ptr == null)
			g_ptrInteger.set(ptr = new Ptr<Integer>());
		// Resetting means a holder never starts with a value left by an earlier use on this
		// thread.
		ptr.set(null);
		return ptr;
	}

	//-------------------------------------------------
	public static Ptr<String> getPtrString()
	{
		Ptr<String> ptr = g_ptrString.get();
		if (ptr == null)
			g_ptrString.set(ptr = new Ptr<String>());
		ptr.set(null);
		return ptr;
	}
}
