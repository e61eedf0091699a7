/*
 * Base screen that other activities extend, giving them background image loading and a tap-outside
 * guard. doGetCaptcha and loadImage each run one AsyncTask: the network call happens in
 * doInBackground, failures are logged there, and onPostExecute puts the bitmap into the ImageView
 * on the main thread. onTouchEvent consumes an ACTION_DOWN that lands outside the decor view by
 * more than the window touch slop, so the default Activity handling never sees it. showAgreement
 * opens the agreement screen.
 */
package com.valrelia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.core.SmsRequester;
import com.valrelia.android.utils.ImageUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.ResourceIds;
import com.valrelia.android.utils.ToastUtils;

public class BaseActivity extends FragmentActivity {

	public final String STATUS_RESET_PWD = "1";
	public final String STATUS_NO_RESET_PWD = "";

	/**
	 * Set when the instance is constructed; the tasks below use it as their Context.
	 */
	public Context mContext = BaseActivity.this;

	public Animation anim_to_left, anim_from_right;

	// 获取验证码
	public void doGetCaptcha(final ImageView imgCaptcha) {
		// The view arrives through execute and is kept in a field by doInBackground; a failed
		// request returns null, and that null is still handed to ImageUtils.setBitmap.
		AsyncTask<View, String, Bitmap> task = new AsyncTask<View, String, Bitmap>() {

			private ImageView imgCaptcha;

			@Override
			protected Bitmap doInBackground(View... params) {
				imgCaptcha = (ImageView) params[0];
				try {
					return SmsRequester.getCaptcha(mContext);
				} catch (ValreLiaExceptionCode e) {
					LogUtils.printExceptionStackTrace(e);
					int errorCode = e.mCode;
					String errormsg = e.getMessage();
					// A code of -1 keeps the exception's own message; any other code is replaced
					// by the text looked up for that code.
					if (e.mCode != (-1)) {
						errormsg = ValreLiaExceptionCode
								.getErrorMessage(errorCode);
					}
					// publishProgress carries the message to onProgressUpdate, which runs on the
					// main thread where the toast can be shown.
					publishProgress(getString(ResourceIds.StringIds.captchaFailed)
							+ errormsg);
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				showToast(values);
			}

			protected void showToast(String... values) {
				// Only the first value is shown.
				if (values == null) {
					return;
				}
				ToastUtils.show(mContext, values[0]);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				ImageUtils.setBitmap(imgCaptcha, result);
			}
		};
		task.execute(imgCaptcha);
	}

	/**
	 * Loads uriString into target off the main thread. If the load fails, defaultImageResId is shown
	 * instead. If that id is 0, the view is left as it was.
	 */
	protected void loadImage(final ImageView target, final String uriString,
			final int defaultImageResId) {
		// Nothing here calls publishProgress, so errors are only logged and onProgressUpdate is
		// not reached; a null result from doInBackground is the failure signal for showBitmap.
		AsyncTask<View, String, Bitmap> task = new AsyncTask<View, String, Bitmap>() {

			private ImageView imageView;

			@Override
			protected Bitmap doInBackground(View... params) {
				imageView = (ImageView) params[0];
				try {
					return SmsRequester.loadBitmap(mContext, uriString);
				} catch (ValreLiaExceptionCode e) {
					int errorCode = e.mCode;
					String errormsg = e.getMessage();
					if (e.mCode != (-1)) {
						errormsg = ValreLiaExceptionCode
								.getErrorMessage(errorCode);
					}
					LogUtils.printExceptionStackTrace(e);
				}
				return null;
			}

			@Override
			protected void onProgressUpdate(String... values) {
				showToast(values);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				showBitmap(result);
			}

			protected void showToast(String... values) {
				if (values == null) {
					return;
				}
				ToastUtils.show(mContext, values[0]);
			}

			protected void showBitmap(Bitmap result) {
				if (result != null) {
					ImageUtils.setBitmap(imageView, result);
				} else if (defaultImageResId != 0) {
					imageView.setImageResource(defaultImageResId);
				}
			}
		};
		task.execute(target);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the initial press is checked, so later events of the same gesture still reach the
		// superclass.
		if (event.getAction() == MotionEvent.ACTION_DOWN
				&& isTouchOutsideWindow(this, event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}

	private boolean isTouchOutsideWindow(Activity activity, MotionEvent event) {
		// Coordinates are relative to the window; with a decor width of 1080 and a slop of 16, x =
		// 1097 counts as outside while x = -10 still counts as inside.
		int ex = (int) event.getX();
		int ey = (int) event.getY();
		int slop = ViewConfiguration.get(activity).getScaledWindowTouchSlop();
		View decorView = activity.getWindow().getDecorView();
		if (ex < (-slop) || ey < (-slop) || ex > (decorView.getWidth() + slop)
				|| ey > (decorView.getHeight() + slop)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Opens the agreement screen with no extras.
	 */
	public void showAgreement() {
		Intent i = new Intent(mContext, ValreLiaAgreementActivity.class);
		startActivity(i);
	}
}
