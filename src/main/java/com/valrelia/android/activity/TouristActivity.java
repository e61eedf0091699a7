/*
 * Runs the screens for a guest (tourist) user: a home view, account binding by username and
 * password, phone binding by SMS code, social login, a pay prompt and a set-password step, all as
 * panels in one layout switched by visibility. currentPanel records which panel is showing, and
 * the show methods read it to pick a slide animation before overwriting it. resultMode decides
 * where a successful bind or login goes: a JSON login result for the home flow, or a payment
 * launch for the pay flow. Results reach the caller through returnLoginResult, which stores JSON
 * under callingPid and wakes any threads waiting on that pid's lock. onCreate must run first,
 * because every panel method relies on views and stores it sets up.
 */
package com.valrelia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelia.android.ValreLia;
import com.valrelia.android.api.ApiConfig;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.core.ApiClient;
import com.valrelia.android.core.LoginChecker;
import com.valrelia.android.core.SmsRequester;
import com.valrelia.android.callbacklistener.SimpleTaskCallBackListener;
import com.valrelia.android.helper.ActivityLauncher;
import com.valrelia.android.helper.LoginSessionManager;
import com.valrelia.android.helper.PayRequestHelper;
import com.valrelia.android.login.LoginDispatcher;
import com.valrelia.android.model.AccountStore;
import com.valrelia.android.model.CountryCode;
import com.valrelia.android.model.LoginUser;
import com.valrelia.android.model.SdkConfig;
import com.valrelia.android.model.TouristUser;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UNamePwdMap;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.utils.CountryCodeUtils;
import com.valrelia.android.utils.ProgressDialogUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.PopupHelper;
import com.valrelia.android.utils.ResourceIds.AnimationIds;
import com.valrelia.android.utils.ResourceIds.IdRes;
import com.valrelia.android.utils.ResourceIds.LayoutRes;
import com.valrelia.android.utils.ResourceIds.StringIds;
import com.valrelia.android.utils.ToastUtils;
import com.valrelia.android.utils.ViewHelper;
import com.valrelia.android.utils.ViewHelper.CountDownTimerHelper;
import com.valrelia.android.widget.CheckBoxAgreeLayout;
import com.valrelia.android.widget.ConfirmDialog;
import com.valrelia.android.widget.SwitchImg;
import com.valrelia.android.widget.UserAutoViewAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Panel views other than the home and pay panels are looked up lazily the first time their show
 * method runs, so those fields stay null until then.
 */
public class TouristActivity extends BaseActivity {
	private LoginDispatcher loginManager;
	private View formContainer;
	private View passwordDonePanel;
	private View phoneBindPanel;
	private View accountBindPanel;
	private View touristPayPanel;
	private View bindPanel;
	private View touristHomePanel;
	private View passwordPanel;
	private View countryPickerView;
	private View bindSuccessView;
	private View bindSuccessPanel;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;
	private ImageButton clearNewPasswordButton;
	private ImageButton clearConfirmPasswordButton;
	private Button submitPasswordButton;
	private ImageButton closeButton;
	private ImageButton backButton;
	private TextView titleText;
	private TextView nicknameText;
	private Button skipButton;
	private Button bindButton;
	private TextView touristNameText;
	private TextView changeAccountText;
	private TextView logoutText;

	/**
	 * Codes 0 to 4 are stored both in currentPanel (what is on screen) and in resultMode (where a
	 * successful login is sent); a resultMode of STATE_LOGIN makes onBackPressed refuse to leave.
	 */
	private static final int STATE_HOME = 0;
	private static final int STATE_PHONE_BIND = 1;
	private static final int STATE_TOURIST_PAY = 2;
	private static final int STATE_LOGIN = 3;
	private static final int STATE_ACCOUNT_BIND = 4;
	private static final int MODE_TOURIST_LOGIN = 101;
	private static final int MODE_TOURIST_UPGRADE = 102;
	private static final int MODE_TOURIST_PAY = 103;
	/**
	 * Stored in currentPanel only by showBindSuccess; while it is set, onBackPressed returns
	 * without doing anything, so the confirm button is the only way out.
	 */
	private static final int MODE_BIND_SUCCESS = 104;

	/**
	 * Read by the show methods before they change it, so a transition can animate out the previous
	 * panel; onBackPressed and the skip button branch on it.
	 */
	private int currentPanel;
	/**
	 * STATE_HOME means success returns a login JSON to the caller; STATE_TOURIST_PAY means success
	 * starts the payment with intentExtras and finishes.
	 */
	private int resultMode;
	private Context context = this;
	private boolean isTourist = false;
	/**
	 * Kept so the payment screen receives the same extras that opened this activity.
	 */
	private Bundle intentExtras;
	private Animation enterAnimation;
	private Animation exitAnimation;
	/**
	 * Rebuilt from accountStore every time the saved-accounts popup opens.
	 */
	private List<String> savedAccounts;
	private UserAutoViewAdapter accountAdapter;
	private Map<String, String> savedPasswords;
	/**
	 * Guest account loaded from userStore; bindPhone takes the access token from it, and
	 * bindAccount falls back to empty strings when it is null.
	 */
	private TouristUserParceable touristUser;
	private View accountListAnchor;
	private SwitchImg accountListSwitch;
	/**
	 * Persists the username-to-password map shown in the saved-accounts popup.
	 */
	private AccountStore accountStore;
	private EditText accountEdit;
	private EditText smsCodeEdit;
	private EditText phoneEdit;
	private EditText phonePasswordEdit;
	private EditText accountPasswordEdit;
	private ImageButton clearAccountButton;
	private ImageButton clearPasswordButton;
	private Button accountBindButton;
	private Button phoneBindButton;
	private TextView switchToRegisterText;
	private TextView forgotPasswordText;
	private TextView countryCodeText;
	private ImageButton clearPhoneButton;
	private Button sendCodeButton;

	private CheckBoxAgreeLayout agreeLayout;
	private Button upgradeButton;
	/**
	 * Guest account store; it is cleared after every successful bind or social login, together
	 * with the tourist session.
	 */
	private TouristUser userStore;
	/**
	 * Created with the phone panel and bound to the send-code button; onDestroy cancels it.
	 */
	private CountDownTimerHelper countDownHelper;
	/**
	 * username and password hold the last credentials submitted for a bind, reused by the skip
	 * button and by the bind-success confirm button.
	 */
	private String username;
	private String password;
	/**
	 * Key into ActivityLauncher.results and pendingLocks; read from the extras, so it stays 0 when
	 * there are none.
	 */
	private int callingPid;
	/**
	 * Replaced with a new reporter for each report, built with whichever uid or config is known at
	 * that point.
	 */
	private CollectApi loginRecorder;

