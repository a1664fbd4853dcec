/*
 * Title-less dialog activity for changing the PIN. Its cancel and OK buttons share one
 * SetPinClickListener built with this activity. Before wiring them, it reads the "pin" preference
 * and hides the old-PIN field and its title when none is stored.
 */
package cn.fenvibex.yuntoken.challenge.appV2.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.fenvibex.yuntoken.challenge.appV2.R;
import cn.fenvibex.yuntoken.challenge.appV2.listener.SetPinClickListener;
import cn.fenvibex.yuntoken.challenge.appV2.util.SystemAttributes;

/**
 * 修改PIN码-对话框
 */
public class SetPinDialog extends Activity{
    Button cancel;
    Button ok;
    SetPinClickListener setPinClickListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_set_pin);
        setPinClickListener =new SetPinClickListener(this);
        EditText oldpin =(EditText) findViewById(R.id.setPin_oldpin);
        TextView oldpin_title =(TextView) findViewById(R.id.setPin_oldpin_title);
        SharedPreferences sp = this.getApplicationContext().getSharedPreferences(SystemAttributes.APP_SP_KEY, MODE_PRIVATE);
        String pin = sp.getString("pin",null);
        // Only null hides the old-PIN field; a stored empty string still shows it.
        if(pin == null){//未设置过pin则简化界面
            //隐藏老pin输入框
            oldpin.setVisibility(View.GONE);
            oldpin_title.setVisibility(View.GONE);
            // Heights are zeroed as well as the views being set to GONE, so the field takes no
            // space in the simplified layout.
            oldpin.setHeight(0);
            oldpin_title.setHeight(0);
        }
        cancel =(Button) findViewById(R.id.setPin_cancel);
        //给按钮加事件
        cancel.setOnClickListener(setPinClickListener);

        ok =(Button) findViewById(R.id.setPin_ok);
        //给按钮加事件
        ok.setOnClickListener(setPinClickListener);
    }

}
