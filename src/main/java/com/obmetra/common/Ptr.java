/*
 * Lets a callee hand a value back through an argument, as MotionEventMarkers.getEventParts does
 * with pMotion.
 */
package com.obmetra.common;

/**
 * A mutable holder, used for out-parameters.
 */
public class Ptr<T>
{
	/**
	 * Null until set, unless given to the constructor.
	 */
	T _value;

	//-------------------------------------------------
	public Ptr()
	{
	}

	//-------------------------------------------------
	public Ptr(T value)
	{
		_value = value;
	}

	//-------------------------------------------------
	public T get()
	{
		return _value;
	}

	//-------------------------------------------------
	public void set(T value)
	{
		_value = value;
	}
}