	/**
	 * Builds the dial codes as "+" plus the code, so a dial code of 44 shows as "+44", and
	 * highlights the entry equal to the current text. The picked string is written back as is, and
	 * bindPhone and requestSmsCode later strip the "+" to parse the number.
	 */
	private void showCountryCodePicker() {
		PopupHelper popupHelper = new PopupHelper(this);
		List<String> tempList = new ArrayList<>();
		for(CountryCode code : CountryCodeUtils.CountryCodeList) {
			tempList.add("+" + code.getDialCode());
		}
		PopupHelper.PopupListAdapter countryCodeAdapter = new SimpleAdapter(tempList, this, countryCodeText.getText().
				toString());
		popupHelper.setAdapter(countryCodeAdapter, new PopupHelper.PopupCallback() {
			@Override
			public void onCallBack(Object result, int pos) {
				countryCodeText.setText((String)result);
			}
		});
		popupHelper.show(findViewById(IdRes.countryCodeAnchor), null);
	}

	/**
	 * Created while the activity is constructed, so it runs on the main thread; requestSmsCode
	 * posts to it from a background thread. Only what 1002 is handled; a what of 1001 falls
	 * through with no action.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// posted once an SMS code has been requested
			if (msg.what == 1002) {
				showPhoneBindPanel();
			}
		}
	};

	/**
	 * Completion of a social login from loginManager. A null auth is ignored. The guest session
	 * and store are cleared before the platform auth is saved, so the guest account does not
	 * remain active alongside the new one.
	 */
	private void onLoginSuccess(ValreLiaAuth auth, int loginmode) {
		if (auth == null) {
			return;
		}
		LoginSessionManager.getInstance().clearTouristSession();
		userStore.clear();
		LoginSessionManager.getInstance().clearPlatformSession();
		LoginSessionManager.getInstance().saveAuthWithPlatform(auth, loginmode);
		loginRecorder = new CollectApi(this.context, auth.uid);
		// A first argument of 0 marks a success report; the failure path in loginManager's
		// callback passes 1.
		loginRecorder.reportBind(0, auth.username, loginmode, 0);
		JSONObject result = new JSONObject();
		LoginUser loginUser = new LoginUser(this.context);
		UserParcelable userParcel = loginUser.getUser();
		// Nickname falls back to the uid and username falls back to the nickname; for example an
		// empty nickname, uid "123" and empty username give "123" for both.
		String nickname = "";
		if (!TextUtils.isEmpty(userParcel.nickname)) {
			nickname = userParcel.nickname;
		} else {
			nickname = userParcel.uid;
		}
		String name = userParcel.username;
		if (!TextUtils.isEmpty(name)) {
			name = userParcel.username;
		} else {
			name = nickname;
		}
		String message = getResources().getString(StringIds.loginSuccess);
		ToastUtils.show(this.context, message);
		// Home flow returns the JSON and finishes; pay flow starts the payment and finishes. In
		// any other resultMode only the toast is shown and the activity stays open.
		if (resultMode == STATE_HOME) {
			try {
				result.put("result", "1");
				result.put("uid", userParcel.uid);
				result.put("username", name);
				result.put("nickname", nickname);
				result.put("access_token", userParcel.access_token);
				result.put("expire_times", userParcel.expire_in);
				// In this path the refresh_token key carries third_accessKey, while bindAccount
				// sends refresh_token.
				result.put("refresh_token", userParcel.third_accessKey);
			} catch (Exception e) {
				LogUtils.printExceptionStackTrace(e);
			}
			returnLoginResult(result);
		} else if (resultMode == STATE_TOURIST_PAY) {
			PayRequestHelper.startForeignPay(this, intentExtras);
			finish();
		}
	}

	/**
	 * Sends the new password for the account whose uid LoginUser holds, which bindPhone saves
	 * before the bind-success panel appears. Every space is removed from both fields first, so "ab
	 * c" is sent as "abc"; input checks happen in the submit button's listener before this call.
	 */
	private void submitAccountPassword() {
		LoginUser loginUser = new LoginUser(this.context);
		UserParcelable userParcel = loginUser.getUser();
		String uid = String.valueOf(userParcel.uid);
		String passwd = newPasswordEdit.getText().toString().replaceAll(" ", "");
		String rePasswd = confirmPasswordEdit.getText().toString().replaceAll(" ", "");
		ApiClient.setPassword(uid, passwd, rePasswd, new SimpleTaskCallBackListener(this.context){
			@Override
			public void onFailed(Bundle data) {
				String message = data.getString("message");
				ToastUtils.show(TouristActivity.this.context, message);
			}

			@Override
			public void onSuccess(Bundle data) {
				// Fields are emptied before the done panel appears, so the entered password does
				// not stay on screen.
				newPasswordEdit.setText("");
				confirmPasswordEdit.setText("");
				showPasswordDonePanel();
			}
		});
	}


	/**
	 * Swaps the password panel for the done panel: the outgoing panel gets the forwardExit
	 * animation and the incoming one forwardEnter, the same pairing used by the other forward
	 * transitions.
	 */
	private void showPasswordDonePanel() {
		passwordDonePanel.setVisibility(View.VISIBLE);
	    enterAnimation = AnimationUtils.loadAnimation(TouristActivity.this, AnimationIds.forwardExit);
        exitAnimation = AnimationUtils.loadAnimation(TouristActivity.this, AnimationIds.forwardEnter);
        passwordPanel.setAnimation(enterAnimation);
        passwordDonePanel.setAnimation(exitAnimation);
        enterAnimation.start();
        exitAnimation.start();
        passwordPanel.setVisibility(View.GONE);
	}

