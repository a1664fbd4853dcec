/*
 * Hosts the main tabbed screen: four fragments in a ViewPager, with four tab buttons that
 * switchButton keeps in step with the pager. CenterHandler is created on the UI thread and exposed
 * through getCenterHandler. It receives message codes that show and hide a sync mask, open the
 * sync-code dialog and reload the configuration fragment. After more than three minutes in the
 * background the activity restarts through PerloadActivity. A QR scan result is routed to the
 * challenge fragment.
 */
package cn.fenvibex.yuntoken.challenge.appV2.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvibex.yuntoken.challenge.appV2.R;
import cn.fenvibex.yuntoken.challenge.appV2.listener.MainClickListener;
import cn.fenvibex.yuntoken.challenge.appV2.util.SystemAttributes;
import cn.fenvibex.yuntoken.challenge.appV2.view.fragment.CPwdFragment;
import cn.fenvibex.yuntoken.challenge.appV2.view.fragment.ConfFragment;
import cn.fenvibex.yuntoken.challenge.appV2.view.fragment.EPwdFragment;
import cn.fenvibex.yuntoken.challenge.appV2.view.fragment.PwdFragment;
import cn.com.cydanex.mobile.core.MobileCore;
import cn.com.cydanex.mobile.core.impl.MobileCoreImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class MainActivity extends FragmentActivity{
	
	MainClickListener mainClickListener;
	CenterHandler ch;
	
	/**
	 * Time of the last onPause in milliseconds; 0 means the activity has not been paused yet.
	 */
	long onpause = 0;
	/********viewpager变量********/
	ViewPager mViewPager;
	/**
	 * The order of the add calls sets the page index: pwd 0, epwd 1, cpwd 2, conf 3. buttons,
	 * tabBgs and tabBgSelected use the same indexes.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private PwdFragment pwdFragment;
	private EPwdFragment ePwdFragment;
	private CPwdFragment cPwdFragment;
	private ConfFragment confFragment;
	private FragmentPagerAdapter mAdapter;
	/********viewpager变量********/
	
	public LinearLayout switch_pwd;  // 动态口令界面导航按钮
	public LinearLayout switch_epwd; // 事件应答密码导航按钮
	public LinearLayout switch_cpwd; // 挑战应答密码导航按钮
	public LinearLayout switch_func; // 功能设定导航按钮
	

	private boolean isExit; //退出标志
	
	public static final int SCANNING_REQUEST_CODE = 1;//扫描二维码
	
	private FrameLayout mainLayout;
	private TextView mask;
	
	/**
	 * Built in onCreate before the first switchButton call, which reads it.
	 */
	private View[] buttons = null;
	
	private int[] tabBgs = {R.drawable.shield_gray,
							R.drawable.refresh_shield_gray,
							R.drawable.user_shield_gray,
							R.drawable.engineering_gray};

	private int[] tabBgSelected = {	R.drawable.shield_gray_orange,
									R.drawable.refresh_shield_orange,
									R.drawable.user_shield_orange,
									R.drawable.engineering_orange};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabbed_main);
		mainLayout = (FrameLayout)findViewById(R.id.main_layout);
		mFragments.add(new PwdFragment());
		// cPwdFragment and confFragment are kept in fields so that the scan result and the 10020
		// reload can reach them.
		mFragments.add(new EPwdFragment().setAct(this));
		cPwdFragment = new CPwdFragment().setAct(this);
		mFragments.add(cPwdFragment);
		confFragment = new ConfFragment().setAct(this);
		mFragments.add(confFragment);
		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return mFragments.size();
			}

			@Override
			public Fragment getItem(int position) 
			{				
				return mFragments.get(position);				
			}
		};
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mAdapter);	
		// Passes false because the pager has already moved; true would call setCurrentItem again
		// for the same page.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {  
            @Override  
            public void onPageSelected(int position) {  
            	switchButton(position, false);
            }  
            @Override  
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {  
            }  
            @Override  
            public void onPageScrollStateChanged(int state) {  
            }  
        });
		switch_pwd = (LinearLayout) findViewById(R.id.switch_pwd);
		switch_func = (LinearLayout) findViewById(R.id.switch_func);
		switch_epwd = (LinearLayout) findViewById(R.id.switch_epwd);
		switch_cpwd = (LinearLayout) findViewById(R.id.switch_cpwd);
		switch_func.setBackgroundColor(this.getResources().getColor(R.color.no_select));
		mainClickListener = new MainClickListener(this);
		switch_pwd.setOnClickListener(mainClickListener);
		switch_func.setOnClickListener(mainClickListener);
		switch_epwd.setOnClickListener(mainClickListener);
		switch_cpwd.setOnClickListener(mainClickListener);
		buttons = new View[] { switch_pwd, switch_epwd, switch_cpwd, switch_func };
		ch = new CenterHandler();
		switchButton(0, false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isExit = true;
		// Cancels the shared ApplicationContext.passwordTask, passing true to allow interrupting
		// it while it runs.
		ApplicationContext.passwordTask.cancel(true);
	}
	
	/**
	 * button切换功能
	 * @param index:  selected button index  [0-3]
	 * @param sflipper : if true, also switch the ViewPager page
	 */
	public void switchButton(int index,boolean sflipper){
		// With sflipper true the pager also moves; when the page changes this fires
		// onPageSelected, which calls switchButton again with false and repaints the same state.
		if(sflipper == true)
			this.mViewPager.setCurrentItem(index);
		// Each tab except index gets the no_select background, its tabBgs icon and tab_bg text;
		// the chosen tab gets black_overlay, its tabBgSelected icon and tab_bg_selected text. The
		// icon is expected as child 0 and the label as child 1, and children of other types are
		// left alone. An index outside 0–3 leaves all four tabs unselected.
		for (int i = 0; i < buttons.length; i++) {
			if (i != index) {
				buttons[i].setBackgroundColor(this.getResources().getColor(
						R.color.no_select));
				if (buttons[i] instanceof LinearLayout) {
					LinearLayout rl = (LinearLayout) buttons[i];
					View linkImageView_v = rl.getChildAt(0);
					if (linkImageView_v != null && linkImageView_v instanceof ImageView) {
						ImageView linkImageView = (ImageView) linkImageView_v;
						linkImageView.setImageDrawable(this.getResources()
								.getDrawable(tabBgs[i]));
					}
					View linkTextView_v = rl.getChildAt(1);
					if (linkTextView_v != null && linkTextView_v instanceof TextView) {
						TextView linkTextView = (TextView) linkTextView_v;
						linkTextView.setTextColor(this.getResources().getColor(R.color.tab_bg));
					}
				}
			} else {
				buttons[i].setBackgroundColor(this.getResources().getColor(
						R.color.black_overlay));
				if (buttons[i] instanceof LinearLayout) {
					LinearLayout rl = (LinearLayout) buttons[i];
					View linkImageView_v = rl.getChildAt(0);
					if (linkImageView_v != null && linkImageView_v instanceof ImageView) {
						ImageView linkImageView = (ImageView) linkImageView_v;
						linkImageView.setImageDrawable(this.getResources()
								.getDrawable(tabBgSelected[i]));
					}
					View linkTextView_v = rl.getChildAt(1);
					if (linkTextView_v != null && linkTextView_v instanceof TextView) {
						TextView linkTextView = (TextView) linkTextView_v;
						linkTextView.setTextColor(this.getResources().getColor(R.color.tab_bg_selected));
					}
				}
			}
		}
	}
	
	public Handler getCenterHandler() {
		return ch;
	}
	
	@Override
	protected void onPause() {
		onpause = System.currentTimeMillis();
		super.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Returns when onpause is under 100000, which covers the initial 0 before any pause.
		if(onpause<100000)
			return;
		// 3*60*1000 is 180000 ms. Paused at T and resumed at T+200000 gives 200000 > 180000, so
		// PerloadActivity starts and this activity finishes; the log below still runs in that
		// case.
		if((System.currentTimeMillis()-onpause)>3*60*1000) {
            startActivity(new Intent(MainActivity.this, PerloadActivity.class));
			this.finish();
        }
        Log.d(SystemAttributes.APP_LOG_KEY, "onpause="+onpause);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("TAG","Result Code= "+resultCode);
		switch (requestCode) {
            case SCANNING_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    // Only scanned text of 16 or 32 characters is passed to the challenge
                    // fragment; null or any other length shows the failure toast.
                    String scanResult = bundle.getString("result");
                    //因为需要输入符合条件的挑战码，所以符合长度要求的是自动填入，其他情况提示无法识别
                    if ((scanResult == null) || (scanResult.length() != 32 && scanResult.length() != 16)) {
                        Log.e("TAG", "result not match !");
                        Toast.makeText(MainActivity.this, "识别二维码内容失败！", Toast.LENGTH_LONG).show();
                    } else {
                        cPwdFragment.setChall(scanResult);
                        Log.d(SystemAttributes.APP_LOG_KEY, "encoding img success!");
                    }
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Created on the UI thread in onCreate, so handleMessage runs there even when messages come
	 * from the sync task's worker thread.
	 */
	class CenterHandler extends Handler{

		public CenterHandler(){
		}	
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// 10010 lays a full-size, partly transparent dark TextView over mainLayout while the
			// sync runs; the view is kept in mask so it can be removed later.
			case 10010:
				mask = new TextView(MainActivity.this);
				mask.setText("正在同步，请稍候");
				mask.setTextSize(20);
				mask.setGravity(Gravity.CENTER);
				ViewGroup.LayoutParams masklp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				mask.setLayoutParams(masklp);
				mask.setBackgroundColor(Color.parseColor("#A6222222"));
				mainLayout.addView(mask);
				break;
			case 10011:
				// 10011 and 10012 remove the mask and clear the field. The task posts 10010 before
				// either of them, and the queue delivers messages in that order.
				mainLayout.removeView(mask);
				Toast.makeText(MainActivity.this, "同步成功", Toast.LENGTH_SHORT).show();
				MainActivity.this.mask = null;
				break;
			case 10012:
                mainLayout.removeView(mask);
				Toast.makeText(MainActivity.this, "同步失败", Toast.LENGTH_SHORT).show();
				MainActivity.this.mask = null;
				break;
			case 10013:
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				// The dialog's view is inflated here and captured, so the worker can read
				// dialog_synccode after the user confirms.
				final View textEntryView = LayoutInflater.from(MainActivity.this).inflate(R.layout.activity_sync_code_dialog, null);
				builder.setTitle("请输入同步码");
				builder.setView(textEntryView);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs on a new cached thread pool with ch as its only parameter, and
						// first posts 10010 to show the mask; every UI change goes back through
						// the handler as a message.
						new AsyncTask<Handler, Object, Object>() {
							protected Object doInBackground(Handler... h) {
								//在AsyncTask线程中开始开启这个窗口
								h[0].sendEmptyMessage(10010);
								boolean bopt = false;
								MobileCore mt = new MobileCoreImpl();
								try {
									TextView tv = (TextView)textEntryView.findViewById(R.id.dialog_synccode);
									String synccode = tv.getText().toString();
									// A return of 0 counts as success; any other value or an
									// exception reports failure through 10012.
									int syncResult = mt.syncOffline(synccode);
									if(syncResult==0){
										bopt = true;
									}
								} catch (Exception e) {
									Log.e(SystemAttributes.APP_LOG_KEY, "同步失败", e);
									bopt = false;
								}
								if(bopt){
									// On success, 10020 is posted after 10011, so the
									// configuration fragment reloads after the mask is removed.
									h[0].sendEmptyMessage(10011);
									//静悄悄的去把配置页面的窗口刷掉
									h[0].sendEmptyMessage(10020);
								}else{
									h[0].sendEmptyMessage(10012);
								}
								return null;
							}
						}.executeOnExecutor(Executors.newCachedThreadPool(), ch);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				break;
			case 10020:
				confFragment.reload();
				break;
			default:break;
			}
		}
	}
	
}
