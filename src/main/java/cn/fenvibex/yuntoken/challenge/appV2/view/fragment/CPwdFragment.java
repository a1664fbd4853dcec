/*
 * Shows a challenge-response password: the user types a challenge or scans it from a QR code, and
 * a button turns that challenge into a password spread across a row of digit views. The scan icon
 * launches MipcaActivityCapture for a result, and onActivityResult reads the "result" extra and
 * passes it to setChall, which fills the challenge field. The generate button reads that field,
 * asks the MobileCoreImpl instance for a password and hands it to setPassword. setAct has to be
 * called before the scan icon is tapped, because the stored activity is the context for the scan
 * intent.
 */
package cn.fenvibex.yuntoken.challenge.appV2.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvibex.yuntoken.challenge.appV2.R;
import cn.fenvibex.yuntoken.challenge.appV2.util.SystemAttributes;
import cn.fenvibex.yuntoken.challenge.appV2.view.MipcaActivityCapture;
import cn.com.cydanex.mobile.core.MobileCore;
import cn.com.cydanex.mobile.core.impl.MobileCoreImpl;

public class CPwdFragment extends Fragment {
	public static final int SCANNING_REQUEST_CODE = 1;
	private EditText chall;
	private View img;
	private Activity act;
	private Button genPwd;
	public LinearLayout dyps;
	private MobileCore mc;
	
	/**
	 * Returns this so the call can be chained onto construction.
	 */
	public CPwdFragment setAct(Activity act) {
		this.act = act;
		return this;
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tabbed_main_cpwdpage, container, false);
		chall = (EditText) view.findViewById(R.id.cpwd_chall);
		img = view.findViewById(R.id.cpwd_qrcode);
		genPwd = (Button) view.findViewById(R.id.cpwd_genpwd);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(act, MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, SCANNING_REQUEST_CODE);
			}
		});
		genPwd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String chall = CPwdFragment.this.chall.getText().toString();
				// mc is assigned later in onCreateView, but this listener only runs after the view
				// has been returned, so mc is set by then.
				String pwd = mc.genTCPass(chall);
				// 改变UI
				setPassword(pwd);
			}
		});
		dyps = (LinearLayout) view.findViewById(R.id.dyps);
		mc = new MobileCoreImpl();
		return view;
	}
	
	public void setChall(String text) {
		chall.setText(text);
		Log.d(SystemAttributes.APP_LOG_KEY, "扫描到的挑战信息：" + text);
	}
	
	/**
	 * Writes one character into each child of dyps, so the password length must equal the child
	 * count; for example, a six-character password needs six TextView children, otherwise the
	 * mismatch is logged and the old digits stay.
	 */
	private void setPassword(String pwd) {
		int length = pwd.length();
		int count = dyps.getChildCount();
		if (count != length) {
			Log.e(SystemAttributes.APP_LOG_KEY, "界面设定与密码长度不符！count=" + count + "length=" + length);
			return;
		}
		for (int i = 0; i < count; i++) {
			TextView tv = (TextView) dyps.getChildAt(i);
			tv.setText(pwd.substring(i, i+1));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("TAG", "Result Code= " + resultCode);
		// 处理扫描结果（在界面上显示）
		if (requestCode == SCANNING_REQUEST_CODE) {
			// Other request codes and any result other than OK, such as a cancelled scan, are
			// ignored.
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				// 显示扫描到的内容
				String pin = bundle.getString("result");
				// A missing "result" extra shows a toast and leaves the challenge field unchanged.
				if (pin == null) {
					Log.e("TAG", "result not match !");
					Toast.makeText(getActivity(), "识别二维码内容失败！", Toast.LENGTH_LONG).show();
				} else {
					setChall(pin);
					Log.d(SystemAttributes.APP_LOG_KEY, "encoding img success!");
				}
			}
		}
	}
}
