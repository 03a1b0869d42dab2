/*
 * Holds two values of independent types, set at construction and read back through get and get2;
 * either may be null.
 */
package com.obmetra.common;

/**
 * A pair of values.
 */
public class Tuple<T1, T2>
{
	T1 _value1;
	T2 _value2;

	//-------------------------------------------------
	public Tuple(T1 value1, T2 value2)
	{
		_value1 = value1;
		_value2 = value2;
	}

	//-------------------------------------------------
	public T1 get()
	{
		return _value1;
	}

	//-------------------------------------------------
	public T2 get2()
	{
		return _value2;
	}
}
