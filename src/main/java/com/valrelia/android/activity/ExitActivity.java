/*
 * Confirmation screen that hands an exit decision back to a caller waiting in ActivityLauncher.
 * The caller is keyed by the "CallingPid" extra: on confirm or Back a result JSON is stored in
 * ActivityLauncher.results under that key, then the lock in pendingLocks for the same key is
 * notified and the activity finishes. Cancel stores nothing before notifying. The buttons are
 * wired only when the "intent" extra equals "gameout".
 */
package com.valrelia.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrelia.android.ValreLia;
import com.valrelia.android.helper.ActivityLauncher;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.widget.RoundImageViewByXfermode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登出（退出游戏）的Activity
 */

public class ExitActivity extends BaseActivity {
	private Context activityContext;
	private int callingPid;

	private View      rootView;
	private TextView  messageView;
	private Bundle    extras;
	
	// 游戏登出：
	private RoundImageViewByXfermode avatarView;
	private Button confirmButton, cancelButton;

	/**
	 * The result is stored before notifyAll so a woken waiter finds it; if no lock is registered
	 * for the pid, synchronizing on null throws, the catch prints it, and finish still runs.
	 */
	protected void finishWithResult(JSONObject params) {
		if (null != params) {
			ActivityLauncher.results.put(callingPid, params.toString());
		}

		Integer waitLock = ActivityLauncher.pendingLocks.get(callingPid);
		try {
			synchronized (waitLock) {
				waitLock.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

	/**
	 * Back reports the same result 1 as the confirm button rather than acting as cancel.
	 */
	@Override
	public void onBackPressed() {
		JSONObject params = new JSONObject();
		try {
			params.put("result", 1);
			params.put("message", "用戶退出遊戲");
		} catch (JSONException e) {
			LogUtils.printExceptionStackTrace(e);
		}
		finishWithResult(params);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an SDK instance the screen closes at once, storing no result and notifying no
		// lock.
		if (ValreLia.getInstance() == null) {
			finish();
			return;
		}
		setContentView(ResourceIds.LayoutRes.exitLayout);
		activityContext = this;
		rootView = findViewById(ResourceIds.IdRes.exitRoot);
		messageView = (TextView) findViewById(ResourceIds.IdRes.exitMessage);
	
		extras = getIntent().getExtras();
		if (extras != null) {
			try {
				// Bundle.getInt returns 0 when the key is absent.
				callingPid = extras.getInt("CallingPid");
			} catch (Exception e) {
				LogUtils.printExceptionStackTrace(e);
			}
			String intent = extras.getString("intent");
			if (intent.equals("gameout")) {
				// 游戏登出：
				messageView.setText(ResourceIds.StringIds.exitGameMessage);

				avatarView = (RoundImageViewByXfermode) findViewById(ResourceIds.IdRes.exitAvatar);
				confirmButton = (Button) findViewById(ResourceIds.IdRes.exitConfirm);
				cancelButton = (Button) findViewById(ResourceIds.IdRes.exitCancel);
				confirmButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						JSONObject params = new JSONObject();
						try {
							params.put("result", 1);
							params.put("message", "用戶退出遊戲");
						} catch (JSONException e) {
							LogUtils.printExceptionStackTrace(e);
						}
						finishWithResult(params);
					}
				});
				cancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finishWithResult(null);
					}
				});

			}
		}
	}

}
