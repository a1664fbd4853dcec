/*
 * Displays the time-based password and a countdown to its next change. onCreateView retries until
 * the seed is available, takes the period length from its first step byte, shows the current
 * password and starts clockTask, which posts message 10000 to CenterHandler every 50 ms from a
 * background thread. Each tick redraws the countdown and progress bar, and a drop in the progress
 * percentage marks a new period and regenerates the password. The task is also stored in
 * ApplicationContext.passwordTask, and onDestroyView cancels it. The sync button only plays a
 * rotation animation.
 */
package cn.fenvibex.yuntoken.challenge.appV2.view.fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.fenvibex.yuntoken.challenge.appV2.R;
import cn.com.cydanex.token.lg.impl.BUtil;
import cn.fenvibex.yuntoken.challenge.appV2.util.ConfUtil;
import cn.fenvibex.yuntoken.challenge.appV2.util.SystemAttributes;
import cn.fenvibex.yuntoken.challenge.appV2.view.ApplicationContext;
import cn.com.cydanex.mobile.core.MobileCore;
import cn.fenvibex.yuntoken.core.impl.AndroidSysUtil;
import cn.com.cydanex.mobile.core.impl.MobileCoreImpl;
import cn.com.cydanex.mobile.core.impl.PdataWarpper;

import java.util.Date;
import java.util.concurrent.Executors;

public class PwdFragment extends Fragment implements View.OnClickListener {
	CenterHandler centHandler;
	public TextView clock;
	private clockTask ct;
	private SharedPreferences sp;
	public LinearLayout dyps;
	private LinearLayout synOperView;
	private ImageView syncImage;
	public MobileCore mc;
	public ProgressBar timecount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tabbed_main_pwdpage, container, false);
		synOperView = (LinearLayout) view.findViewById(R.id.main_sync);
		synOperView.setOnClickListener(this);
		syncImage = (ImageView) view.findViewById(R.id.sync_image);
		clock = (TextView) view.findViewById(R.id.clock);
		sp = ApplicationContext.getContext().getSharedPreferences(ConfUtil.APP_SP_KEY, 0);
		dyps = (LinearLayout) view.findViewById(R.id.dyps);
		timecount = (ProgressBar) view.findViewById(R.id.timecount);
		timecount.setMax(100);
		PdataWarpper mdw = null;
		// Blocks the UI thread, calling getSeed again until it returns a non-null seed.
		while (mdw == null) {
			mdw = new AndroidSysUtil().getSeed();
		}
		Log.d(SystemAttributes.APP_LOG_KEY, BUtil.getHexString(mdw.getStep()));
		// Masking with 0xff reads the byte as unsigned, 0 to 255 seconds; for example, a byte of
		// 0x1E gives a 30-second period.
		centHandler = new CenterHandler(mdw.getStep()[0] & 0xff);
		mc = new MobileCoreImpl();
		setPassword(mc.genTPass());
		ct = new clockTask();
		// Stored in a static field so code outside this fragment can reach the running task.
		ApplicationContext.passwordTask = ct;
		ct.executeOnExecutor(Executors.newCachedThreadPool(), centHandler);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ct.cancel(true);
	}
	
	/**
	 * Writes only if the password length matches the number of child TextViews, putting one
	 * character in each and resetting its colour to white; on a mismatch the error is logged and
	 * the old digits stay.
	 */
	private void setPassword(String pin) {
		int length = pin.length();
		int count = dyps.getChildCount();
		if (count != length) {
			Log.e(SystemAttributes.APP_LOG_KEY, "界面设定与密码长度不符！count=" + count + "length=" + length);
			return;
		}
		for (int i = 0; i < count; i++) {
			TextView tv = (TextView) dyps.getChildAt(i);
			tv.setText(pin.substring(i, i+1));
			((TextView) dyps.getChildAt(i)).setTextColor(Color.WHITE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_sync:
			// Spins the sync icon once, 360 degrees about its centre over 1000 ms; this click does
			// nothing else.
			AnimationSet animationSet = new AnimationSet(true);
			RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(1000);
			animationSet.addAnimation(rotateAnimation);
			syncImage.startAnimation(animationSet);
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the handler with the same seed lookup if it is missing, so the send below
		// always has a target.
		if (centHandler == null) {
			PdataWarpper mdw = null;
			while (mdw == null) {
				mdw = new AndroidSysUtil().getSeed();
			}
			Log.d(SystemAttributes.APP_LOG_KEY, BUtil.getHexString(mdw.getStep()));
			centHandler = new CenterHandler(mdw.getStep()[0] & 0xff);
		}
		// Sends one tick at once so the countdown and digits refresh on return without waiting for
		// the background loop.
		centHandler.sendEmptyMessage(10000);
	}
	
	class CenterHandler extends Handler{
		
		int step = 30;
		
		public CenterHandler(int step) {
			super();
			Log.d(SystemAttributes.APP_LOG_KEY, "Start TickTock Handler, step = " + step);
			this.step = step;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 10000) {
				long now = new Date().getTime();
				// For example, step 30 and 29,500 ms into the period gives ttl 29500 and 30 - 29 =
				// 1, shown as "02"; at ttl 0 the text reads "31".
				long ttl = now % (step * 1000);
				//显示令牌变化
				changeTextColor(5, 7, clock, 
						"动态口令\ufe63" + autoGenericCode(step-ttl/1000+"", 2)+"秒后改变");
				// Percentage of the period elapsed, from 0 up to just under 100; the first tick
				// after a boundary gives a value below lastper, which triggers a new password.
				float nowper = (ttl * 100L)/(step * 1000.0f);
				if (nowper < lastper) {
					setPassword(mc.genTPass());
				}
				lastper = nowper;
				timecount.setProgress((int) nowper);// 设置进度条
			}
		}
		/**
		 * Zero at start so the first tick handled by a new handler never regenerates the password.
		 */
		float lastper = 0f;
	}
	
	//改变文字颜色
	public void changeTextColor(int start, int end, TextView num,String value){
	    // Colours the characters from start to end - 1, which after the five-character prefix are
	    // the two countdown digits; a three-digit count, possible once step is 99 or more, is only
	    // partly coloured.
	    SpannableStringBuilder style=new SpannableStringBuilder(value);
	    style.setSpan(new ForegroundColorSpan(Color.parseColor("#FEB900")),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    num.setText(style);
	}
	
	
	/**
	 * Adds one to the parsed number and left-pads it with zeros to num digits; longer numbers are
	 * not cut.
	 */
	private String autoGenericCode(String code, int num) {
		int result = Integer.parseInt(code) + 1; // 在code中加1，获得新的code
		return String.format("%0" + num + "d", result);
	}
	
	class clockTask extends AsyncTask<Handler, Object, Object> {
		@Override
		protected Object doInBackground(Handler... params) {
			// Runs until cancel is called; each pass is one 50 ms sleep followed by one message to
			// the handler passed to executeOnExecutor.
			while (!isCancelled()) {
				try {
					Thread.sleep(50);//每0.05秒刷新一次
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 新线程中访问主线程方法
				params[0].sendEmptyMessage(10000);
			}
			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.d("jdoe", "----------cancle掉了");
		}
	}
}
