/*
 * Handles the cancel and OK buttons of the PIN setting screen. OK reads three text fields and
 * requires letter-and-digit entries of at least six characters. It verifies the old PIN through
 * MobileCore when that field is shown and requires the new and confirm entries to match. It then
 * stores the new PIN and closes the activity. Each failed check shows a toast and keeps the screen
 * open.
 */
package cn.fenvibex.yuntoken.challenge.appV2.listener;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.fenvibex.yuntoken.challenge.appV2.R;
import cn.com.cydanex.token.lg.impl.BUtil;
import cn.fenvibex.yuntoken.challenge.appV2.util.SystemAttributes;
import cn.fenvibex.yuntoken.challenge.appV2.view.ApplicationContext;
import cn.com.cydanex.mobile.core.MobileCore;
import cn.com.cydanex.mobile.core.impl.MobileCoreImpl;

public class SetPinClickListener implements View.OnClickListener {
    Activity activity;

    public SetPinClickListener(Activity cls) {
        this.activity = cls;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.setPin_cancel) {
            activity.finish();

        } else if (id == R.id.setPin_ok) {
            // A new MobileCoreImpl is created on each OK click.
            MobileCore core = new MobileCoreImpl();

            EditText et_old_PIN = (EditText) activity.findViewById(R.id.setPin_oldpin);
            EditText et_new_PIN = (EditText) activity.findViewById(R.id.setPin_newPin);
            EditText et_check_PIN = (EditText) activity.findViewById(R.id.setPin_checkPin);

            String strNewPin = et_new_PIN.getText().toString();
            String strCheckPin = et_check_PIN.getText().toString();
            String strOldPin = et_new_PIN.getText().toString();
            boolean isNewPinValid=BUtil.isLetterDigit(strNewPin);
            boolean isCheckPinValid=BUtil.isLetterDigit(strCheckPin);
            boolean isOldPinValid=BUtil.isLetterDigit(strOldPin);
            // Only lengths under 6 are rejected, so a 6-character PIN passes. Which characters
            // count as letters or digits is decided by BUtil.isLetterDigit.
            if(strNewPin==null||isNewPinValid==false||isCheckPinValid==false||isOldPinValid==false||strNewPin.length()<6){
                Toast toast= Toast.makeText(ApplicationContext.getContext(), "PIN码必须由字母与数字组成且长度必须大于6", Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            try {
                // The old PIN is only verified while its field is not GONE; hiding the field skips
                // this verification.
                if (et_old_PIN.getVisibility() != View.GONE) {
                    if (!core.verifyPin(et_old_PIN.getText().toString())) {
                        Toast toast= Toast.makeText(ApplicationContext.getContext(), "原PIN码输入错误！", Toast.LENGTH_LONG);
                        toast.show();
                        Log.e("TAG", "Set pin code fail! ");
                        return;
                    }
                }
                if (!et_new_PIN.getText().toString().equals(et_check_PIN.getText().toString())) {
                    Toast toast= Toast.makeText(ApplicationContext.getContext(), "确认PIN码不相同！", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                core.setPin(strNewPin);

                Toast toast= Toast.makeText(ApplicationContext.getContext(), "PIN码设置成功！", Toast.LENGTH_LONG);
                toast.show();
                activity.finish();
            } catch (Exception e) {
                Log.e(SystemAttributes.APP_LOG_KEY, "SetPin error", e);
            }
        }
    }
}
