/*
 * Lists the dates returned by DBHelper and acts on each one. Tapping a row opens LogActivity for
 * that date. Tapping its details view asks for MANAGE_EXTERNAL_STORAGE through XXPermissions and,
 * once granted, loads that date's LogData records and passes them to ExcelUtil.writeExcel. The
 * title follows the static PubParam.iLanguage, which the top button toggles through
 * PubParam.changeLang: 0 selects the escaped title, and any other value selects "Log List". The
 * date list is read once in onCreate and is not reloaded on resume.
 */
package com.cydavia.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

public class LogListActivity extends Activity {
    private ListView listView;
    private TextView myTextView;
    private ItemAdapter mAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 去掉标题栏（要放在setContentView之前调用）
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_log_list);

        // The listener uses myTextView, which is assigned below; this works because a click can
        // only arrive after onCreate has finished.
        ImageButton btnLang = (ImageButton) findViewById(R.id.top_lang_log);
        btnLang.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PubParam.getInstance().changeLang();
                if(PubParam.iLanguage==0){
                    myTextView.setText("\u65e5\u5fd7\u5217\u8868");
                }else{
                    myTextView.setText("Log List");
                }
            }
        });

        // Get ListView object from xml
        listView = (ListView) this.findViewById(R.id.listView);
        myTextView = (TextView) this.findViewById(R.id.log_title);
        List<String> list = DBHelper.getInstance(PubParam.getInstance()).getDates();
        mAdapter = new ItemAdapter(this, list);
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads the language on every resume so the title matches the current value of
        // PubParam.iLanguage, which is static and can change while this screen is hidden.
        if(PubParam.iLanguage==0){
            myTextView.setText("\u65e5\u5fd7\u5217\u8868");
        }else{
            myTextView.setText("Log List");
        }
    }

    /**
     * Adapter over the date strings; each row shows one date and carries the two click actions for
     * it.
     */
    public class ItemAdapter extends BaseAdapter{
        private Context mContext;
        private List<String> datas;
        public ItemAdapter(Context mContext,List<String> datas){
            this.mContext = mContext;
            this.datas = datas;
        }
        @Override
        public int getCount() {
            return datas.size();
        }
        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Views are inflated and looked up only for a new row; a recycled row reuses the
            // ViewHolder stored in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_log, parent,false);
                holder = new ViewHolder();
                holder.layoutContent = (RelativeLayout) convertView.findViewById(R.id.layoutContent);
                holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.tvDetails = (TextView) convertView.findViewById(R.id.tvDetails);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final String date = datas.get(position);
            holder.tvTitle.setText(date);
            // Listeners are reattached on every bind so a recycled row acts on the date it now
            // shows, not the one it showed before.
            holder.layoutContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LogListActivity.this,LogActivity.class);
                    intent.putExtra("date",date);
                    // If a LogActivity is already in the task it is moved to the front instead of
                    // a second one being created.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // Started through the static MainActivity.instance, which must be non-null
                    // when a row is tapped.
                    MainActivity.instance.startActivity(intent);
                }
            });
            holder.tvDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    XXPermissions.with(LogListActivity.this)
                            // 申请单个权限
                            .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                            .request(new OnPermissionCallback() {

                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    // Export runs only after the grant, and reads records for the
                                    // date captured by this row.
                                    DBHelper dbHelper=DBHelper.getInstance(PubParam.getInstance());
                                    List<LogData> listLog=dbHelper.getLogList(date);
                                    ExcelUtil.writeExcel(PubParam.getInstance(),listLog,date);
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    // Keeps the library's default denial handling before showing
                                    // the toast.
                                    OnPermissionCallback.super.onDenied(permissions, never);
                                    Toast.makeText(getApplicationContext(),
                                            "Insufficient permission, please re authorize",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            });
            return convertView;
        }
        class ViewHolder {
            RelativeLayout layoutContent;
            TextView tvTitle;
            TextView tvDetails;
        }
    }
}
