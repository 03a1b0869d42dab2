package com.obmetra.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most iMaxEntries, dropping the least recently used one.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V>
{
	final int _iMaxEntries;

	//-------------------------------------------------
	public LRUCache(int iMaxEntries)
	{
		super(16, 0.75f, true);
		_iMaxEntries = iMaxEntries;
	}

	//-------------------------------------------------
	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
	{
		return size() > _iMaxEntries;
	}
}
