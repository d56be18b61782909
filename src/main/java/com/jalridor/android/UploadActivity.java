/*
 * Main screen that lists message history from a local database, takes typed text and opens the
 * camera screen, all through the app's connection engine. A send stores a pending history row and
 * passes its row id to the engine as the message id. The engine's callbacks then update the row's
 * status, and updateHistory refreshes the list. If the send icon is tapped without a connection,
 * the request is kept in the static postConnectionAction and run by onConnected. Feature flags
 * from the server configuration decide which controls and which empty-history text are shown.
 */
package com.jalridor.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tortaza.sdk.OutgoingMessageStatusListener;
import com.tortaza.sdk.Tortaza.CONNECTION_ERROR;
import com.tortaza.sdk.Tortaza.CONNECTION_STATUS;
import com.tortaza.sdk.Tortaza.REMOTE_ERROR;
import com.jalridor.android.adapters.HistoryAdapter;
import com.jalridor.android.adapters.HistoryItem;
import com.jalridor.android.database.HistoryDbHandler;
import com.jalridor.android.utils.DateUtil;
import com.jalridor.android.utils.DevUtil;
import com.jalridor.android.utils.DevUtil.DuplicateMessageListener;
import com.jalridor.android.utils.TortazaPrefs;

public class UploadActivity extends TortazaBaseActivity {

	private static final int ACTION_NONE = 0;
	private static final int ACTION_TEXT = 1;
	private static final int ACTION_CAMERA = 2;
	/**
	 * Action to run once connected. It is static, so all instances share it, and onResume and
	 * onConnected reset it to ACTION_NONE.
	 */
	private static int postConnectionAction = ACTION_NONE;

	private EditText editTextMessage;
	private ImageView btnStreamCam;
	private FrameLayout flActionRow;
	private TextView noHistoryText;
	private ProgressBar mProgressBar;
	private ImageView mIvSend;