	/**
	 * The null check on nicknameText makes the view lookup and click wiring run once. The name
	 * shown is the guest nickname, or the uid when the nickname is empty.
	 */
	private void showTouristPayPanel() {
		if (nicknameText == null) {
			nicknameText =(TextView)findViewById(IdRes.touristNickname);
			bindButton = (Button)findViewById(IdRes.touristBindButton);
			touristUser = userStore.getTouristUser();
			String nickname = "";
			if (!TextUtils.isEmpty(touristUser.nickname)) {
				nickname = touristUser.nickname;
			} else {
				nickname = String.valueOf(touristUser.uid);
			}
			nicknameText.setText(nickname);
			bindButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAccountBindPanel();
				}
			});
		}
		// Setting resultMode here is what sends a later successful bind to the payment screen
		// instead of returning a login result.
		touristPayPanel.setVisibility(View.VISIBLE);
		currentPanel = STATE_TOURIST_PAY;
		resultMode = STATE_TOURIST_PAY;
		titleText.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		formContainer.setVisibility(View.VISIBLE);
		// This panel uses a 220dp-wide form container, narrower than the 280dp used by the bind
		// panels.
		formContainer.setLayoutParams(new LinearLayout.LayoutParams(LoginChecker.dip2px(this.context, 220.0f), ViewGroup.LayoutParams.MATCH_PARENT));
		bindPanel.setVisibility(View.GONE);
		phoneBindPanel.setVisibility(View.GONE);
		touristHomePanel.setVisibility(View.GONE);
		accountBindPanel.setVisibility(View.GONE);
	}

	/**
	 * Shows the phone panel, wiring its views once. Each call clears the password and SMS code
	 * fields, including the call made through messageHandler after a code is sent.
	 */
	private void showPhoneBindPanel() {
		phoneBindPanel.setVisibility(View.VISIBLE);
		if (phoneEdit == null) {
			phoneEdit = (EditText)findViewById(IdRes.phoneInput);
			phonePasswordEdit = (EditText)findViewById(IdRes.phonePasswordInput);
			smsCodeEdit = (EditText)findViewById(IdRes.smsCodeInput);
			clearPhoneButton = (ImageButton)findViewById(IdRes.clearInputButton);
			clearPasswordButton = (ImageButton)findViewById(IdRes.clearPhonePassword);
			agreeLayout = (CheckBoxAgreeLayout)findViewById(IdRes.agreeLayout);
			phoneBindButton = (Button)findViewById(IdRes.phoneBindButton);
			sendCodeButton = (Button)findViewById(IdRes.sendCodeButton);
			phoneEdit.setOnTouchListener(new ViewHelper.TouchClearListener
					(phoneEdit, clearPhoneButton));
			phoneEdit.setOnFocusChangeListener(new ViewHelper.FocusClearListener(clearPhoneButton));
			phoneEdit.addTextChangedListener(new ViewHelper.ClearButtonWatcher(clearPhoneButton));
			phonePasswordEdit.setOnTouchListener(new ViewHelper.TouchClearListener
					(phonePasswordEdit, clearPasswordButton));
			phonePasswordEdit.setOnFocusChangeListener(new ViewHelper.FocusClearListener(clearPasswordButton));
			phonePasswordEdit.addTextChangedListener(new ViewHelper.ClearButtonWatcher(clearPasswordButton));
			clearPhoneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					phoneEdit.setText("");
				}
			});
			clearPasswordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					phonePasswordEdit.setText("");
				}
			});
			agreeLayout.setButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAgreement();
				}
			});
			phoneBindButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The bind request runs only after the phone, password and code fields pass
					// checkPhoneBindInput and the agreement box is checked.
					if (ViewHelper.checkPhoneBindInput(TouristActivity.this.context, phoneEdit, phonePasswordEdit, smsCodeEdit, agreeLayout
							.isChecked())) {
						bindPhone();
					}
				}
			});

			// The timer is started from requestSmsCode only when the request came from phoneEdit.
			countDownHelper = new CountDownTimerHelper(sendCodeButton);
			sendCodeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (ViewHelper.checkPhoneInput(TouristActivity.this.context, phoneEdit)){
						// Empty captcha values are passed. The button stays unclickable until the
						// task's onPostExecute re-enables it, so repeated taps cannot queue
						// several requests.
						requestSmsCode(phoneEdit, "", "");
						sendCodeButton.setClickable(false);
					}
				}
			});
		}

		// Slides only when arriving from the account panel; from any other panel currentPanel
		// keeps its value here.
		if(currentPanel == STATE_ACCOUNT_BIND) {
			enterAnimation = AnimationUtils.loadAnimation(this, AnimationIds.forwardExit);
			exitAnimation = AnimationUtils.loadAnimation(this, AnimationIds.forwardEnter);
			accountBindPanel.setAnimation(enterAnimation);
			phoneBindPanel.setAnimation(exitAnimation);
			enterAnimation.start();
			exitAnimation.start();

			backButton.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
			currentPanel = STATE_PHONE_BIND;
		}
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(StringIds.phoneBindTitle);
		formContainer.setVisibility(View.VISIBLE);
		formContainer.setLayoutParams(new LinearLayout.LayoutParams(LoginChecker.dip2px(context, 280.0f), ViewGroup.LayoutParams.MATCH_PARENT));
		touristHomePanel.setVisibility(View.GONE);
		bindPanel.setVisibility(View.GONE);
		touristPayPanel.setVisibility(View.GONE);
		accountBindPanel.setVisibility(View.GONE);
		phonePasswordEdit.setText("");
		smsCodeEdit.setText("");
	}

	/**
	 * Shows the account panel, wiring its views once: the switch opens the saved-accounts popup,
	 * the register link goes to the phone panel, the forgot link reopens the login flow, and the
	 * bind button validates, asks for confirmation and binds only on confirm.
	 */
	private void showAccountBindPanel() {
		accountBindPanel.setVisibility(View.VISIBLE);
		if (accountEdit == null) {
			accountEdit = (EditText)findViewById(IdRes.accountInput);
			accountPasswordEdit = (EditText)findViewById(IdRes.accountPasswordInput);
			clearAccountButton = (ImageButton)findViewById(IdRes.clearInputButton);
			switchToRegisterText = (TextView)findViewById(IdRes.switchToRegister);
			accountBindButton = (Button)findViewById(IdRes.accountBindButton);
			forgotPasswordText = (TextView)findViewById(IdRes.forgotPassword);
			accountEdit.setOnTouchListener(new ViewHelper.TouchClearListener
					(accountEdit, clearAccountButton));
			accountEdit.setOnFocusChangeListener(new ViewHelper.FocusClearListener(clearAccountButton));
			accountEdit.addTextChangedListener(new ViewHelper.ClearButtonWatcher(clearAccountButton));
			accountListSwitch = (SwitchImg)findViewById(IdRes.accountListSwitch);
			accountListSwitch.setOnStatusChangeListener(new SwitchImg.OnStatusChangeListener() {
				@Override
				public void OnStatusChange(View v, int state) {
					if (state == SwitchImg.SHOW) {
						showSavedAccounts();
					} else if (state == SwitchImg.HIDE) {

					}
				}
			});
			clearAccountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					accountEdit.setText("");
				}
			});
			switchToRegisterText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showPhoneBindPanel();
				}
			});
			forgotPasswordText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					returnToSdk();
				}
			});
			accountBindButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (ViewHelper.checkAccountInput(TouristActivity.this.context, accountEdit, accountPasswordEdit)) {
						// Cancelling the dialog does nothing, so the panel stays as it was.
						ConfirmDialog confirmDialog = new ConfirmDialog(TouristActivity.this, true);
						confirmDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
							@Override
							public void onCancel() {

							}

							@Override
							public void onConfirm() {
								bindAccount();
							}
						});
						confirmDialog.show();
						confirmDialog.setMessage(getString(StringIds.confirmBindMessage));
					}
				}
			});
		}

		// Picks the outgoing panel from the previous currentPanel; each branch also shows the
		// close button and hides back.
		if (currentPanel == STATE_HOME) {
            enterAnimation = AnimationUtils.loadAnimation(this, AnimationIds.forwardExit);
            exitAnimation = AnimationUtils.loadAnimation(this, AnimationIds.forwardEnter);
            touristHomePanel.setAnimation(enterAnimation);
            accountBindPanel.setAnimation(exitAnimation);
			enterAnimation.start();
            exitAnimation.start();
            backButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
        } else if (currentPanel == STATE_TOURIST_PAY) {
            enterAnimation = AnimationUtils.loadAnimation(this, AnimationIds.forwardExit);
            exitAnimation = AnimationUtils.loadAnimation(this, AnimationIds.forwardEnter);
            touristPayPanel.setAnimation(enterAnimation);
            accountBindPanel.setAnimation(exitAnimation);
            enterAnimation.start();
            exitAnimation.start();
            backButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
        } else if (currentPanel == STATE_PHONE_BIND) {
            enterAnimation = AnimationUtils.loadAnimation(this, AnimationIds.forwardExit);
            exitAnimation = AnimationUtils.loadAnimation(this, AnimationIds.forwardEnter);
            phoneBindPanel.setAnimation(enterAnimation);
            accountBindPanel.setAnimation(exitAnimation);
            enterAnimation.start();
            exitAnimation.start();
            backButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
        }

        // Assigned only after the branch above, which needs the previous value.
        currentPanel = STATE_ACCOUNT_BIND;
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(StringIds.accountBindTitle);
		formContainer.setVisibility(View.VISIBLE);
		formContainer.setLayoutParams(new LinearLayout.LayoutParams(LoginChecker.dip2px(context,
				280.0f), ViewGroup.LayoutParams.MATCH_PARENT));
		touristHomePanel.setVisibility(View.GONE);
		bindPanel.setVisibility(View.GONE);
		touristPayPanel.setVisibility(View.GONE);
		phoneBindPanel.setVisibility(View.GONE);
		// The password field is emptied on every visit; the account name is kept.
		accountPasswordEdit.setText("");
	}

	/**
	 * Reopens the login screen for the same callingPid; this activity is not finished here.
	 */
	private void returnToSdk() {
		new ActivityLauncher(this).startLogin(callingPid, null, null, false);
		overridePendingTransition(AnimationIds.forwardEnter,AnimationIds.forwardExit);
	}

	/**
	 * Returns to the guest home with a backward slide from whichever bind panel was showing. The
	 * form container is hidden completely, and both currentPanel and resultMode reset to
	 * STATE_HOME, so later successes return a login result.
	 */
	private void showTouristHome() {
		touristHomePanel.setVisibility(View.VISIBLE);

		if (currentPanel == STATE_PHONE_BIND) {
			enterAnimation = AnimationUtils.loadAnimation(this, AnimationIds.backEnter);
			exitAnimation = AnimationUtils.loadAnimation(this, AnimationIds.backExit);
			touristHomePanel.setAnimation(enterAnimation);
			phoneBindPanel.setAnimation(exitAnimation);
			enterAnimation.start();
			exitAnimation.start();
		} else if (currentPanel == STATE_ACCOUNT_BIND) {
			enterAnimation = AnimationUtils.loadAnimation(this, AnimationIds.backEnter);
			exitAnimation = AnimationUtils.loadAnimation(this, AnimationIds.backExit);
			touristHomePanel.setAnimation(enterAnimation);
			accountBindPanel.setAnimation(exitAnimation);
			enterAnimation.start();
			exitAnimation.start();
		}
		formContainer.setVisibility(View.GONE);
		phoneBindPanel.setVisibility(View.GONE);
		accountBindPanel.setVisibility(View.GONE);
		bindPanel.setVisibility(View.GONE);
		touristPayPanel.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		closeButton.setVisibility(View.VISIBLE);
		resultMode = STATE_HOME;
		currentPanel = STATE_HOME;
	}

	/**
	 * Popup adapter for the dial-code list. getView inflates a new row for every position and
	 * ignores convertView; the row whose text equals selectedValue is marked selected, so with
	 * "+44" current the "+44" row is highlighted.
	 */
	static class SimpleAdapter extends PopupHelper.PopupListAdapter {
		private List<String> items = new ArrayList<>();
		private Context context;
		private String selectedValue;

		public SimpleAdapter(List<String> l, Context context, String value) {
			this.items = l;
			this.context = context;
			this.selectedValue = value;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		protected List<String> getDataList() {
			return this.items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = View.inflate(this.context, LayoutRes.countryCodeItem, null);
			TextView name = (TextView)convertView.findViewById(IdRes.countryCodeItemText);
			name.setText(items.get(position));
			if (items.get(position) != null && items.get(position).equals(selectedValue)) {
				name.setSelected(true);
			}
			return convertView;
		}
	}

	/**
	 * Opens a popup of saved account names under the account row, built from a fresh adapter each
	 * time. Picking a row fills the account and its stored password; dismissing resets the switch
	 * to HIDE.
	 */
	private void showSavedAccounts() {
		final PopupHelper popupHelper = new PopupHelper(this);
		accountAdapter = new UserAutoViewAdapter(this.context);
		accountAdapter.setDelOnClickListener(new UserAutoViewAdapter.DelOnClickListener() {
			@Override
			public void delOnClick(View v, int pos) {
				// The name is read from the adapter list before removal; it is then removed from
				// the stored map, the map is saved, and the popup closes.
				String name = accountAdapter.mList.get(pos);
				UNamePwdMap uNamePwdMap = accountStore.getAccounts();
				uNamePwdMap.mUNamepwdMap.remove(name);
				accountStore.saveAccounts(uNamePwdMap);
				accountAdapter.mList.remove(name);
				accountAdapter.notifyDataSetChanged();
				popupHelper.dismiss();
			}
		});
		savedAccounts = new ArrayList<>();
		savedPasswords = accountStore.getAccounts().mUNamepwdMap;
		Iterator<String> iter = savedPasswords.keySet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			savedAccounts.add(key);
		}
		accountAdapter.mList.addAll(savedAccounts);
		popupHelper.setAdapter(accountAdapter, new PopupHelper.PopupCallback() {
			@Override
			public void onCallBack(Object result, int pos) {
				String name = accountAdapter.mList.get(pos);
				accountEdit.setText(""+name);
				String password = accountStore.getAccounts().mUNamepwdMap.get(name);
				accountPasswordEdit.setText(""+password);
			}
		});
		popupHelper.showBelow(findViewById(IdRes.accountInputRow), accountListAnchor, new PopupHelper.PopupDismissListener() {
			@Override
			public void onDismiss() {
				accountListSwitch.setStatus(SwitchImg.HIDE);
			}
		});
	}

	/**
	 * Reached only from a successful phone bind in the home flow. Back and close are hidden and
	 * back presses are ignored, so the confirm button, which starts a login with the bound phone
	 * and password and finishes, is the only way on.
	 */
	private void showBindSuccess() {
		bindSuccessView = findViewById(IdRes.bindSuccessLayout);
		((TextView)findViewById(IdRes.bindSuccessText)).setVisibility(View.VISIBLE);
		((TextView)findViewById(IdRes.bindSuccessHint)).setVisibility(View.GONE);
		((Button)findViewById(IdRes.bindSuccessConfirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ActivityLauncher((Activity) TouristActivity.this.context).startLoginWithAccount(
						callingPid, username, password);
				finish();
			}
		});
		currentPanel = MODE_BIND_SUCCESS;
		bindSuccessView.setVisibility(View.VISIBLE);
		enterAnimation = AnimationUtils.loadAnimation(this, AnimationIds.forwardExit);
        exitAnimation = AnimationUtils.loadAnimation(this, AnimationIds.forwardEnter);
		bindSuccessView.setAnimation(exitAnimation);
		phoneBindPanel.setAnimation(enterAnimation);
		enterAnimation.start();
		exitAnimation.start();
		titleText.setText(StringIds.bindSuccessTitle);
		backButton.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		phoneBindPanel.setVisibility(View.GONE);
	}

	/**
	 * Binds the guest account to the entered username and password. On failure the bind is
	 * reported with its error code; code 500003 gets the bindConflictMessage text, and that code
	 * or either already-bound code shows a dialog while other codes show a toast.
	 */
	private void bindAccount(){
		username = accountEdit.getText().toString().trim();
		password = accountPasswordEdit.getText().toString().trim();
		String authCode = (touristUser != null)? touristUser.access_token : "";
		// This uid only labels the failure report; the success path uses the uid of the saved
		// user.
		String uid = (touristUser != null)? String.valueOf(touristUser.uid) : "";
		ApiClient.bindAccount(username, password, authCode, new SimpleTaskCallBackListener(context) {

			@Override
			public void onFailed(Bundle data) {
				int code = data.getInt("e_code", -1);
				String message = data.getString("message");
				loginRecorder = new CollectApi(context, uid);
				loginRecorder.reportBind(1, username, 0, code);
				if(code == 500003){
					message = getString(StringIds.bindConflictMessage);
				}
				if(code == 500003 || code == ValreLiaExceptionCode.E_TOURIST_HAS_BEAN_BINDED ||code == ValreLiaExceptionCode.E_CALRAVIK_HAS_BEAN_BINDED) {
					ConfirmDialog confirmDialog = new ConfirmDialog(TouristActivity.this, false);
					confirmDialog.show();
					confirmDialog.setMessage(message);
				} else {
					ToastUtils.show(context, message);
				}
			}

			@Override
			public void onSuccess(Bundle data) {
				// The guest session and store are cleared before the null check on auth, so they
				// are gone even when that check returns early.
				LoginSessionManager.getInstance().clearTouristSession();
				userStore.clear();
				ValreLiaAuth auth = data.getParcelable("auth");
				if (auth == null) return;
				loginRecorder = new CollectApi(context, auth.uid);
				loginRecorder.reportBind(0, username, 0, 0);
				// Both the login result and the third-party session are saved before LoginUser is
				// read, so savedUser reflects the account just bound.
				LoginSessionManager.getInstance().saveLoginResult(auth, username, password);
				UserParcelable parsedUser = new UserParcelable();
				parsedUser.username = username;
				parsedUser.password = password;
				LoginSessionManager.getInstance().saveThirdPartySession(parsedUser, auth);
				LoginUser loginUser = new LoginUser(context);
				UserParcelable savedUser = loginUser.getUser();
				String uid = String.valueOf(savedUser.uid);
				String nickname = "";
				if(!TextUtils.isEmpty(savedUser.nickname)) {
					nickname = savedUser.nickname;
				} else {
					nickname = uid;
				}
				String name = savedUser.username;
				if (!TextUtils.isEmpty(name)) {
					name = savedUser.username;
				} else {
					name = nickname;
				}
				String message = getResources().getString(StringIds.loginSuccess);
				ToastUtils.show(context, message);
				if (resultMode == STATE_HOME){
					JSONObject result = new JSONObject();
					try {
						result.put("result", "1");
						result.put("uid", uid);
						result.put("username", name);
						result.put("nickname", nickname);
						result.put("access_token", savedUser.access_token);
						result.put("expire_times", savedUser.expire_in);
						result.put("refresh_token", savedUser.refresh_token);
					} catch (Exception e) {
						LogUtils.printExceptionStackTrace(e);
					}
					returnLoginResult(result);
				} else if (resultMode == STATE_TOURIST_PAY) {
					PayRequestHelper.startForeignPay(TouristActivity.this, intentExtras);
					finish();
				}
			}
		});
	}

	/**
	 * Binds the entered phone to the guest account. countryCodeText must hold "+" followed by
	 * digits: "+44" is parsed to 44 and mapped through CountryCodeUtils.getCountryId, and any
	 * other text makes Integer.parseInt throw. The guest token is read from touristUser.
	 */
	private void bindPhone(){
		username = phoneEdit.getText().toString().trim();
		String code = String.valueOf(CountryCodeUtils.getCountryId(Integer.parseInt(countryCodeText.getText().
				toString().replace("+", ""))));
		String authCode = smsCodeEdit.getText().toString().trim();
		String token = touristUser.access_token;
		password = phonePasswordEdit.getText().toString().trim();
		ApiClient.bindPhone(username, code, authCode, token, password, new SimpleTaskCallBackListener(this.context) {
			@Override
			public void onFailed(Bundle data) {
				final int code = data.getInt("e_code", -1);
				final String message = data.getString("message");
				ToastUtils.show(context, message);
				loginRecorder = new CollectApi(context);
				loginRecorder.reportPhoneBind(1, username, code);
			}

			@Override
			public void onSuccess(Bundle data) {
				LoginSessionManager.getInstance().clearTouristSession();
				userStore.clear();
				// Only acts when the phone panel is showing. The home flow saves the new account
				// and shows the bind-success panel; the pay flow logs in with the new credentials
				// and then starts the payment.
				if (currentPanel == STATE_PHONE_BIND && resultMode == STATE_HOME) {
					// the set-password step reads the bound account's uid from LoginUser
					LoginSessionManager.getInstance().saveLoginResult(data.getParcelable("auth"), username, password);
					loginRecorder = new CollectApi(context);
					loginRecorder.reportPhoneBind(0, username, 0);
					showBindSuccess();
				} else if (currentPanel == STATE_PHONE_BIND && resultMode == STATE_TOURIST_PAY) {
					ApiClient.login(username, password, "", "", new SimpleTaskCallBackListener(context) {
						@Override
						public void onFailed(Bundle data) {
							int code = data.getInt("e_code", -1);
							data.getString("message");
							String notifyMessage = getResources().getString(StringIds.loginFailedPrefix);
							ToastUtils.show(context, notifyMessage + code);
							// Failure reporter built from SdkConfig values, which onCreate copies
							// from the extras.
							loginRecorder = new CollectApi(context, SdkConfig.serverId, SdkConfig.merchantId,
									SdkConfig.appId, "", SdkConfig.reportSource, SdkConfig.reportScene, SdkConfig.channel,
									SdkConfig.reportExtra);
							loginRecorder.reportLogin(1, username, 0, code);
							// Whether a cancel result is returned depends on currentPanel inside
							// notifyLoginCancelled.
							notifyLoginCancelled();
						}

						@Override
						public void onSuccess(Bundle data) {
							ValreLiaAuth auth = data.getParcelable("auth");
							if (auth == null) return;
							LoginSessionManager.getInstance().saveLoginResult(auth, username, password);
							UserParcelable parsedUser = new UserParcelable();
							parsedUser.username = username;
							parsedUser.password = password;
							LoginSessionManager.getInstance().saveThirdPartySession(parsedUser, auth);
							PayRequestHelper.startForeignPay(TouristActivity.this, intentExtras);
							finish();
						}
					});
				}
			}
		});
	}

	/**
	 * Returns a cancel result with result -1 and error_code 6001 and finishes, but only when
	 * currentPanel is MODE_TOURIST_UPGRADE or STATE_TOURIST_PAY; on any other panel nothing
	 * happens and the activity stays open.
	 */
	private void notifyLoginCancelled() {
		if(currentPanel == MODE_TOURIST_UPGRADE || currentPanel == STATE_TOURIST_PAY) {
			JSONObject result = new JSONObject();
			try {
				result.put("result", -1);
				result.put("error_msg", getResources().getString(StringIds.loginCancelled));
				result.put("error_code", 6001);
			} catch (Exception e) {
				LogUtils.printExceptionStackTrace(e);
			}
			returnLoginResult(result);
		}
	}

	/**
	 * The country id is computed on the calling thread before the task starts, so a non-numeric
	 * code throws there. The SMS request runs in doInBackground, and toasts go through
	 * publishProgress so they show on the main thread.
	 */
	protected void requestSmsCode(final TextView view, final String captchaCode, final String captchaToken) {
		final String phone = view.getText().toString().trim();
		final String code = String.valueOf(CountryCodeUtils.getCountryId(Integer.parseInt(countryCodeText
				.getText().toString().replace("+", ""))));
		new AsyncTask<String, String, String>() {

			@Override
			protected void onProgressUpdate(String... result) {
				// Guards against a null progress array.
				if (result == null) return;
				ToastUtils.show(context, result[0]);
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					SmsRequester.sendSmsCode(context, phone, code, captchaCode, captchaToken);
					publishProgress(new String[] { getResources().getString(StringIds.smsCodeSent) });
					Message smsMessage = new Message();
					smsMessage.what = 1002;
					// The message makes messageHandler call showPhoneBindPanel on the main thread.
					messageHandler.sendMessage(smsMessage);
					if (view == phoneEdit && countDownHelper != null) {
						countDownHelper.start();
					}
				} catch (ValreLiaExceptionCode e) {
					// Error -105 posts what 1001 and returns with no toast.
					if (e.mCode == -105) {
						Message checkMessage = new Message();
						checkMessage.what = 1001;
						messageHandler.sendMessage(checkMessage);
						return null;
					}
					int code = e.mCode;
					String message = e.getMessage();
					// A code of -1 keeps the exception's own message; any other code is mapped by
					// getErrorMessage. Both are shown after the smsCodeFailedPrefix text.
					if (e.mCode != -1)
						message = ValreLiaExceptionCode.getErrorMessage(code);
					publishProgress(new String[] { getResources().getString(StringIds.smsCodeFailedPrefix) + message });
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs after every outcome, including the -105 early return, so the send button is
				// always clickable again.
				ProgressDialogUtils.dismiss();
				sendCodeButton.setClickable(true);
			}
		}.execute(new String[0]);
	}

	/**
	 * Stores the result string under callingPid and then wakes any threads waiting on the lock
	 * registered for that pid. notifyAll must be called while holding the lock, hence the
	 * synchronized block. With no lock registered, lockObj is null, the synchronized statement
	 * throws, and the catch prints it. A null result leaves results unchanged but still wakes
	 * waiters, and the activity always finishes.
	 */
	protected void returnLoginResult(JSONObject result) {
		if (result != null) {
			ActivityLauncher.results.put(callingPid, result.toString());
		}

		Integer lockObj = ActivityLauncher.pendingLocks.get(callingPid);
		try {
			synchronized (lockObj) {
				lockObj.notifyAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}

	/**
	 * Forwards results from activities started by the social login so loginManager can complete
	 * them through its callbacks; the returned flag is not used.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (loginManager.handleActivityResult(requestCode, resultCode, data, false)) {

		}
	}

	/**
	 * Checks run in this order: bind success ignores the press; a resultMode of STATE_LOGIN only
	 * shows a toast; the account panel goes back to the pay or home panel according to resultMode;
	 * the phone panel goes to the account panel. Any other panel, including home and pay, returns
	 * the guest account as the login result and finishes.
	 */
	@Override
	public void onBackPressed() {
		if (currentPanel == MODE_BIND_SUCCESS) return;
		if (resultMode == STATE_LOGIN) {
			ToastUtils.showRes(context, StringIds.cannotGoBack);
			return;
		}
		else if (currentPanel == STATE_ACCOUNT_BIND && resultMode == STATE_TOURIST_PAY) {
			showTouristPayPanel();
		}
		else if (currentPanel == STATE_ACCOUNT_BIND && resultMode == STATE_HOME) {
			showTouristHome();
		}
		else if(currentPanel == MODE_TOURIST_LOGIN || currentPanel == MODE_TOURIST_PAY) {
			showPhoneBindPanel();
		} else if (currentPanel == MODE_TOURIST_UPGRADE) {
			notifyLoginCancelled();
		}
		else if (currentPanel == STATE_PHONE_BIND) {
			showAccountBindPanel();
		} else {
			touristUser = userStore.getTouristUser();
			JSONObject result = new JSONObject();
			String uid = String.valueOf(touristUser.uid);
			String accessToken = touristUser.access_token;
			String expireTime = String.valueOf(touristUser.expire_in);
			// refresh_token is filled with the guest access token.
			String refreshToken = touristUser.access_token;
			// For a guest with an empty nickname and uid 42, both username and nickname become
			// "42".
			String nickname = "";
			if(!TextUtils.isEmpty(touristUser.nickname)) {
				nickname = touristUser.nickname;
			} else {
				nickname = "" + touristUser.uid;
			}
			try {
				result.put("result", "1");
				result.put("uid", uid);
				result.put("username", nickname);
				result.put("nickname", nickname);
				result.put("access_token", accessToken);
				result.put("expire_times", expireTime);
				result.put("refresh_token", refreshToken);
			} catch (JSONException e) {
				LogUtils.printExceptionStackTrace(e);
			}
			returnLoginResult(result);
		}
	}

	/**
	 * Finishes at once when ValreLia.getInstance() is null, before any layout is set. Otherwise it
	 * builds the stores and panels, picks the first panel from the "intent" extra, copies the SDK
	 * config, and wires the password panel and social login buttons.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ValreLia.getInstance() == null) {
			finish();
			return;
		}
		setContentView(LayoutRes.touristActivity);
		accountListAnchor = findViewById(IdRes.accountListParent);
		userStore = new TouristUser(this.context);
		accountStore = new AccountStore(this.context);
		formContainer = findViewById(IdRes.formContainer);
		touristHomePanel = findViewById(IdRes.touristHomePanel);
		phoneBindPanel = findViewById(IdRes.phoneBindPanel);
		accountBindPanel = findViewById(IdRes.accountBindPanel);
		bindPanel = findViewById(IdRes.bindPanel);
		touristPayPanel = findViewById(IdRes.touristPayPanel);
		bindSuccessPanel = findViewById(IdRes.bindSuccessPanel);
		countryPickerView = findViewById(IdRes.countryPicker);
		countryPickerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCountryCodePicker();
			}
		});
		countryCodeText = (TextView)findViewById(IdRes.countryCodeText);
		backButton = (ImageButton)findViewById(IdRes.backButton);
		closeButton = (ImageButton)findViewById(IdRes.closeButton);
		titleText = (TextView)findViewById(IdRes.titleText);
		backButton.setVisibility(View.GONE);
		formContainer.setVisibility(View.GONE);
		isTourist = ApiConfig.getInstance().isTouristEnabled();
		intentExtras = getIntent().getExtras();

		if (intentExtras != null) {
			// When extras are present they must carry an "intent" string, since equals is called
			// on it; "tourist" opens the home panel and "touristpay" the pay panel.
			String intentvalue = intentExtras.getString("intent");
			if (intentvalue.equals("tourist")) {
				logoutText = (TextView) findViewById(IdRes.logoutText);
				touristNameText = (TextView) findViewById(IdRes.touristNameText);
				changeAccountText = (TextView) findViewById(IdRes.changeAccountText);
				upgradeButton = (Button) findViewById(IdRes.upgradeButton);
				touristUser = userStore.getTouristUser();
				if (touristUser != null) {
					String name = "";
					if (!TextUtils.isEmpty(touristUser.nickname)) {
						name = touristUser.nickname;
					} else {
						name = "" + touristUser.uid;
					}
					touristNameText.setText(name);
				}
				logoutText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Logs out and restarts login for the same pid, finishing without writing
						// a result through returnLoginResult.
						LoginChecker.loginout(context);
						ActivityLauncher activityLauncher = new ActivityLauncher((Activity) TouristActivity.this.context);
						activityLauncher.restartLogin(callingPid);
						finish();
					}
				});
				changeAccountText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Changing account goes through onBackPressed, which from the home panel
						// returns the guest login result.
						onBackPressed();
					}
				});
				upgradeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAccountBindPanel();
					}
				});
				showTouristHome();
			} else if (intentvalue.equals("touristpay")) {
			    showTouristPayPanel();
            }
			// Copies config into static SdkConfig fields that later failure reports read, and
			// reads callingPid. Both run after the first panel is shown, which is fine because
			// they are only used after a user action.
			try {
				SdkConfig.appId = intentExtras.getString("appId");
				SdkConfig.channel = intentExtras.getString("channel");
				SdkConfig.serverId = intentExtras.getString("serverId");
				SdkConfig.merchantId = intentExtras.getString("merchantId");
				SdkConfig.key = intentExtras.getString("key");
				SdkConfig.appKey = intentExtras.getString("appKey");
				callingPid = intentExtras.getInt("CallingPid");
			} catch (Exception e) {
				LogUtils.printExceptionStackTrace(e);
			}
			// Close runs the back-press logic while back sends a cancel result; both are wired
			// only when extras exist.
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					notifyLoginCancelled();
				}
			});
		}
		// The password panel is wired whether or not extras are present.
		passwordPanel = findViewById(IdRes.passwordPanel);
		passwordDonePanel = findViewById(IdRes.passwordDonePanel);
		newPasswordEdit = (EditText)findViewById(IdRes.newPasswordInput);
		confirmPasswordEdit = (EditText)findViewById(IdRes.confirmPasswordInput);
		submitPasswordButton = (Button)findViewById(IdRes.submitPasswordButton);
		clearNewPasswordButton = (ImageButton)findViewById(IdRes.clearNewPassword);
		clearConfirmPasswordButton = (ImageButton)findViewById(IdRes.clearConfirmPassword);
		skipButton = (Button)findViewById(IdRes.skipButton);
		newPasswordEdit.addTextChangedListener(new ViewHelper.ClearButtonWatcher(clearNewPasswordButton));
		newPasswordEdit.setOnTouchListener(new ViewHelper.TouchClearListener
				(newPasswordEdit, clearNewPasswordButton));
		newPasswordEdit.setOnFocusChangeListener(new ViewHelper.FocusClearListener(clearNewPasswordButton));
		confirmPasswordEdit.addTextChangedListener(new ViewHelper.ClearButtonWatcher(clearConfirmPasswordButton));
		confirmPasswordEdit.setOnTouchListener(new ViewHelper.TouchClearListener
				(confirmPasswordEdit, clearConfirmPasswordButton));
		confirmPasswordEdit.setOnFocusChangeListener(new ViewHelper.FocusClearListener(clearConfirmPasswordButton));
		clearNewPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newPasswordEdit.setText("");
			}
		});
		clearConfirmPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmPasswordEdit.setText("");
			}
		});
		submitPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ViewHelper.checkPasswordInput(TouristActivity.this.context,
						newPasswordEdit, confirmPasswordEdit)) {
					submitAccountPassword();
				}
			}
		});
		// From the phone panel, skipping starts a login with the bound phone and password and
		// finishes. In MODE_TOURIST_UPGRADE it logs in with the last credentials and then starts
		// the payment; on any other panel the tap does nothing.
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(currentPanel == STATE_PHONE_BIND) {
					new ActivityLauncher((Activity)TouristActivity.this.context).startLoginWithAccount(callingPid, username, password);
					finish();
				} else if (currentPanel == MODE_TOURIST_UPGRADE) {
					ApiClient.login(username, password, "", "", new SimpleTaskCallBackListener(context){

						@Override
						public void onFailed(Bundle data) {
							int code = data.getInt("e_code", -1);
							data.getString("message");
							String notifyMessage = getResources().getString(StringIds.loginFailedPrefix);
							ToastUtils.show(context, notifyMessage + code);
							loginRecorder = new CollectApi(context, SdkConfig.serverId, SdkConfig.merchantId,
									SdkConfig.appId, "", SdkConfig.reportSource, SdkConfig.reportScene, SdkConfig.channel,
									SdkConfig.reportExtra);
							loginRecorder.reportLogin(1, username, 0, code);
							notifyLoginCancelled();
						}

						@Override
						public void onSuccess(Bundle data) {
							ValreLiaAuth auth = data.getParcelable("auth");
							if (auth == null) return;
							LoginSessionManager.getInstance().saveLoginResult(auth, username, password);
							UserParcelable parsedUser = new UserParcelable();
							parsedUser.username = username;
							parsedUser.password = password;
							LoginSessionManager.getInstance().saveThirdPartySession(parsedUser, auth);
							PayRequestHelper.startForeignPay(TouristActivity.this, intentExtras);
							finish();
						}
					});
				}
			}
		});
		// Handles social login outcomes. Success goes to onLoginSuccess with the login type.
		// Failure is reported with the guest uid when known, the platform session for that type is
		// logged out, and conflict codes get a dialog as in bindAccount.
		loginManager = new LoginDispatcher(this, new LoginDispatcher.LoginCallback() {

			@Override
			public void doBeforeLogin() {

			}

			@Override
			public void doAfterLoginSuccess(Bundle bundle, int type) {
				ValreLiaAuth auth = bundle.getParcelable("auth");
				onLoginSuccess(auth, type);
			}

			@Override
			public void doAfterLoginFail(Bundle bundle, int type) {
				int code = bundle.getInt("e_code", -1);
		        String message = bundle.getString("message");
				loginRecorder = new CollectApi(context, touristUser!=null?String.valueOf(touristUser.uid):"");
				loginRecorder.reportBind(1, "", type, code);
		        loginManager.logoutByType(type);
		        if(code == 500003){
			        message = getString(StringIds.bindConflictMessage);
		        }
		        if(code == 500003 || code == ValreLiaExceptionCode.E_TOURIST_HAS_BEAN_BINDED ||code == ValreLiaExceptionCode.E_CALRAVIK_HAS_BEAN_BINDED) {
		            ConfirmDialog confirmDialog = new ConfirmDialog(TouristActivity.this, false);
		            confirmDialog.show();
			        confirmDialog.setMessage(message);
		        } else {
		            ToastUtils.show(context, message);
		        }
			}
		});
		// The two social-login views are bound to login types 1 and 0.
		View googleBtn = findViewById(IdRes.googleLogin);
		loginManager.bindLoginClick(true, 1, googleBtn);
		View facebookBtn = findViewById(IdRes.facebookLogin);
		loginManager.bindLoginClick(true, 0, facebookBtn);
	}

	/**
	 * Removes pending handler messages so a finished SMS request cannot call showPhoneBindPanel on
	 * a destroyed activity, and cancels the countdown timer.
	 */
	@Override
	protected void onDestroy() {
		ProgressDialogUtils.dismiss();
		if (messageHandler != null){
			messageHandler.removeCallbacksAndMessages(null);
		}
		if (countDownHelper != null) {
			countDownHelper.cancel();
			countDownHelper = null;
		}
		super.onDestroy();
	}
}
