/*
 * Shows the motion-notification e-mail settings screen: the stored e-mail address, whether the
 * server has verified it, the last notification status and the count of notifications still
 * available. Each onStart shows a loading dialog and starts a StoppableThread that queries the
 * server and posts its result to _handler, which fills the views on the main thread. onStop or
 * cancelling the dialog detaches the thread by clearing _threadLoading. Results that arrive while
 * paused are parked in _msgPending and replayed in onResume. The add-more button opens a payment
 * page and is enabled only after a successful load meets its count rules.
 */
package com.belrator.fetchcam;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;

public class MotionNotificationSettingsActivity extends BaseActivity {
	public static final String TAG = MotionNotificationSettingsActivity.class.getSimpleName();

	public static void showActivity(Context c) {
		Intent intent = new Intent(c, MotionNotificationSettingsActivity.class);
		c.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.motion_notification_settings);

		ImageButton btnBack = (ImageButton) findViewById(R.id.back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The handler runs on the main thread and reads the loader's fields only after the thread
		// has posted its message from finally, so those fields are complete by then.
		_recordSettings = RecordSettings.getSingleton(this);
		_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == HANDLER_LOADING_DONE) {
					// Results from a loader other than the current one are ignored.
					if (msg.obj != _threadLoading)
						return;

					// Results arriving while paused are kept and applied on resume.
					if (_bIsPaused) {
						// Message.obtain copies the message because the original is recycled once
						// dispatch returns. Returning here also keeps _threadLoading set, so the
						// replay in onResume still matches msg.obj.
						_msgPending = Message.obtain(msg);
						return;
					}

					// The dialog may already be gone, cancelled by the user or dismissed in
					// onStop, so the exception from dismissDialog is swallowed.
					try {
						dismissDialog(DIALOG_LOADING);
					}
					catch(Exception ex) {
					}

					String strError = _threadLoading._strError;
					if(strError != null) {
						Toast toast = Toast.makeText(MotionNotificationSettingsActivity.this,
							strError, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					else {
						TextView labelEmail = (TextView) findViewById(R.id.email_address_label);
						String strVerified;
						if(_threadLoading._bVerified)
							strVerified = "Verified";
						else
							strVerified = "Unverified";

						String strLabelEmail = getString(R.string.motion_notif_email_label,
							strVerified);
						labelEmail.setText(strLabelEmail);

						// Builds the datetime, a space and the status, or "N/A" alone when the
						// status is empty; an empty datetime adds nothing.
						StringBuilder bufStatus = new StringBuilder();
						if(!StringUtils.isEmpty(_threadLoading._strLastDatetime))
							bufStatus.append(_threadLoading._strLastDatetime).append(" ");
						if(!StringUtils.isEmpty(_threadLoading._strLastStatus))
							bufStatus.append(_threadLoading._strLastStatus);
						else
							bufStatus.append("N/A");

						EditText editStatus = (EditText) findViewById(R.id.last_notif);
						editStatus.setText(bufStatus.toString());

						EditText editCount = (EditText) findViewById(R.id.notif_available);
						editCount.setText(_threadLoading._strNotifAvailable);

						// The button needs an upgraded app, an enabled account and a count from 0
						// to 900 or above 5000. A count of 900 or 6000 enables it; 950, 5000 or a
						// value that yields -1 leaves it disabled.
						int iCountAvailable = StringUtils.toint(_threadLoading._strNotifAvailable, -1);
						if(UpgradeUtils.isUpgraded(MotionNotificationSettingsActivity.this) && 
							_threadLoading._bEnabled && iCountAvailable >= 0 && (iCountAvailable <= 900 || 
							iCountAvailable > 5000))
							_btnAddMore.setEnabled(true);
						else
							_btnAddMore.setEnabled(false);
					}
				}

				// Cleared after each handled message, so a later message carrying the same thread
				// no longer matches.
				_threadLoading = null;
			}
		};

		// Shows the label with an empty verification state until the load finishes.
		TextView labelEmail = (TextView) findViewById(R.id.email_address_label);
		String strLabelEmail = getString(R.string.motion_notif_email_label, "");
		labelEmail.setText(strLabelEmail);

		EditText editEmail = (EditText) findViewById(R.id.email_address);
		editEmail.setText(_recordSettings.getRecordMotionEmailAddress());

