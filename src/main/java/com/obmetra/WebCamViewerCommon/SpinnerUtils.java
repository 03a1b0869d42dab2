package com.obmetra.WebCamViewerCommon;

import android.content.Context;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner items made of a label shown and a value kept, from two string arrays of the same length.
 */
public class SpinnerUtils
{
	public static class Option<T>
	{
		public final String _strLabel;
		public final T _value;

		public Option(String strLabel, T value)
		{
			_strLabel = strLabel;
			_value = value;
		}

		@Override
		public String toString()
		{
			return _strLabel;
		}
	}

	//-------------------------------------------------
	/** The labels of iEntriesId with the values of iValuesId, read as String or Integer. */
	public static <T> List<Option<T>> loadSpinnerOptions(Context ctx, int iEntriesId, int iValuesId, Class<T> cls)
	{
		String[] arrEntries = ctx.getResources().getStringArray(iEntriesId);
		String[] arrValues = ctx.getResources().getStringArray(iValuesId);
		List<Option<T>> lstOptions = new ArrayList<Option<T>>();
		for (int i = 0; i < arrEntries.length; i++)
		{
			Object value = (cls == Integer.class) ? Integer.valueOf(arrValues[i]) : arrValues[i];
			lstOptions.add(new Option<T>(arrEntries[i], cls.cast(value)));
		}
		return lstOptions;
	}

	//-------------------------------------------------
	/** The value of the selected Option, or null when nothing is selected. */
	public static Object getSpinnerValue(Spinner spinner)
	{
		Option<?> option = (Option<?>) spinner.getSelectedItem();
		return (option == null) ? null : option._value;
	}
}
