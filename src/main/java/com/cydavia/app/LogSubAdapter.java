/*
 * Shows one log record as label/value rows. logdata[logpoition] supplies the values. The left
 * column comes from the label arrays, picked per row by PubParam.iLanguage: 0 gives the first
 * array, any other value gives English. The row count comes from the 14 labels, so the selected
 * logdata row must hold at least 14 strings, as LogData.getStr produces.
 */
package com.cydavia.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LogSubAdapter extends BaseAdapter {

    Context context;

    String[] logitem_cn={"开始时间","持续时间","里程(km)","最快速度(km/h)","最快转速(rpm)","平均速度(km/h)","最大电压(v)",
            "最小电压(v)","最大电流(a)","能耗(w.h)","百公里能耗(w.h)","电机最高温度(℃)","控制器最高温度(℃)",""};
    String[] logitem_en={"Start Time","Duration","Distance(km)","Max Speed(km/h)","Max M-Speed(rpm)","Ave Speed(km/h)","Max Voltage(v)",
            "Min Voltage(v)","Max Current(a)","Battery Consumed(w.h)","100KM Consumption(w.h)","Max Motor Temp(\u2103)","Max Ctrl Temp(\u2103)",""};
    /**
     * One row of formatted values per record; only row logpoition is read.
     */
    String[][] logdata;
    public int logpoition=0;
    LayoutInflater layoutInflater;

    public LogSubAdapter(Context context, String[][] logdata2,int logpoition) {
        this.context = context;
        this.logdata=logdata2;
        this.layoutInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.logpoition=logpoition;
    }

    @Override
    public int getCount() {
        return logitem_cn.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the value text, not the label.
        return logdata[logpoition][position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view=null;
        ViewHolder holder=null;
        if(convertView==null) {
            // Views are inflated only for new rows; recycled rows reuse the ViewHolder kept in the
            // tag.
            view=layoutInflater.inflate(R.layout.sublist, null);
            holder=new ViewHolder();
            holder.textView1=(TextView) view.findViewById(R.id.textview1);
            holder.textView2=(TextView) view.findViewById(R.id.textview2);
            holder.layout=(LinearLayout)view.findViewById(R.id.colorlayout1);
            view.setTag(holder);
        }else{
            view=convertView;
            holder=(ViewHolder)convertView.getTag();
        }
        // The language is checked on each bind, so a later notify or rebind picks up a changed
        // setting.
        if(PubParam.iLanguage==0){
            holder.textView1.setText(logitem_cn[position]);
        }else{
            holder.textView1.setText(logitem_en[position]);
        }
        holder.textView2.setText(logdata[logpoition][position]);
        return view;
    }

    /**
     * Always the English label, whatever the current language setting.
     */
    public String getItemName(int position){
         return logitem_en[position];
    }

    public static class ViewHolder {
        public TextView textView1;
        public TextView textView2;
        public LinearLayout layout;
    }
}
