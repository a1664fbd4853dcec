/*
 * Shows a read-only list of token details and closes on its button or the action bar's up arrow.
 * Field keyMap is filled from the seed returned by AndroidSysUtil when the activity object is
 * constructed. onCreate turns that map into title/content rows through getData and binds them to
 * the list with a SimpleAdapter.
 */
package cn.fenvibex.yuntoken.challenge.appV2.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.fenvibex.yuntoken.challenge.appV2.R;
import cn.com.cydanex.token.lg.impl.BUtil;
import cn.fenvibex.yuntoken.challenge.appV2.util.SystemAttributes;
import cn.fenvibex.yuntoken.core.impl.AndroidSysUtil;
import cn.com.cydanex.mobile.core.impl.PdataWarpper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AboutActivity extends Activity implements View.OnClickListener{

    /**
     * The instance initializer runs when the object is constructed, before onCreate, so the seed
     * is already read when the adapter is built.
     */
    Map<String,String> keyMap = new HashMap<String,String>(){{
        Log.d(SystemAttributes.APP_LOG_KEY, "加载数据");
        PdataWarpper pdw = new AndroidSysUtil().getSeed();
        put("软件名称", "手机令牌(swift)");
        put("软件版本", "2.0");
        put("令牌序列号", new String(pdw.getSn()));
        // Only the first step byte is used; masking with 0xFF reads it as unsigned, so a stored
        // byte of -4 shows as 252.
        put("令牌步长", Integer.toString(pdw.getStep()[0]&0xFF));
        // Length and error limit are shown as hex text of their raw bytes, not as decimal numbers.
        put("口令长度", BUtil.bytes2hex(pdw.getOtpLen()));
        put("PIN码错误次数", BUtil.bytes2hex(pdw.getMaxError()));
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        String[] from = new String[]{"title", "content"};
        SimpleAdapter adapter = new SimpleAdapter(this, getData(keyMap), R.layout.listview_about, from, new int[]{R.id.about_list_title, R.id.about_list_content});
        ListView listView = (ListView) findViewById(R.id.about_list);
        listView.setAdapter(adapter);
        Button about_ok = (Button)findViewById(R.id.about_ok);
        about_ok.setOnClickListener(this);
    }

    /**
     * Each entry becomes one row keyed "title" and "content", matching the from array in onCreate;
     * a null value becomes an empty string. Rows follow HashMap iteration order, not the order of
     * the put calls.
     */
    private List<? extends Map<String, ?>> getData(Map<String,String> map) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Iterator keys = map.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String)keys.next();
            Map<String, Object> map1 = new HashMap<String, Object>();
            map1.put("title", key);
            String content = map.get(key);
            if(content!=null){
                map1.put("content", content);
            }else{
                map1.put("content", "");
            }
            list.add(map1);
        }
        return list;
    }

	@Override
    public void onClick(View v) {
		finish();
		
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate.
        if(item.getItemId()==android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
