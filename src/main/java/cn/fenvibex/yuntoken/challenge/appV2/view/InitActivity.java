/*
 * Activates the token from an activation string that is typed in or filled from a QR scan, then
 * hands off to PIN setup. onCreate shows the init code from MobileCore, asks for storage and
 * camera permissions, and attaches InitClickListener to both buttons. A 16-character string
 * activates online; a 92-character string activates offline together with the displayed init code.
 * The work runs in an AsyncTask that reports back by posting 20001 or 20002 to InitHandler, so the
 * screen change happens on the thread that created the handler.
 */
package cn.fenvibex.yuntoken.challenge.appV2.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.fenvibex.yuntoken.challenge.appV2.R;
import cn.fenvibex.yuntoken.challenge.appV2.util.ConfUtil;
import cn.fenvibex.yuntoken.challenge.appV2.util.SystemAttributes;
import cn.com.cydanex.mobile.core.MobileCore;
import cn.com.cydanex.mobile.core.impl.MobileCoreImpl;

public class InitActivity extends Activity{
	
	InitClickListener initClickListener; //监听器
	InitHandler initHandler;
	
	String act; //激活信息
	String sn;  // token序列号
	
	EditText active; //激活输入框
	TextView initcode; // initcode
	
	MobileCore mc;
	
	Button ok;
	Button scan;
	
	SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init);
		mc = new MobileCoreImpl();
		initcode = (TextView)findViewById(R.id.init_initcode);
        String initCode = mc.getInitCode();
		initcode.setText(initCode);
        Request();
		initClickListener = new InitClickListener();
		initHandler = new InitHandler();
		scan = (Button)findViewById(R.id.init_byimg);
		scan.setOnClickListener(initClickListener);
		ok = (Button)findViewById(R.id.init_ok);
        ok.setOnClickListener(initClickListener);
		active = (EditText) findViewById(R.id.init_active);
        // sp is set after the listeners are attached but still inside onCreate, so it exists
        // before any click can reach the background task that writes to it.
        sp = getApplicationContext().getSharedPreferences(ConfUtil.APP_SP_KEY, MODE_PRIVATE);
        Log.d(SystemAttributes.APP_LOG_KEY, "InitActivity has already been inited!");
	}


    /**
     * Asks only on API level 23 or higher when read-storage is not yet granted; write-storage and
     * camera are requested in the same prompt with request code 1.
     */
    void Request(){
        //未获得读存储权限时申请存储和相机权限
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ,Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the core object if the field is empty, so later clicks have one to call.
		if(mc == null){
			mc =new MobileCoreImpl();
		}
	}


    /**
     * Handles the result of the scan screen started by init_byimg. The "result" extra is copied
     * into the activation field unchanged, and a null extra shows a toast instead.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("TAG","Result Code= "+resultCode);
        switch (requestCode) {
            case InitClickListener.SCANNING_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String scanResult = bundle.getString("result");
                    if ((scanResult == null)) {
                        Log.e("TAG","result not match !");
                        Toast.makeText(InitActivity.this, "识别二维码内容失败！",Toast.LENGTH_LONG).show();
                    } else {
                        active.setText(scanResult);
                        Log.d(SystemAttributes.APP_LOG_KEY,"encoding img success!");
                    }
                }
                break;
        }
    }

    class InitClickListener implements View.OnClickListener{
		public static final int SCANNING_REQUEST_CODE = 1;//扫描二维码
		
		@Override
		public void onClick(View v) {
            int id = v.getId();
			switch(id){
				case R.id.init_ok:
					final String result = active.getText().toString();
					System.out.println("result length = "+result.length());
					Log.d(SystemAttributes.APP_LOG_KEY,"Start init token");
					// Only these two lengths are accepted; any other length shows an error toast
					// and starts no task.
					if(result.length()==92||result.length()==16){
						new AsyncTask<String, Object, Boolean>() {
							protected Boolean doInBackground(String... params) {
								boolean bopt = false;
								String code = params[0];
								Log.d(SystemAttributes.APP_LOG_KEY,"Start AsyncTask in InitAcitivty");
								try {
									// A return of 0 from either activation call counts as success;
									// an exception leaves bopt false.
									int result = 0;
									if(code.length()==16){
										result = mc.activeOnline("10.8.1.126", 8010, code);
										if(result==0){
											// Online activation also records "enabletype" as
											// "online" in the app preferences; commit writes it
											// synchronously on this worker thread.
											sp.edit().putString("enabletype", "online").commit();
										}
									}else{
										result = mc.activeOffline(initcode.getText().toString(),code);
									}
									if(result==0){
										bopt = true;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								Log.d(SystemAttributes.APP_LOG_KEY,"返回值为:"+bopt);
								if(bopt){
									// The outcome travels as a message code rather than through
									// onPostExecute; the Boolean returned below is not read.
									initHandler.sendEmptyMessage(20001);
								}else{
									initHandler.sendEmptyMessage(20002);
								}
								return true;
							}
						}.execute(new String[]{result});
					}else{
						Toast.makeText(InitActivity.this, "输入信息错误",Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.init_byimg:
					Intent intent = new Intent(); 
					intent.setClass(InitActivity.this, MipcaActivityCapture.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(intent, SCANNING_REQUEST_CODE);
					break;
			}
		}
	}
	
	class InitHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 20001 opens PinSetting with pin_type 0 and back_addr "back_addr_main", then closes
			// this activity. Any other code, including 20002, shows the activation-failed toast.
			if(msg.what==20001){
				Intent intent = new Intent(InitActivity.this,PinSetting.class);
				intent.putExtra("pin_type", 0);
				intent.putExtra("back_addr","back_addr_main");
				startActivity(intent);
				finish();
			}else{
				Toast.makeText(InitActivity.this, "激活失败", Toast.LENGTH_LONG).show();
			}
		}
	}
}
