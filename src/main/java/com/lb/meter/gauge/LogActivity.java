/*
 * Trip log screen. init copies PubParam's daily log and its history logs into items (the display
 * strings of each record) and titles (each record's first string), and the left list shows the
 * titles. Picking a title builds a StatsAdapter for that record on the right, and at start the
 * first record is picked when there is one. The language button flips PubParam's language and
 * redraws the title and both lists.
 */
package com.lb.meter.gauge;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydavia.app.R;

/**
 * 行程记录：左侧列出当日与历史记录的开始时间，右侧显示所选记录的各项数据
 */
public class LogActivity extends Activity {
	private ListView myListView;
	private ListView subListView;
	private TextListAdapter myAdapter;
	private StatsAdapter subAdapter;

	private TextView myTextView = null;
	public String[] titles;
	public String[][] items;
	/**
	 * Number of records shown, taken from historyCount, which counts the daily log as well.
	 */
	public int rowcount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_log);

		myTextView = (TextView) findViewById(R.id.log_title);
		init();
		// The adapter is built after init, because init fills the titles array it shows.
		myAdapter = new TextListAdapter(getApplicationContext(), titles);
		myListView.setAdapter(myAdapter);
		selectDefault();
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				myAdapter.setSelectedIndex(position);
				myAdapter.notifyDataSetInvalidated();
				// A fresh adapter for each pick, bound to row position of items.
				subAdapter = new StatsAdapter(getApplicationContext(), items, position);
				subListView.setAdapter(subAdapter);
				subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int index, long id) {
						// position is the picked record, captured from the outer click, so a tap
						// shows that record's value at index.
						Toast.makeText(getApplicationContext(), items[position][index],
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		findViewById(R.id.top_lang_log).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the language setting changes here; the strings in items are not rebuilt.
				PubParam.getInstance().toggleLanguage();
				setTitleText();
				myAdapter.notifyDataSetChanged();
				if (subAdapter != null)
					subAdapter.notifyDataSetChanged();
			}
		});
	}

	private void setTitleText() {
		if (PubParam.language == 0)
			myTextView.setText("日志");
		else
			myTextView.setText("LOG");
	}

	// 记录顺序：当日记录在前，其后为 loadLog 读出的历史记录（historyCount 含当日一条）
	private void init() {
		PubParam pub = PubParam.getInstance();
		myListView = (ListView) findViewById(R.id.myListView);
		subListView = (ListView) findViewById(R.id.subListView);
		rowcount = pub.historyCount;
		setTitleText();
		items = new String[rowcount][];
		titles = new String[rowcount];
		for (int m = 0; m < rowcount; m++) {
			// Record 0 is the daily log and record m is historyLogs[m-1]: with historyCount 3 the
			// records are dailyLog, historyLogs[0] and historyLogs[1].
			items[m] = (m == 0 ? pub.dailyLog : pub.historyLogs[m - 1]).getDisplayValues();
			titles[m] = items[m][0];
		}
	}

	// 默认选中第一条记录；没有记录时右侧为空
	private void selectDefault() {
		// With no records, both lists stay empty and nothing is selected.
		if (rowcount == 0)
			return;
		myAdapter.setSelectedIndex(0);
		myAdapter.notifyDataSetInvalidated();
		subAdapter = new StatsAdapter(getApplicationContext(), items, 0);
		subListView.setAdapter(subAdapter);
		subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// After this default selection a tap shows the row's header, while after a pick on
				// the left a tap shows the row's value.
				Toast.makeText(getApplicationContext(), subAdapter.getHeader(position),
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
