/*
 * Shows the log records stored for the date passed in the intent extra "date". init reads the
 * records from DBHelper into mLogData and builds two arrays: titles, holding the first string of
 * each record, and items, holding each record's strings. The left list shows the titles. Choosing
 * one builds a LogSubAdapter for that row and puts it in the right list. The language button
 * switches PubParam's language, resets the heading and refreshes both adapters.
 */
package com.cydavia.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import com.lb.meter.gauge.TextListAdapter;

public class LogActivity extends Activity {
	private LogListView myListView;
	private LogListView subListView;
	private TextListAdapter myAdapter;
	private LogSubAdapter subAdapter;

    
	private String date;
    private TextView myTextView = null;  
	public String[] titles;
    public String[][] items;
    public int rowcount = 0;    
    private List<LogData> mLogData = new ArrayList<LogData>(); 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
         WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        // Android requires requestWindowFeature to be called before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);   
        setContentView(R.layout.activity_log);	
        
        myTextView = (TextView) findViewById(R.id.log_title);
		// init has to run before the adapter is built, because it fills titles and finds the list
		// views.
		init();
		myAdapter = new TextListAdapter(getApplicationContext(), titles);
		myListView.setAdapter(myAdapter);
		// Selects row 0 and gives subAdapter a value, so the language button can refresh it before
		// the user picks any row.
		selectDefult();
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				myAdapter.setSelectedIndex(position);
				// Invalidating the data forces the left list to redraw, so the highlight moves to
				// the new selection.
				myAdapter.notifyDataSetInvalidated();
				subAdapter = new LogSubAdapter(getApplicationContext(),
						items, position);
				subListView.setAdapter(subAdapter);
				subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int index, long id) {
						// This listener replaces the default one from selectDefult. It reads the
						// text from items using the row that was picked, not from getItemName.
						Toast.makeText(getApplicationContext(), items[position]
								[index],
								Toast.LENGTH_SHORT).show();
					}

				});
			} 
		});
		android.widget.ImageButton lang = (android.widget.ImageButton) findViewById(R.id.top_lang_log);
        lang.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
            	PubParam.getInstance().changeLang();
                if(PubParam.iLanguage==0)
                	myTextView.setText("日志");
                else
                	myTextView.setText("LOG");
                myAdapter.notifyDataSetChanged();
                subAdapter.notifyDataSetChanged();
            }});
	} 

	@Override
	protected void onResume() {
	    super.onResume();
	}
    private void init() {
 	    date=getIntent().getStringExtra("date"); // 从intent取出数据
 	    
		mLogData.clear();
		mLogData.addAll(DBHelper.getInstance(PubParam.getInstance()).getLogList(date));
		
		myListView = (LogListView) findViewById(R.id.myListView);
		subListView = (LogListView) findViewById(R.id.subListView);
        rowcount=mLogData.size();
    	if(PubParam.iLanguage==0)
        	myTextView.setText("日志");
        else
        	myTextView.setText("LOG");
    	// Each inner array is replaced in the loop below by the record's own string array.
    	items = new String[rowcount][14];
    	titles = new String[rowcount];
        LogUtils.i("Cydavia","Row = "+rowcount);
        int m,n=0;
		for(m=0;m<rowcount;m++){
			// titles is indexed by n, which always equals m here, so title i belongs to items[i].
			items[m]=mLogData.get(m).getStr();
		    titles[n]=items[m][0]; 
		    n++;
		}
 
	} 
    /**
     * Repeats the click handling for the first row so the right list is filled before any tap.
     */
    private void selectDefult() {
		myAdapter.setSelectedIndex(0);
		myAdapter.notifyDataSetInvalidated();
		subAdapter = new LogSubAdapter(getApplicationContext(),
				items, 0);
		subListView.setAdapter(subAdapter);
		subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Toast.makeText(getApplicationContext(),
						subAdapter.getItemName(position),
						Toast.LENGTH_SHORT).show();
			}
		});
	}
}