	private RecyclerView mRecHistoryList;
	private HistoryDbHandler mHistoryDbHandler;
	private HistoryAdapter mHistoryAdapter;
	/**
	 * True until the first history refresh. The first refresh jumps to the last item, and later
	 * ones scroll smoothly.
	 */
	private boolean firstTimeScroll = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_upload);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		btnStreamCam = (ImageView) findViewById(R.id.button_init_stream);
		editTextMessage = (EditText) findViewById(R.id.editText_message);
		mRecHistoryList = (RecyclerView) findViewById(R.id.recycleView_history);
		flActionRow = (FrameLayout) findViewById(R.id.tableRowAction);
		noHistoryText = (TextView) findViewById(R.id.textViewNoMessage);
		mIvSend = (ImageView) findViewById(R.id.imageViewSend);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar_connection);

		firstTimeScroll = true;
		
		mHistoryDbHandler = HistoryDbHandler.getDatabaseHandler(this);
		mHistoryAdapter = new HistoryAdapter(this);
		mRecHistoryList.setHasFixedSize(true);

		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		mRecHistoryList.setLayoutManager(llm);
		mRecHistoryList.setAdapter(mHistoryAdapter);
		registerForContextMenu(mRecHistoryList);
		
		// The empty-history text is prepared here but hidden. updateHistory shows it when the
		// database has no rows.
		setNoHistoryMsg();
		noHistoryText.setVisibility(View.GONE);

		btnStreamCam.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The camera screen opens at once. A connection is started only when the engine is
				// fully disconnected, not while it is connecting.
				if (getApp().mTortazaEngine.getConnectionStatus() == CONNECTION_STATUS.STATUS_DISCONNECTED) {
					startConnection();
				}
				openCameraActivity();
			}

		});

		mIvSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Connected: the text is sent now. Connecting: the text is remembered for
				// onConnected. Otherwise the text is remembered and a connection is started.
				if (getApp().mTortazaEngine.getConnectionStatus() == CONNECTION_STATUS.STATUS_CONNECTED) {
					postConnectionAction = ACTION_NONE;
					validateAndSendTextMessage();
				} else if (getApp().mTortazaEngine.getConnectionStatus() == CONNECTION_STATUS.STATUS_CONNECTING) {
					postConnectionAction = ACTION_TEXT;
					showToast("Connecting to server");
				} else {
					postConnectionAction = ACTION_TEXT;
					showToast("Connecting to server");
					startConnection();
				}
			}

		});
		
		// The send icon stays at half opacity unless already connected. The connection callbacks
		// below switch it.
		mIvSend.setAlpha(0.5f);
		if (getApp().mTortazaEngine.getConnectionStatus() == CONNECTION_STATUS.STATUS_CONNECTED) {
			mIvSend.setAlpha(1.0f);
		}
		
		// The in-layout bar shows only while a connection is being set up.
		if (getApp().mTortazaEngine.getConnectionStatus() == CONNECTION_STATUS.STATUS_CONNECTING) {
			mProgressBar.setVisibility(View.VISIBLE);
		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
		}

		editTextMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					editTextMessage.setHint("");
				} else {
					editTextMessage.setHint("Type a message");
				}
				// Math.max keeps the target at 0 for an empty list. With 5 items the list scrolls
				// to position 4.
				mRecHistoryList.smoothScrollToPosition(Math.max(0, mHistoryAdapter.getItemCount() - 1));
			}
		});
		
		// With no picture, video or audio support, the camera button is removed. The whole action
		// row is removed as well when text sending is also off.
		if (!getConfig().isVideoStreamingSupported() && !getConfig().isPictureMessageSendingSupported() 
				&& !getConfig().isAudioStreamingSupported()) {
			btnStreamCam.setVisibility(View.GONE);
			if (!getConfig().isTextMessageSendingSupported()) {
				flActionRow.setVisibility(View.GONE);
			} else {
				flActionRow.setVisibility(View.VISIBLE);
			}
		} else {
			btnStreamCam.setVisibility(View.VISIBLE);
		}
		
		if (!getConfig().isTextMessageSendingSupported()) {
			editTextMessage.setVisibility(View.GONE);
		} else {
			editTextMessage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Public entry for a list refresh. Any exception from the refresh is printed and swallowed.
	 */
	public void onHistoryChanged() {
		try {
			updateHistory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A queued action from before the pause is dropped, and a connection is requested on every
		// resume.
		postConnectionAction = ACTION_NONE;
		startConnection();
		updateHistory();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_history, menu);
		MenuItem menuItem = menu.findItem(R.id.action_clear);
		if (menuItem != null && mHistoryDbHandler != null) {
			// Clear appears only when at least one history row exists. updateHistory calls
			// invalidateOptionsMenu, so this check runs again after each change.
			if (mHistoryDbHandler.getHistoryCount() < 1) {
				menuItem.setVisible(false);
			} else {
				menuItem.setVisible(true);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isConsumed = true;
		int id = item.getItemId();
		if (id == R.id.action_clear) {
			showClearDialog();
		} else if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else {
			isConsumed = super.onOptionsItemSelected(item);
		}
		return isConsumed;
	}

	private void showClearDialog() {
		// Uses the six-argument showDialog, so the dialog is cancelable. Clear deletes every row
		// and then refreshes the list.
		showDialog("This will clear all history stored in the app. "
						+ "Locally saved pictures and videos won't be deleted.",
				null, "Clear", "Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mHistoryDbHandler.deleteAllItems();
						updateHistory();
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	@Override
	protected void onConnected() {
		super.onConnected();
		// The camera opens directly. A queued text send goes through runOnUiThread because it
		// reads and clears the text field. The action is reset afterwards so that it runs only
		// once.
		if (postConnectionAction == ACTION_CAMERA) {
			openCameraActivity();
		} else if (postConnectionAction == ACTION_TEXT) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					validateAndSendTextMessage();
				}
			});
		}
		postConnectionAction = ACTION_NONE;
		mIvSend.setAlpha(1.0f);
	}

	private void setNoHistoryMsg() {
		// Builds the hint from the enabled features. For example, text and video give "To report
		// an incident type a text message or click on the video icon below.", and picture sending
		// alone gives "To report an incident click on the video icon below."
		int featureCount = 0;
		String feature = "";
		if (getConfig().isTextMessageSendingSupported()) {
			feature += "type a text message";
			++featureCount;
		}
		if (getConfig().isVideoStreamingSupported() || getConfig().isAudioStreamingSupported() 
				|| getConfig().isPictureMessageSendingSupported()) {
			if (getConfig().isTextMessageSendingSupported()) {
				feature += " or ";
			}
			feature += "click on the video icon";
			++featureCount;
		}
		
		// With no sending feature, the text depends only on whether receiving is supported.
		if (featureCount == 0) {
			if (getConfig().isTextMessageReceivingSupported()) {
				noHistoryText.setText("No messages from Northwind Server");
			} else {
				noHistoryText.setText("No features available. Please contact your administrator");
			}
		} else {
			feature = "To report an incident " + feature + " below.";
			noHistoryText.setText(feature);
		}
	}
	
	private void openCameraActivity() {
		// If the field had focus, clearing it makes the focus listener restore the hint before the
		// camera screen opens.
		editTextMessage.clearFocus();
		Intent cameraIntent = new Intent(this, CameraActivity.class);
		startActivity(cameraIntent);
	}

	private void validateAndSendTextMessage() {
		// The trimmed text is sent even when empty: sendTextMessage stores it as is but sends
		// "Location update". Duplicates are requested only for non-empty text and a positive
		// duplicate count in preferences.
		String message = editTextMessage.getText().toString().trim();
		sendTextMessage(message);
		
		if (!message.isEmpty() && TortazaPrefs.getDupMsgCount(getApplicationContext()) > 0) {
			DevUtil.sendDuplicateMessages(message, mDuplicateMessageListener);
		}

		updateHistory();
	}

	public void sendTextMessage(String message) {
		// The row is stored first, pending. Its database id becomes the message id sent to
		// the engine; for example, row 42 is sent with id "42".
		HistoryItem historyItem = new HistoryItem(message, false,
				DateUtil.getCurrentDateTime(), HistoryItem.UPLOAD_PENDING);
		// The code treats -1 as a failed insert: the user sees a toast and nothing reaches the
		// engine.
		long rowId = mHistoryDbHandler.addHistoryItem(historyItem);
		if (rowId != -1) {
			sendTextMessage(message.isEmpty() ? "Location update" : message, rowId + "");
		} else {
			Toast.makeText(this, "An error occurred while sending text. "
					+ "Please try again", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * id must be a decimal row id, because updateHistoryItemStatus parses it with Long.parseLong,
	 * and a non-numeric id throws NumberFormatException. The row is marked in progress before the
	 * send, and the callbacks mark it sent or failed by the id they report.
	 */
	public void sendTextMessage(String message, String id) {
		updateHistoryItemStatus(id, HistoryItem.UPLOAD_IN_PROGRESS);
		getApp().mTortazaEngine.sendTextMessage(message, id, new OutgoingMessageStatusListener() {
			
			@Override
			public void onMessageSent(String messageId) {
				updateHistoryItemStatus(messageId, HistoryItem.UPLOAD_SUCCESS);
			}
			
			@Override
			public void onMessageSendingFailed(String messageId, REMOTE_ERROR errorCode) {
				updateHistoryItemStatus(messageId, HistoryItem.UPLOAD_FAILED);
			}
		});
		// The input is cleared as soon as the send is handed to the engine, not when the send
		// succeeds.
		editTextMessage.setText("");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	private void updateHistoryItemStatus(String id, int uploadStatus) {
		// An id with no matching row changes nothing. Otherwise the new status is saved and the
		// list refreshed.
		HistoryItem item = mHistoryDbHandler.getHistoryItem(Long.parseLong(id));
		if (item != null) {
			item.uploadStatus = uploadStatus;
			mHistoryDbHandler.updateHistoryItem(item);
			updateHistory();
		}
	}

	@Override
	public void showProgress(String message) {
		// For this class the base showProgress shows no dialog, so this layout bar is the only
		// progress indicator.
		mProgressBar.setVisibility(View.VISIBLE);
		super.showProgress(message);
	}

	@Override
	public void hideProgress() {
		// The base hideProgress also skips this class, so only the bar is hidden.
		mProgressBar.setVisibility(View.INVISIBLE);
		super.hideProgress();
	}

	/**
	 * All list work runs on the UI thread, since this is also reached from engine callbacks
	 * through updateHistoryItemStatus. The empty text and the Clear menu item follow the current
	 * row count.
	 */
	public void updateHistory() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mHistoryDbHandler.getHistoryCount() == 0) {
					noHistoryText.setVisibility(View.VISIBLE);
				} else {
					noHistoryText.setVisibility(View.GONE);
				}
				invalidateOptionsMenu();
				mHistoryAdapter.refreshList();
				if (firstTimeScroll) {
					mRecHistoryList.scrollToPosition(Math.max(0, mHistoryAdapter.getItemCount() - 1));
				} else {
					mRecHistoryList.smoothScrollToPosition(Math.max(0, mHistoryAdapter.getItemCount() - 1));
				}
				firstTimeScroll = false;
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The adapter's cache is closed once the activity is destroyed.
		mHistoryAdapter.closeCache();
	}

	/**
	 * Refreshes the list when DevUtil reports that the duplicate sends are done.
	 */
	DuplicateMessageListener mDuplicateMessageListener = new DuplicateMessageListener() {
		
		@Override
		public void onDone() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					updateHistory();
				}
			});
		}
	};

	@Override
	protected void onConnectionFailed(CONNECTION_ERROR error) {
		super.onConnectionFailed(error);
		// A failed, lost or reconnecting connection dims the send icon, and only onConnected
		// restores full opacity.
		mIvSend.setAlpha(0.5f);
	}

	@Override
	protected void onDisconnected() {
		super.onDisconnected();
		mIvSend.setAlpha(0.5f);
	}

	@Override
	protected void onReconnecting() {
		super.onReconnecting();
		mIvSend.setAlpha(0.5f);
	}
	
}
