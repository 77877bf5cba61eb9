/*
 * Shows one group of controller parameters from PubParam as a title/value list. The group is
 * picked from the options menu, and a button toggles the language. Tapping a row opens a
 * single-choice dialog for two specific rows and a text-entry dialog for all other rows; an
 * accepted value goes through PubParam.setParam and the list is rebuilt from PubParam. The two
 * action buttons either request the parameters with BleOrderBiz.getParam or call
 * PubParam.writeData. A broadcast carrying CMD_READ, which FastBle sends after the setting block
 * arrives, refreshes the list. selectedIndex is set on each tap and links every dialog back to the
 * tapped row.
 */
package com.cydavia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cydavia.app.ble.BleOrderBiz;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 参数页面：按 PubParam 的分组显示、修改、上传和保存控制器参数
 */
public class ParamActivity extends Activity {

	// 页面标题
	private TextView titleView = null;
	// 适配器
	private SimpleAdapter adapter = null;
	// 列表items数据
	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	// 选择的列表项索引
	private int selectedIndex = 0;
	/**
	 * The row picked in the open choice dialog, or -1 before any pick. It is a field because the
	 * dialog lambdas cannot assign a local variable.
	 */
	int choice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The platform requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_param);

		titleView = (TextView) findViewById(R.id.titleView);
		// The "title" and "value" keys here must match the keys refreshList puts into each map.
		adapter = new SimpleAdapter(this, items, R.layout.item_param,
				new String[] { "title", "value" }, new int[] { R.id.separator, R.id.param_value });
		ListView listView = (ListView) findViewById(R.id.listViewParam);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		refreshList();

		// 上传参数、保存参数
		findViewById(R.id.textViewParamExport).setOnClickListener(v -> showActionDialog(0));
		findViewById(R.id.textViewParamSave).setOnClickListener(v -> showActionDialog(1));
		// 本页面没有恢复默认、导入、导出
		findViewById(R.id.textViewParamReset).setVisibility(View.GONE);
		findViewById(R.id.textViewParamImport).setVisibility(View.GONE);
		findViewById(R.id.textViewParamSave1).setVisibility(View.GONE);

		// 分组菜单
		findViewById(R.id.imageButtonParamMenu).setOnClickListener(v -> openOptionsMenu());
		// 切换语言
		findViewById(R.id.imageButtonParamBack).setOnClickListener(v -> {
			PubParam.getInstance().changeLang();
			refreshList();
		});

		// Registered in onCreate and removed in onDestroy, so a finished read refreshes the list
		// even while the page is not in front.
		registerReceiver(commandReceiver, new IntentFilter(PubParam.RECV_CMD));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(commandReceiver);
		super.onDestroy();
	}

	// 读取完成后刷新列表
	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra reads as 0, and only CMD_READ triggers a refresh.
			if (intent.getByteExtra("cmd", (byte) 0) == PubParam.CMD_READ) {
				Toast.makeText(ParamActivity.this, PubParam.getInstance().getDlg(5), Toast.LENGTH_SHORT).show();
				refreshList();
			}
		}
	};

	// 列表项点击事件
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectedIndex = position;
			int group = PubParam.getInstance().getGroup();
			// These rows are found by fixed positions. If the item order of groups 1 or 5 in
			// PubParam changes, these indexes must change with it.
			if (group == 1 && position == 0) { // 电池标称电压
				showChoiceDialog(PubParam.getInstance().getList(4));
			} else if (group == 5 && position == 1) { // 速度单位
				showChoiceDialog(PubParam.getInstance().getList(5));
			} else {
				showEditDialog();
			}
		}
	};

	// 表中为空的按钮文字用系统的确定/取消
	private String label(int idx, int res) {
		String s = PubParam.getInstance().getDlg(idx);
		// A blank table entry such as "  " falls back to the platform's localized OK or Cancel
		// text.
		return s.trim().isEmpty() ? getString(res) : s;
	}

	private String itemName() {
		// selectedIndex must lie inside the current group's item array; it is set on every tap,
		// before any dialog uses it.
		return PubParam.getInstance().getTItem(PubParam.getInstance().getGroup())[selectedIndex];
	}

	// 动作对话框：0 上传参数，1 保存参数
	private void showActionDialog(final int index) {
		// With no valid device the buttons do nothing and show no message.
		if (!PubParam.bValidDev) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(PubParam.getInstance().getTitle(index));
		builder.setMessage(PubParam.getInstance().getDesc(index));
		builder.setPositiveButton(label(0, android.R.string.ok), (dialog, which) -> {
			if (index == 0) {
				BleOrderBiz.getParam();
			} else {
				PubParam.getInstance().writeData();
			}
		});
		// Cancel only shows PubParam's message for this action; no request is sent.
		builder.setNegativeButton(label(1, android.R.string.cancel), (dialog, which) ->
				Toast.makeText(this, PubParam.getInstance().getMsg(index), Toast.LENGTH_SHORT).show());
		builder.show();
	}

	private void showEditDialog() {
		final View layout = LayoutInflater.from(this).inflate(R.layout.dialog_param_edit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(PubParam.getInstance().getDlg(2));
		builder.setMessage(itemName() + " :");
		builder.setView(layout);
		builder.setPositiveButton(label(0, android.R.string.ok), (dialog, which) -> {
			String s = ((EditText) layout.findViewById(R.id.paramEdit)).getText().toString();
			int group = PubParam.getInstance().getGroup();
			// 超出范围：显示范围，不保存
			if (PubParam.getInstance().isInvalidParam(group, selectedIndex, s)) {
				new AlertDialog.Builder(this).setTitle(" " + itemName() + " :")
						.setMessage(" " + PubParam.getInstance().getLimitMsg())
						.setPositiveButton(label(0, android.R.string.ok), null).show();
				return;
			}
			storeParam(s);
		});
		builder.setNegativeButton(label(1, android.R.string.cancel), (dialog, which) ->
				Toast.makeText(this, PubParam.getInstance().getDlg(3), Toast.LENGTH_SHORT).show());
		builder.show();
	}

	private void showChoiceDialog(final String[] list) {
		// Reset on every open, so a pick from an earlier dialog cannot carry over, and OK with no
		// pick stores nothing.
		choice = -1;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(" " + itemName());
		builder.setSingleChoiceItems(list, -1, (dialog, which) -> choice = which);
		builder.setPositiveButton(label(0, android.R.string.ok), (dialog, which) -> {
			if (choice >= 0) {
				// The stored text is the list entry itself, as it is shown to the user.
				storeParam(list[choice]);
			}
		});
		builder.setNegativeButton(label(1, android.R.string.cancel), (dialog, which) ->
				Toast.makeText(this, PubParam.getInstance().getDlg(3), Toast.LENGTH_SHORT).show());
		builder.show();
	}

	// 设置参数值并显示
	private void storeParam(String s) {
		int group = PubParam.getInstance().getGroup();
		PubParam.getInstance().setParam(group, selectedIndex, s);
		refreshList();
		// The toast reads the value back from PubParam after setParam, so it shows what PubParam
		// now reports rather than the raw input.
		Toast.makeText(this, itemName() + " : " + PubParam.getInstance().getTParam(group)[selectedIndex],
				Toast.LENGTH_SHORT).show();
	}

	// 刷新列表
	private void refreshList() {
		int group = PubParam.getInstance().getGroup();
		String[] names = PubParam.getInstance().getTItem(group);
		String[] values = PubParam.getInstance().getTParam(group);
		// The adapter holds this same list object, so it is cleared and refilled in place rather
		// than replaced.
		items.clear();
		for (int i = 0; i < names.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title", names[i]);
			map.put("value", values[i]);
			items.add(map);
		}
		// Tab titles are numbered from 1 and groups from 0: group 0 shows getTabTitle(1).
		titleView.setText(PubParam.getInstance().getTabTitle(group + 1));
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 六个参数分组，标题为 getTabTitle(1..6)
		for (int i = 0; i < 6; i++) {
			// The menu item id is the 0-based group number, which onOptionsItemSelected passes
			// straight to setGroup.
			menu.add(0, i, 0, PubParam.getInstance().getTabTitle(i + 1));
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		PubParam.getInstance().setGroup(item.getItemId());
		refreshList();
		return super.onOptionsItemSelected(item);
	}
}
