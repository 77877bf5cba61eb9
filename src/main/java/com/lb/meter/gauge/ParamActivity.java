/*
 * Shows the parameter list of the data source selected in the PubParam singleton and lets the user
 * edit values, request a read, write them back, restore defaults, and import or export them as a
 * file. onCreate builds rows from PubParam's names and values, wires buttons that all route
 * through showActionDialog, registers a receiver for broadcasts with action lb.meter.ged.recv, and
 * requests a read. Item taps open a choice or edit dialog by data source and position; each dialog
 * changes PubParam and then calls refreshList, which rebuilds rows in place. Entry 0 of the name
 * and value arrays is the page title, so list position p maps to array index p + 1.
 */
package com.lb.meter.gauge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cydavia.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ParamActivity extends Activity {

	// 页面标题
	private TextView titleView = null;
	// 列表
	private ListView listView = null;

	// 适配器
	private SimpleAdapter adapter = null;
	// 列表items数据
	private ArrayList<HashMap<String, Object>> items = null;
	// 列表项名称
	private String[] titles;
	// 选择的列表项索引
	private int selectedIndex = 0;

	/**
	 * Selection and mode of the open choice dialog, kept in fields because its button listeners
	 * read them after showChoiceDialog returns.
	 */
	int choice;
	int mode;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置全屏
		super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must run before setContentView, otherwise Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 显示窗口
		this.setContentView(R.layout.activity_param);
		// 初始化列表数据
		this.items = new ArrayList<HashMap<String, Object>>();
		// 设置页面标题
		this.titles = PubParam.getInstance().getCurrentParamNames();
		String[] values = PubParam.getInstance().getCurrentValues();
		// Row i - 1 is built from entry i, because entry 0 of the names holds the page title
		// rather than a parameter.
		for (int i = 1; i < this.titles.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title", this.titles[i]);
			map.put("value", values[i]);
			this.items.add(map);
		}
		this.titleView = (TextView) findViewById(R.id.titleView);
		this.titleView.setText(this.titles[0]);
		// 初始化适配器
		this.adapter = new SimpleAdapter(this, this.items,
				R.layout.item_param, new String[] { "title",
						"value", "note" }, new int[] { R.id.separator,
						R.id.param_value });
		// 列表设置适配器
		this.listView = ((ListView) findViewById(R.id.listViewParam));
		this.listView.setAdapter(this.adapter);
		// 设置列表项点击事件
		this.listView.setOnItemClickListener(this.itemClickListener);

		// 读取参数按钮点击事件
		((TextView) findViewById(R.id.textViewParamExport))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Each button passes the action index that showActionDialog switches on,
						// from 0 to 4.
						showActionDialog(0);
					}
				});

		// 保存参数按钮点击事件
		((TextView) findViewById(R.id.textViewParamSave))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showActionDialog(1);
					}
				});

		// 重置参数按钮点击事件
		((TextView) findViewById(R.id.textViewParamReset))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showActionDialog(2);
					}
				});

		// 导入参数按钮点击事件
		((TextView) findViewById(R.id.textViewParamImport))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showActionDialog(3);
					}
				});
		
		// 导出参数按钮点击事件
		((TextView) findViewById(R.id.textViewParamSave1))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showActionDialog(4);
					};
				});

		// 菜单按钮点击事件
		((ImageButton) findViewById(R.id.imageButtonParamMenu))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ParamActivity.this.openOptionsMenu();
					}
				});

		// 返回按钮点击事件
		((ImageButton) findViewById(R.id.imageButtonParamBack))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Switches the language in PubParam and rebuilds the rows so titles and
						// values are fetched again in that language.
						PubParam.getInstance().toggleLanguage();
						ParamActivity.this.refreshList();
					};
				});
		
		// 设置广播接收器
		IntentFilter localIntentFilter = new IntentFilter();
		// 注册过滤器
		localIntentFilter.addAction("lb.meter.ged.recv");
		// 注册广播接收器
		registerReceiver(commandReceiver, localIntentFilter);
		
		// 请求读取仪表参数
		PubParam.getInstance().requestRead();
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy; reacts to codes 16, 3 and 4 carried in
	 * a byte extra named cmd and ignores other codes. Only code 16 refreshes the list.
	 */
	private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {

		public void onReceive(Context context,
				Intent intent) {
			// 判断Action是否正确
			if (intent.getAction().equals("lb.meter.ged.recv")) {
				// 取命令代码
				byte command = intent.getExtras().getByte("cmd");
				// 判断命令代码
				if (command == 16) {
					// 显示读取完成信息
					Toast.makeText(
							ParamActivity.this.getApplicationContext(),
							PubParam.getInstance().getDialogMessage(5),
							Toast.LENGTH_SHORT).show();

					// 刷新列表
					refreshList();
				} else if (command == 3) {
					// 显示保存完成信息
					Toast.makeText(
							ParamActivity.this.getApplicationContext(),
							PubParam.getInstance().getDialogMessage(6),
							Toast.LENGTH_SHORT).show();
				} else if (command == 4) {
					// Code 4 shows a dialog with a title and no buttons.
					AlertDialog.Builder builder = new AlertDialog.Builder(ParamActivity.this);
					builder.setTitle(PubParam.getInstance().getDialogMessage(7));
					builder.show();
				}
			}
		}
	};

	// 列表项点击事件
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		// Taps do nothing while PubParam.errorState is non-zero. With data source 0, positions 0
		// to 3 open the two-option flag dialog (mode 1) and position 5 the battery preset dialog
		// (mode 2); any other position or source opens the free-text edit dialog.
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// 记下当前选择的列表项
			ParamActivity.this.selectedIndex = position;
			// 检查错误
			if (PubParam.errorState == 0) {
				// 显示对话框
				if ( (PubParam.getInstance().getDataSource() == 0 && selectedIndex == 0) ||
					 (PubParam.getInstance().getDataSource() == 0 && selectedIndex == 1) ||
					 (PubParam.getInstance().getDataSource() == 0 && selectedIndex == 2) ||
					 (PubParam.getInstance().getDataSource() == 0 && selectedIndex == 3)) {
					showChoiceDialog(1);
				} else if (PubParam.getInstance().getDataSource() == 0 && selectedIndex == 5) {
					showChoiceDialog(2);
				} else {
					showEditDialog();
				}
			}
		}
	};

	// 动作对话框
	private void showActionDialog(final int index) {
		// 检查数据是否正确
		if (!PubParam.readOk) {
			// Every action, including a new read, is refused while PubParam.readOk is false; the
			// GATT disconnect callback clears that flag.
			return;
		}

		// 检查命令代码
		if (index < 0) {
			return;
		} else if (index > 4) {
			return;
		}

		// 显示对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(PubParam.getInstance().getActionName(index));
		builder.setMessage(PubParam.getInstance().getActionDesc(index));
		builder.setPositiveButton(
				PubParam.getInstance().getDialogMessage(0),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String sdcard = PubParam.getInstance().dataPath;
						if (index == 0) {
							// 请求读取仪表参数
							PubParam.getInstance().requestRead();
							return;
						} else if (index == 1) {
							// Before writing, each parameter of every data source is checked;
							// validateParam returning true blocks the write, shows that
							// parameter's name with PubParam's value text, and stops at the first
							// one. Names start at index 1, so name j is checked as validateParam
							// index j - 1.
							for (int i = 0; i < PubParam.getInstance().getParamCount(); i++) {
								String[] names = PubParam.getInstance().getParamNames(i);
								for (int j = 1; j < names.length; j++) {
									if (PubParam.getInstance().validateParam(i, j - 1) == true) {
										AlertDialog.Builder builder = new AlertDialog.Builder(ParamActivity.this);
										builder.setTitle(" " + names[j] + " :");
										builder.setMessage(" " + PubParam.getInstance().getValueText());
										builder.setPositiveButton(PubParam.getInstance().getDialogMessage(0),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int which) {}
										});
										builder.show();
										return;
									}
								}
							}
							// 请求更新仪表参数
							PubParam.getInstance().writeParams();
							return;
						} else if (index == 2) {
							// 请求恢复仪表参数
							PubParam.getInstance().restoreDefaults();
							return;
						} else if (index == 3) {
							// Import shows cancel message 5 only when the file loads and
							// checkControllerId passes; a load failure and a failed ID check both
							// show message 6, each followed by the file path.
							if (importFile(sdcard)) {
								if (PubParam.getInstance().checkControllerId()) {
									Toast.makeText(ParamActivity.this, PubParam.getInstance().getCancelMessage(5) + sdcard, Toast.LENGTH_SHORT).show();
									refreshList();
									return;
								} else {
									Toast.makeText(ParamActivity.this, PubParam.getInstance().getCancelMessage(6) + sdcard, Toast.LENGTH_SHORT).show();
									return;
								}
							} else {
								Toast.makeText(ParamActivity.this, PubParam.getInstance().getCancelMessage(6) + sdcard, Toast.LENGTH_SHORT).show();
								return;
							}
						} else if (index == 4) {
							// Export reports message 7 on success or 8 on failure, followed by the
							// path.
							if (exportFile(sdcard)) {
								Toast.makeText(ParamActivity.this, PubParam.getInstance().getCancelMessage(7) + sdcard, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(ParamActivity.this, PubParam.getInstance().getCancelMessage(8) + sdcard, Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
		builder.setNegativeButton(
				PubParam.getInstance().getDialogMessage(1),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling shows the cancel message matching the action index, 0 to 4;
						// messages 5 to 8 are used above for import and export results.
						Toast.makeText(ParamActivity.this, PubParam.getInstance().getCancelMessage(index), Toast.LENGTH_SHORT).show();
					}
				});
		builder.show();
	}

	/**
	 * Edits the parameter at selectedIndex; titles and values are read at selectedIndex + 1
	 * because entry 0 is the page title.
	 */
	private void showEditDialog() {
		// 加载自定义视图
		final LinearLayout layout = (LinearLayout) ((LayoutInflater)
		         getSystemService(LAYOUT_INFLATER_SERVICE))
		              .inflate(R.layout.dialog_param_edit, null);
		
		// 显示对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(PubParam.getInstance().getDialogMessage(2));
		builder.setMessage(this.titles[(this.selectedIndex + 1)] + " :");
		builder.setView(layout);
		builder.setPositiveButton(PubParam.getInstance().getDialogMessage(0),
				new DialogInterface.OnClickListener() {

					// 对话框对按钮点击事件
					public void onClick(DialogInterface dialog, int which) {
						// 取对话框中的编辑框
						EditText editView = (EditText) layout
								.findViewById(R.id.paramEdit);
						// 验证输入的值是否有效
						if (PubParam.getInstance().validateInput(
								ParamActivity.this.selectedIndex, editView
										.getText().toString()) == true) {
							// validateInput returning true rejects the text: a dialog shows
							// PubParam's value text and nothing is stored. Otherwise the value is
							// stored, the list rebuilt and the new value shown in a toast.
							AlertDialog.Builder builder = new AlertDialog.Builder(ParamActivity.this);
							builder.setTitle(" " + ParamActivity.this.titles[(ParamActivity.this.selectedIndex + 1)] + " :");
							builder.setMessage(" " + PubParam.getInstance().getValueText());
							builder.setPositiveButton(PubParam.getInstance().getDialogMessage(0),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {}
							});
							builder.show();
							return;
						}
						// 设置参数值
						PubParam.getInstance().setParamValue( ParamActivity.this.selectedIndex, editView.getText().toString());
						// 刷新列表
						refreshList();
						// 显示参数值
						String[] values = PubParam.getInstance()
								.getCurrentValues();
						Toast.makeText(
								ParamActivity.this,
								ParamActivity.this.titles[(ParamActivity.this.selectedIndex + 1)]
										+ " : "
										+ values[(ParamActivity.this.selectedIndex + 1)],
								Toast.LENGTH_SHORT).show();
					}
				});
		builder.setNegativeButton(PubParam.getInstance().getDialogMessage(1),
				new DialogInterface.OnClickListener() {

					// 对话框取消按钮点击事件
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(ParamActivity.this,
								PubParam.getInstance().getDialogMessage(3),
								Toast.LENGTH_SHORT).show();
					}
				});
		builder.show();
		// Called right after show() so the delayed toggle opens the keyboard once the dialog is on
		// screen.
		showKeyboard();
	}

	// 导出文件
	private boolean exportFile(String sdcard) {
		// Writes PubParam's parameter bytes to dataPath, then asks the media scanner to index the
		// file so other apps can see it; any exception returns false.
		try (FileOutputStream save = new FileOutputStream(sdcard)) {
			save.write(PubParam.getInstance().buildParamBytes());
			save.close();
			Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
					Uri.fromFile(new File(sdcard)));
			sendBroadcast(intent);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// 导入文件
	private boolean importFile(String sdcard) {
		// Accepts only a file whose available() size is exactly 1024 bytes; a file of any other
		// size returns false before parseParams runs, and any exception also returns false.
		try (FileInputStream load = new FileInputStream(sdcard)) {
			int available = load.available();
			if (available != 1024) {
				load.close();
				// 参数长度不等1024 -- 错文或错条件，则不能执行导入动作
				return false;
			}
			byte[] data = new byte[available];
			load.read(data);
			load.close();
			PubParam.getInstance().parseParams(data);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * param selects the option list and how the chosen index is applied: mode 1 maps choice 0 to
	 * setFlag false and choice 1 to true, and mode 2 passes 0 to 2 to setBatteryPreset.
	 */
	private void showChoiceDialog(int param) {
		// Starting at -1 means confirming without a selection changes nothing, yet the list is
		// still refreshed and the current value shown.
		this.choice = -1;
		mode = param;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(" " + this.titles[(this.selectedIndex + 1)]);
		// A checked item of -1 leaves every option unselected when the dialog opens.
		builder.setSingleChoiceItems(PubParam.getInstance().getOptions(param), -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						choice = which;
					}
				});
		builder.setPositiveButton(PubParam.getInstance().getDialogMessage(0),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mode == 1) {
							int type = choice;
							if (type == 0) {
								PubParam.getInstance().setFlag(ParamActivity.this.selectedIndex, false);
							} else if (type == 1) {
								PubParam.getInstance().setFlag(ParamActivity.this.selectedIndex, true);
							}
						}
						if (mode ==  2) {
							if (choice >= 0 && choice <= 2) {
								PubParam.getInstance().setBatteryPreset(choice);
							}
						}
						// 刷新列表
						refreshList();
						// 显示参数值
						String[] values = PubParam.getInstance()
								.getCurrentValues();
						Toast.makeText(
								ParamActivity.this,
								ParamActivity.this.titles[(ParamActivity.this.selectedIndex + 1)]
										+ " : "
										+ values[(ParamActivity.this.selectedIndex + 1)],
								Toast.LENGTH_SHORT).show();
					}
				});
		builder.setNegativeButton(PubParam.getInstance().getDialogMessage(1),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(ParamActivity.this,
								PubParam.getInstance().getDialogMessage(3),
								Toast.LENGTH_SHORT).show();
					}
				});
		builder.show();
	}

	// 显示键盘
	private void showKeyboard() {
		// A one-shot Timer waits 200 ms on its own thread, then toggles the soft keyboard;
		// cancelling inside the task ends that thread.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				((InputMethodManager) ParamActivity.this.getSystemService(INPUT_METHOD_SERVICE))
						.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				// 任务完成后结束定时器线程
				timer.cancel();
			}
		}, 200L);
	}

	// 刷新列表
	private void refreshList() {
		// 刷新列表数据
		this.titles = PubParam.getInstance().getCurrentParamNames();
		String[] values = PubParam.getInstance().getCurrentValues();
		// The list is cleared and refilled rather than replaced because the adapter holds this
		// same object; notifyDataSetChanged then redraws from it.
		this.items.clear();
		for (int i = 1; i < this.titles.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title", this.titles[i]);
			map.put("value", values[i]);
			this.items.add(map);
		}
		// 更新页面标题
		this.titleView.setText(this.titles[0]);
		// 更新适配器
		this.adapter.notifyDataSetChanged();
	}

	// 销毁时注销广播接收器
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate; without it the receiver would leak after the
		// activity ends.
		unregisterReceiver(commandReceiver);
		super.onDestroy();
	}

	// 恢复时固定为竖屏
	protected void onResume() {
		// 检查屏幕方向
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			// 设置为竖屏
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds one menu item per data source, with the item id set to the source index so
		// onOptionsItemSelected can pass it straight to setDataSource.
		for (int index = 0; index < PubParam.getInstance().getParamCount(); index++) {
			// 菜单中添加数据源
			menu.add(0, index, 0, PubParam.getInstance().getParamName(index));
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Switching sources changes which names and values PubParam returns, so the rows and title
		// are rebuilt.
		PubParam.getInstance().setDataSource(item.getItemId());
		refreshList(); // 刷新仪表参数

		return super.onOptionsItemSelected(item);
	}
}
