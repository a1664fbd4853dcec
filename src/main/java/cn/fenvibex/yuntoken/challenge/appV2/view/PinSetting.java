/*
 * PIN entry screen with two modes taken from the "pin_type" extra. Mode 1 checks the current PIN
 * and then switches to mode 0. Mode 0 takes a new PIN twice and stores it once both entries match.
 * A TextWatcher posts the text length to TextChangeHandler, which updates the label and enables
 * confirm only at six characters; the same handler also gets codes for a cleared second stage and
 * a mismatch. The "back_addr" extra picks the screen that follows success or cancel.
 */
package cn.fenvibex.yuntoken.challenge.appV2.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvibex.yuntoken.challenge.appV2.R;
import cn.fenvibex.yuntoken.core.impl.AndroidSysUtil;
import cn.fenvibex.yuntoken.security.impl.SecurityServiceImpl;

/**
 * PIN码设置界面
 * 
 * type: 0, 初始化PIN码设置，或修改设置PIN码；1, 修改PIN码前验证原PIN码；
 */

public class PinSetting extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Message codes share one space with text lengths: 0 and 6 are lengths, 7 signals a failed
	 * check, and 2 is posted after the first entry is taken. Any other length falls to the default
	 * branch.
	 */
	private static final int TEXT_PIN_ERROR = 7;
	private static final int TEXT_LEN_CHANGE = 2;
	private static final int TEXT_LEN_MAX = 6;
	private static final int TEXT_LEN_MIN = 0;
	
	private EditText eText;
	private TextView tView;
	private Button btnConfirm;
	private Button btnCancel;
	
	private TextChangeHandler handler;
	
	private String pwd;
	private String confirmPwd;
	
	private int type; // PIN码设置界面类型
	private String backAddr; // 返回地址
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin_setting);
		
		Intent intent = getIntent();
		type = 0;
		if (intent != null) {
			type = intent.getIntExtra("pin_type", 0);
			backAddr = intent.getStringExtra("back_addr");
		}
		
		initView();
		regListener();
		
		handler = new TextChangeHandler();
	}
	
	public void initView() {
		tView = (TextView)findViewById(R.id.input_pin_label);
		if (type == 1)
			tView.setText(getString(R.string.input_pin_check));
		eText = (EditText)findViewById(R.id.input_pin_edit);
		
		btnConfirm = (Button)findViewById(R.id.btn_confirm);
		// In mode 0 confirm starts disabled until six characters are typed; in mode 1 it stays
		// enabled at any length.
		if (type == 0)
			btnConfirm.setEnabled(false);
		btnCancel = (Button)findViewById(R.id.btn_cancel);
	}
	
	public void regListener() {
		btnConfirm.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		eText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s == null) return;
				
				// Only mode 0 tracks length; in mode 1 the label and button stay unchanged while
				// typing.
				if (type == 0) {
					handler.sendEmptyMessage(s.length());
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_confirm:
				if (type == 0) {
					// An empty pwd marks the first stage. Clearing the field fires the watcher
					// with length 0 before TEXT_LEN_CHANGE is posted, so the handler first
					// disables confirm and then shows the confirm label.
					if (pwd == null || pwd.isEmpty()) {
						pwd = eText.getText().toString();
						
						// 清除输入框内容
						eText.setText("");
						handler.sendEmptyMessage(TEXT_LEN_CHANGE);
					} else {
						confirmPwd = eText.getText().toString();
						// On a mismatch pwd is kept, so the user retries only the second entry.
						if (confirmPwd == null || !confirmPwd.equals(pwd)) {
							handler.sendEmptyMessage(TEXT_PIN_ERROR);
							return;
						}
						
						setPin(confirmPwd);
						
						Toast.makeText(PinSetting.this,
								getString(R.string.setting_pin_success), Toast.LENGTH_SHORT).show();
						// With back_addr_main, success opens MainActivity, while back() with the
						// same value opens InitActivity.
						if (backAddr != null && backAddr.equals("back_addr_main")) {
							startActivity(new Intent(this, MainActivity.class));
						}
						this.finish();
					}
				} else if (type == 1) {
					boolean isPassed = checkPin(eText.getText().toString());
					if (isPassed) {
						// Mode is switched to 0 before clearing, so the watcher also posts length
						// 0 and the label resets to the first-entry prompt, since pwd is still
						// empty.
						type = 0;
						// 清除输入内容
						eText.setText("");
						handler.sendEmptyMessage(eText.getText().toString().length());
					} else
						handler.sendEmptyMessage(TEXT_PIN_ERROR);
				}
				
				break;

			case R.id.btn_cancel:
				back();
				break;

			default:
				break;
		}
	}
	
	/*
	 * 检验用户输入PIN码是否通过
	 */
	public boolean checkPin(String orgPin) {
		return new SecurityServiceImpl().checkPin(orgPin);
	}

	/*
	 * 设置新PIN码
	 */

	public void setPin(String newPin) {
		// The new PIN is written through both SecurityServiceImpl and AndroidSysUtil.
		new SecurityServiceImpl().setPin(newPin);

		//存入本地存储
		new AndroidSysUtil().setPin(newPin);
		
		return;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through back() and consumed by returning true, so it behaves like the
		// cancel button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
	
		return super.onKeyDown(keyCode, event);
	}
	

	/*
	 * 返回上一界面
	 */

	public void back() {
		// 根据来源地址返回到指定Activity
		if (backAddr != null && backAddr.equals("back_addr_main")) {
			startActivity(new Intent(this, InitActivity.class));
		}
		
		finish();
	}
	
	private class TextChangeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case TEXT_LEN_MIN:
					if (pwd == null || pwd.isEmpty()) {
						tView.setText(getString(R.string.input_pin));
					}
					btnConfirm.setEnabled(false);
					break;

				case TEXT_LEN_MAX:
					if (pwd == null || pwd.isEmpty()) {
						tView.setText(getString(R.string.input_pin_continue));
					} else {
						tView.setText(getString(R.string.input_pin_confirm));
					}
					btnConfirm.setEnabled(true);
					break;

				case TEXT_PIN_ERROR:
					tView.setText(getString(R.string.input_pin_error));
					// In mode 0 this clear posts length 0. In the second stage pwd is set, so that
					// message only disables confirm and the error text stays.
					eText.setText("");
					break;

				default:
					if (pwd == null || pwd.isEmpty()) {
						tView.setText(getString(R.string.input_pin_6));
					} else {
						tView.setText(getString(R.string.input_pin_confirm));
					}
					btnConfirm.setEnabled(false);
					break;
			}
		}
	}

}
