/*
 * Displays event-based one-time passwords for the current time period. On creation it reads a
 * period length from the seed, shows the password for event 0 and starts clockTask, a background
 * loop that posts message 10000 to CenterHandler every 50 ms. Each tick updates the countdown text
 * and progress bar; when the period wraps, event returns to 0 and the first password is shown
 * again. Tapping the digits or the next button advances event, up to 9, through showNextPassword,
 * and onDestroyView cancels the loop.
 */
package cn.fenvibex.yuntoken.challenge.appV2.view.fragment;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvibex.yuntoken.challenge.appV2.R;
import cn.fenvibex.yuntoken.challenge.appV2.util.ConfUtil;
import cn.fenvibex.yuntoken.challenge.appV2.util.SystemAttributes;
import cn.fenvibex.yuntoken.challenge.appV2.view.ApplicationContext;
import cn.com.cydanex.mobile.core.MobileCore;
import cn.fenvibex.yuntoken.core.impl.AndroidSysUtil;
import cn.com.cydanex.mobile.core.impl.MobileCoreImpl;
import cn.com.cydanex.mobile.core.impl.PdataWarpper;

import java.util.Date;
import java.util.concurrent.Executors;

public class EPwdFragment extends Fragment {
	CenterHandler centHandler;
	public TextView clock;
	private clockTask ct;
	private SharedPreferences sp;
	public LinearLayout dyps;
	private Activity act;
	private MobileCore mc;
	/**
	 * Index of the password within the current period, kept between 0 and 9 by showNextPassword
	 * and reset to 0 by CenterHandler at each period boundary.
	 */
	int event = 0;
	public ProgressBar timecount;
	private LinearLayout next;
	
	public EPwdFragment setAct(Activity act) {
		this.act = act;
		return this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tabbed_main_epwdpage, container, false);
		clock = (TextView) view.findViewById(R.id.clock);
		sp = ApplicationContext.getContext().getSharedPreferences(ConfUtil.APP_SP_KEY, 0);
		dyps = (LinearLayout) view.findViewById(R.id.dyps);
		dyps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextPassword();
			}
		});
		timecount = (ProgressBar) view.findViewById(R.id.timecount);
		timecount.setMax(100);
		next = (LinearLayout) view.findViewById(R.id.main_next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextPassword();
			}
		});
		PdataWarpper mdw = new AndroidSysUtil().getSeed();
		// The first step byte, masked with 0xff to read it as unsigned (0 to 255), is the period
		// length in seconds; a byte of -128 becomes 128.
		centHandler = new CenterHandler(mdw.getStep()[0] & 0xff);
		mc = new MobileCoreImpl();
		setPassword(mc.genTEPass(event));
		ct = new clockTask();
		// Each new fragment view starts its own thread pool; the handler passed here is the one
		// that receives the ticks.
		ct.executeOnExecutor(Executors.newCachedThreadPool(), centHandler);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// cancel(true) also interrupts the sleep, after which the loop sees isCancelled and ends.
		ct.cancel(true);
	}
	
	public void showNextPassword() {
		// At event 9 the counter stays put, a toast asks the user to wait, and the same password
		// is generated and shown again.
		if (event != 9) {
			event++;
		} else {
			Toast.makeText(act, "已达到最后一个密码，请稍候", Toast.LENGTH_SHORT).show();
		}
		String pin = mc.genTEPass(event);
		setPassword(pin);
	}
	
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
		}
	}
	
	/**
	 * Created on the UI thread in onCreateView, so handleMessage runs there and may touch views
	 * even though the ticks come from the background task.
	 */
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
				// ttl is the milliseconds elapsed in the current period; for example, step 30 and
				// a clock 12,345 ms into the period gives ttl 12345, and 30 - 12 = 18 is shown as
				// "19" after autoGenericCode adds one.
				long ttl = now % (step * 1000);
				//显示令牌变化
				changeTextColor(5, 7, clock, 
						"动态口令\ufe63" + autoGenericCode(step-ttl/1000+"", 2)+"秒后改变");
				// In the same example, 12345 * 100 / 30000 = 41.15, so the bar shows 41. Right
				// after a boundary ttl falls back near 0, nowper drops below lastper, and that
				// drop is what detects the new period.
				float nowper = (ttl * 100L)/(step * 1000.0f);
				if (nowper < lastper) {
					event = 0;
					setPassword(mc.genTEPass(event));
				}
				lastper = nowper;
				timecount.setProgress((int) nowper);// 设置进度条
			}
		}
		/**
		 * Starts at 0 so the first tick never counts as a period boundary.
		 */
		float lastper = 0f;
	}
	
	//改变文字颜色
	public void changeTextColor(int start, int end, TextView num,String value){
	    SpannableStringBuilder style=new SpannableStringBuilder(value);
	    style.setSpan(new ForegroundColorSpan(Color.parseColor("#FEB900")),start,end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    num.setText(style);
	}
	
	
	/**
	 * Adds one and zero-pads to num digits, so "7" with 2 becomes "08"; a non-numeric code throws
	 * NumberFormatException.
	 */
	private String autoGenericCode(String code, int num) {
		int result = Integer.parseInt(code) + 1; // 在code中加1，获得新的code
		return String.format("%0" + num + "d", result);
	}
	
	class clockTask extends AsyncTask<Handler, Object, Object> {
		@Override
		protected Object doInBackground(Handler... params) {
			while (!isCancelled()) {
				try {
					// An interrupt is only logged; the loop condition alone decides whether to
					// stop.
					Thread.sleep(50);//每0.05秒刷新一次
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 新线程中访问主线程方法
				params[0].sendEmptyMessage(10000);
			}
			return null;
		}
	}
}
