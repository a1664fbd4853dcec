/*
 * Launch gate that decides where the user goes on startup. With no stored seed it opens
 * InitActivity; with a seed but no stored PIN it opens MainActivity directly; otherwise it shows a
 * PIN prompt. The button and the Enter key share one verification path in onClick, which keeps a
 * failure count and a lock deadline in the preferences opened in onCreate, so onCreate must run
 * before any check. A correct PIN clears the count and opens MainActivity.
 */
package cn.fenvibex.yuntoken.challenge.appV2.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.fenvibex.yuntoken.challenge.appV2.R;
import cn.fenvibex.yuntoken.challenge.appV2.util.ConfUtil;
import cn.fenvibex.yuntoken.challenge.appV2.util.SystemAttributes;
import cn.com.cydanex.mobile.core.MobileCore;
import cn.com.cydanex.mobile.core.impl.MobileCoreImpl;

public class PerloadActivity extends Activity implements View.OnClickListener, View.OnKeyListener {
	/**
	 * 密码区域
	 */
	LinearLayout pinlayout;
	/**
	 * 确认按钮
	 */
	Button per_ok;
	/**
	 * 密码输入框
	 */
	EditText per_pin;
	/**
	 * 应用数据持久化
	 */
	SharedPreferences sp;
	/**
	 * 屏幕键盘
	 */
	InputMethodManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perload);

		// Every key read here and in onClick lives in this one private preferences file, and sp
		// must be set before onClick can run.
		sp = this.getApplicationContext().getSharedPreferences(ConfUtil.APP_SP_KEY, MODE_PRIVATE);
		Log.d(SystemAttributes.APP_LOG_KEY, "Start application!");
		String pin = sp.getString("pin", null);
		String initcode = sp.getString("initcode", null);
		String sn = sp.getString("sn", null);
		String seedkey = sp.getString("pdata", null);

		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		pinlayout = (LinearLayout) findViewById(R.id.per_pinlayout);
		//判断是否初始化过(取种子密钥)
		if (seedkey != null) {
			//判断是否设置了密码
			if (pin == null || pin.equals("")) {
				//不需要验证本地密码
				pinlayout.setVisibility(View.INVISIBLE);
				// An empty string counts the same as a missing PIN, so a user who never set one
				// skips the prompt.
				startActivity(new Intent(PerloadActivity.this, MainActivity.class));
				PerloadActivity.this.finish();
			}
			//控件初始化
			per_ok = (Button) findViewById(R.id.per_ok);
			per_pin = (EditText) findViewById(R.id.per_pin);
			// The button and the Enter key on the field both end in onClick, so there is a single
			// verification routine.
			per_ok.setOnClickListener(this);
			per_pin.setOnKeyListener(this);
		} else {
			if (seedkey == null) {
				Log.d(SystemAttributes.APP_LOG_KEY, "seedkey is null");
			}
			// Only the seed decides whether setup is needed; a stored PIN without a seed still
			// goes to setup.
			pinlayout.setVisibility(View.INVISIBLE);
			startActivity(new Intent(PerloadActivity.this, InitActivity.class));
			PerloadActivity.this.finish();
		}
	}

	/**
	 * 验证按钮点击事件
	 *
	 * @param v 按钮对应的View
	 */
	@Override
	public void onClick(View v) {
		String pin = per_pin.getText().toString();
		MobileCore mobileCore = new MobileCoreImpl();
		// Counters are stored as strings and parsed here. With the default maximum of -1 and a
		// count of 0, the check 0 < -1 fails, so the first wrong PIN goes straight to the lock
		// branch.
		int maxerrcount = Integer.parseInt(sp.getString("max_err_count", "-1"));
		int curerrcount = Integer.parseInt(sp.getString("cur_err_count", "0"));
		Log.e(SystemAttributes.APP_LOG_KEY, "maxerr=" + maxerrcount);

		//检查本地密码锁定情况
		String lockuntil = sp.getString("lock_until", "null");
		Log.e(SystemAttributes.APP_LOG_KEY, "lockuntil=" + lockuntil);
		// The literal string "null" is the default and marks that no lock deadline was ever
		// stored.
		if (!lockuntil.equals("null")) {
			long until = Long.parseLong(lockuntil);
			long now = System.currentTimeMillis();
			Log.e(SystemAttributes.APP_LOG_KEY, "now=" + now + " and until=" + until);
			// Remaining lock time is shown in whole minutes by integer division, e.g. 599000 ms
			// left gives 599 / 60 = 9 minutes.
			if (now < until) {
				//仍处于锁定状态
				Toast.makeText(PerloadActivity.this, "本地密码已被锁定，请" + (until - now) / 1000 / 60 + "分钟后再试", Toast.LENGTH_LONG).show();
				return;
			} else {
				//锁定已过期
				sp.edit().remove("lock_until").apply();
				// Once the deadline has passed, the deadline and the stored counter are reset and
				// the local count is zeroed, so this attempt starts fresh.
				sp.edit().putString("cur_err_count", "0").apply();
				curerrcount = 0;
			}
		}


		//实际验证
		if (mobileCore.verifyPin(pin)) {
			//删除错误次数统计
			sp.edit().remove("cur_err_count").apply();
			// The PIN is checked through MobileCore, not against the "pin" preference, which only
			// decides whether the prompt appears.
			startActivity(new Intent(PerloadActivity.this, MainActivity.class));
			PerloadActivity.this.finish();
		} else {
			//密码错误
			try {
				Log.e(SystemAttributes.APP_LOG_KEY, "curerr=" + curerrcount + " and maxerr=" + maxerrcount);
				// With a maximum of 3, failures raise the count to 1, 2 and 3 and show 2, 1 and 0
				// tries left. The fourth failure (3 < 3 is false) stores a deadline 600000 ms (ten
				// minutes) ahead and shows no message. The count is zeroed only when an expired
				// lock is cleared.
				if (curerrcount < maxerrcount) {
					//仍有尝试机会
					curerrcount++;
					Toast.makeText(PerloadActivity.this, "本地密码错误！还剩余"+(maxerrcount-curerrcount)+"次", Toast.LENGTH_SHORT).show();
					sp.edit().putString("cur_err_count", "" + curerrcount).apply();
				} else {
					//已达到最大失败次数限制，锁定10分钟
					long until = System.currentTimeMillis() + 600000L;
					sp.edit().putString("lock_until", "" + until).apply();
					return;
				}
			} catch (Exception e) {
				Log.e(SystemAttributes.APP_LOG_KEY, "pin码错误", e);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * 监听回车键，验证密码
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the key-down half of Enter triggers a check, so one press verifies once; returning
		// false still lets the field handle the key.
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			onClick(per_ok);
		}
		return false;
	}

	/**
	 * 监听软键盘隐藏(通过外部触屏点击)
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// Touches reach this handler only when no view consumed them, so tapping blank space hides
		// the soft keyboard of the focused view.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (PerloadActivity.this.getCurrentFocus() != null
					&& PerloadActivity.this.getCurrentFocus().getWindowToken() != null) {
				manager.hideSoftInputFromWindow(PerloadActivity.this.
								getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

}
