/*
 * Builds the settings tab as a list of four fixed rows (password, about/version, sync,
 * re-activation) shown through a SimpleAdapter. Each row is a map whose "image", "title" and
 * "info" keys are bound by resource and to onto the image and two text views of listview_main. Row
 * text is read from the app's shared preferences when the list is built, so reload rebuilds the
 * list and adapter after those preferences change. Item clicks go to a MainItemClickListener built
 * from the activity given to setAct.
 */
package cn.fenvibex.yuntoken.challenge.appV2.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.fenvibex.yuntoken.challenge.appV2.R;
import cn.fenvibex.yuntoken.challenge.appV2.listener.MainItemClickListener;
import cn.fenvibex.yuntoken.challenge.appV2.util.SystemAttributes;
import cn.fenvibex.yuntoken.challenge.appV2.view.ApplicationContext;
import cn.fenvibex.yuntoken.challenge.appV2.view.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfFragment extends Fragment {

	private MainActivity act;
	ListView listView;
	SimpleAdapter listAdapter;
	MainItemClickListener mainItemClickListener;
	List<Map<String, Object>> items;
	
	/**
	 * Keys and view ids pair up by position, so the first key fills the first id and so on; both
	 * arrays must keep the same length and order.
	 */
	String[] resource = { "image", "title", "info" };
	int[] to = { R.id.listview_image, R.id.listview_title, R.id.listview_info };
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tabbed_main_setpage, container, false);
		items = getListItems();
		listAdapter = new SimpleAdapter(ApplicationContext.getContext(), items, R.layout.listview_main, resource, to);
		listView = (ListView) view.findViewById(R.id.tabbed_main_listView);
		listView.setAdapter(listAdapter);
		
		// The listener receives whatever act holds at this moment, so setAct must run before the
		// view is created.
		mainItemClickListener = new MainItemClickListener(act);
		listView.setOnItemClickListener(mainItemClickListener);
		
		return view;
	}
	
	public ConfFragment setAct(Activity act) {
		// The cast throws ClassCastException unless the activity is a MainActivity.
		this.act = (MainActivity) act;
		return this;
	}
	
	/**
	 * Only usable after onCreateView, because it relies on listView and items being set there.
	 */
	public void reload() {
		items.clear();
		items = getListItems();
		// A new adapter replaces the old one instead of notifying it, because getListItems returns
		// a new list object.
		listAdapter = new SimpleAdapter(ApplicationContext.getContext(),
				items, R.layout.listview_main, resource, to);
		listView.setAdapter(listAdapter);
	}
	
	// 获取数据源
	private static List<Map<String, Object>> getListItems() {
		SharedPreferences sp = ApplicationContext.getContext().getSharedPreferences(SystemAttributes.APP_SP_KEY, Context.MODE_PRIVATE);
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("image", R.drawable.password_filled_yellow);
		map1.put("title", "设置密码");
		String pin = sp.getString("pin", null);
		// Both a missing key and an empty string count as no password set.
		if (pin == null || "".equals(pin)) {
			map1.put("info", "未设置密码");
		} else {
			map1.put("info", "已设置密码");
		}
		items.add(map1);
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("image", R.drawable.about_filled);
		map2.put("title", "林果挑战令牌(swift)");
		// Without a stored "version" value, the default literal given in the call is shown.
		map2.put("info", "当前版本：" + sp.getString("version", "2.0"));
		items.add(map2);
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("image", R.drawable.refresh_shield_gray);
		map3.put("title", "令牌同步");
		map3.put("info", "令牌同步");
		items.add(map3);
		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("image", R.drawable.activate);
		map4.put("title", "重新激活");
		map4.put("info", "重新激活");
		items.add(map4);
		return items;
	}
}
