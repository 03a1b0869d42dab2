/*
 * Stand-in for the third-party directory chooser com.lamerman.FileDialog, which is not served: a
 * small activity that lists a folder's subfolders (and the files the FORMAT_FILTER extensions
 * let through), walks into them or up, and hands the chosen path back as RESULT_PATH.
 * Extras: START_PATH, CAN_SELECT_DIR (the shown folder can be chosen), SELECTION_MODE (1, the
 * caller's: choose an existing entry), FORMAT_FILTER, ACTIVITY_TITLE.
 */
package com.lamerman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileDialog extends Activity
{
	public static final String START_PATH = "START_PATH";
	public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
	/**
	 * SELECTION_MODE is never read in this stub, so the dialog always works as if choosing an
	 * existing entry. The library's create mode, which also lets the user type a new file name, is
	 * not offered here.
	 */
	public static final String SELECTION_MODE = "SELECTION_MODE";
	public static final String FORMAT_FILTER = "FORMAT_FILTER";
	public static final String ACTIVITY_TITLE = "ACTIVITY_TITLE";
	public static final String RESULT_PATH = "RESULT_PATH";

	static final String PARENT = "../";

	File _fDir;
	String[] _arrFilter;
	TextView _textPath;
	ArrayAdapter<String> _adapter;

	//-------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent.getStringExtra(ACTIVITY_TITLE) != null)
			setTitle(intent.getStringExtra(ACTIVITY_TITLE));
		_arrFilter = intent.getStringArrayExtra(FORMAT_FILTER);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		_textPath = new TextView(this);
		layout.addView(_textPath);
		Button buttonSelect = new Button(this);
		buttonSelect.setText("Select");
		buttonSelect.setEnabled(intent.getBooleanExtra(CAN_SELECT_DIR, false));
		buttonSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				choose(_fDir);
			}
		});
		layout.addView(buttonSelect);
		ListView list = new ListView(this);
		_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(_adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int iPosition, long lId)
			{
				String strName = _adapter.getItem(iPosition);
				File f = strName.equals(PARENT) ? _fDir.getParentFile() : new File(_fDir, strName);
				if (f.isDirectory())
					show(f);
				else
					choose(f);
			}
		});
		layout.addView(list);
		setContentView(layout);

		String strStart = intent.getStringExtra(START_PATH);
		File fStart = new File(strStart != null ? strStart : "/");
		while (!fStart.isDirectory() && fStart.getParentFile() != null)
			fStart = fStart.getParentFile();
		show(fStart);
	}

	//-------------------------------------------------
	/** Lists the folder: its parent, its subfolders, then the files the filter lets through. */
	void show(File fDir)
	{
		_fDir = fDir;
		_textPath.setText(fDir.getAbsolutePath());
		List<String> lstDirs = new ArrayList<String>(), lstFiles = new ArrayList<String>();
		File[] arrFiles = fDir.listFiles();
		for (File f : (arrFiles != null) ? arrFiles : new File[0])
		{
			if (f.isDirectory())
				lstDirs.add(f.getName());
			else if (passesFilter(f.getName()))
				lstFiles.add(f.getName());
		}
		lstDirs.sort(null);
		lstFiles.sort(null);
		_adapter.clear();
		if (fDir.getParentFile() != null)
			_adapter.add(PARENT);
		_adapter.addAll(lstDirs);
		_adapter.addAll(lstFiles);
	}

	//-------------------------------------------------
	boolean passesFilter(String strName)
	{
		if (_arrFilter == null)
			return true;
		for (String strExt : _arrFilter)
			if (strName.toLowerCase().endsWith("." + strExt.toLowerCase()))
				return true;
		return false;
	}

	//-------------------------------------------------
	void choose(File f)
	{
		setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, f.getAbsolutePath()));
		finish();
	}
}