		_btnAddMore = (Button) findViewById(R.id.add_more);
		_btnAddMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strUrl = RecreationManager.EMAIL_NOTIF_PAYMENT_LINK;
				// The payment page receives the stored address and the registration credentials.
				strUrl += "?email=" + _recordSettings.getRecordMotionEmailAddress();
				WebActivity.showUrlActivity(MotionNotificationSettingsActivity.this, 
					MotionNotificationSettingsActivity.this.getString(R.string.motion_notif_credit), 
					strUrl, RecreationManager.getRegKeyU(), RecreationManager.getRegKeyP(), false);
			}
		});
		// Stays disabled until a successful load decides otherwise.
		_btnAddMore.setEnabled(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Every start triggers a fresh load, so returning to the screen refreshes the data.
		showDialog(DIALOG_LOADING);

		_threadLoading = new StoppableThread();
		_threadLoading.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Replays a result parked while paused. The field is cleared first so the result is
		// applied only once.
		if(_msgPending != null) {
			Message msgPending = _msgPending;
			_msgPending = null;
			_handler.handleMessage(msgPending);
		}
	}

	/**
	 * Loads the notification state off the main thread into its own fields, then posts itself as
	 * msg.obj so the handler can tell current results from abandoned ones.
	 */
	class StoppableThread extends Thread {
		boolean _bStop;
		String _strLastStatus;
		String _strLastDatetime;
		String _strNotifAvailable;
		boolean _bVerified;
		boolean _bEnabled;
		String _strError;

		public void setStop() {
			_bStop = true;
		}

		@Override
		public void run() {
			Thread.currentThread();
			String strError = null;
			try {
				if(!NetworkUtils.hasNetwork(MotionNotificationSettingsActivity.this, true))
					strError = MotionNotificationSettingsActivity.this.getString(R.string.alert_determine_type_no_network);
				else {
					String strTo = _recordSettings.getRecordMotionEmailAddress();
					// Encoded because the address travels as a query parameter.
					strTo = EncodingUtils.encodeVar(strTo);
					String strUrl = RecreationManager.GET_MOTION_EMAIL + "?email=" + strTo;
					String strXml = WebCamUtils.loadWebCamTextManual(strUrl, RecreationManager.getRegKeyU(), 
						RecreationManager.getRegKeyP(), 15000);
					// No reply (server unreachable or credentials refused) is a failed load.
					if(strXml == null)
						throw new Exception("no reply");

					_strLastStatus = StringUtils.getValueBetween(strXml, "<LastEmailStatusDescr>", 
						"</LastEmailStatusDescr>");
					_strLastDatetime = StringUtils.getValueBetween(strXml, "<LastMotionDatetime>", 
						"</LastMotionDatetime>");
					_strNotifAvailable = StringUtils.getValueBetween(strXml, "<CountAvailable>",
						"</CountAvailable>");
					// Only the exact text 1 counts as verified; a missing tag means unverified.
					_bVerified = "1".equals(StringUtils.getValueBetween(strXml, "<Verified>",
						"</Verified>"));

					String strEnabled = StringUtils.getValueBetween(strXml, "<Enabled>",
						"</Enabled>");
					// A missing Enabled tag counts as enabled; only an explicit value other than 1
					// disables the account.
					if(strEnabled == null || "1".equals(strEnabled))
						_bEnabled = true;
					else
						_bEnabled = false;

					// update the stored count here as well
					long lNotifAvailable = StringUtils.toint(_strNotifAvailable, 0);
					RecordSettings.setRecordMotionEmailCountAvailable(lNotifAvailable);
				}
			}
			catch(Exception ex) {
				// Any failure, including the no-reply exception, becomes one generic
				// loading-failed message.
				strError = MotionNotificationSettingsActivity.this.getString(R.string.motion_notif_loading_failed);
			}
			finally {
				// Posted from finally so the dialog is always dismissed, on success, network
				// absence or exception. A null _strError means success.
				_strError = strError;
				Message msgNew = _handler.obtainMessage(HANDLER_LOADING_DONE, this);
				_handler.sendMessage(msgNew);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_LOADING:
			ProgressDialog loadingDialog = new ProgressDialog(this);
			dialog = loadingDialog;
			loadingDialog.setMessage(getResources().getString(R.string.loading));
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Clearing _threadLoading makes the handler drop this thread's later result,
					// since it no longer matches msg.obj.
					if(_threadLoading != null) {
						_threadLoading.setStop();
						_threadLoading.interrupt();
						_threadLoading = null;
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public void onStop() {
		super.onStop();

		try {
			dismissDialog(DIALOG_LOADING);
		}
		catch(Exception ex) {
		}

		// Leaving the screen abandons the load in the same way as cancelling the dialog; the next
		// onStart begins a new one.
		if(_threadLoading != null) {
			_threadLoading.setStop();
			_threadLoading.interrupt();
			_threadLoading = null;
		}
	}

	Button _btnAddMore;
	RecordSettings _recordSettings;
	private Handler _handler;
	private Message _msgPending;
	StoppableThread _threadLoading;

	private static final int HANDLER_LOADING_DONE = 0xdeadbeef;
	static final int DIALOG_LOADING = 1;
}
