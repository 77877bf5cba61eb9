/*
 * Shows one recorded trip as a list of label and value rows. Each label comes from the Chinese or
 * English header array, chosen by a global language setting, and each value comes from
 * data[column]. The row count comes from the header arrays, not from data, so the chosen row of
 * data must hold at least that many strings, in the same order as the headers.
 */
package com.lb.meter.gauge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cydavia.app.R;

public class StatsAdapter extends BaseAdapter {
    String[] chineseHeaders = new String[]{"开始时间","持续时间","里程(km)","最快速度(km/h)"
            ,"最快转速(rpm)","平均速度(km/h)","最大电压(v)","最小电压(v)","最大电流(a)","能耗(w.h)"
            ,"百公里能耗(w.h)","电机最高温度(℃)","控制器最高温度(℃)",""};
    String[] englishHeaders = new String[]{"Start Time","Duration","Dsitance(km)","Max Speed(km/h)"
            ,"Max M-Speed(rpm)","Ave Speed(km/h)","Max Voltage(v)","Min Voltage(v)","Max Current(a)","Battery Consumed(w.h)"
            ,"100KM Consumption(w.h)","Max Motor Temp(℃)","Max Ctrl Temp(℃)",""};
    String[][] data;
    LayoutInflater inflater;
    /**
     * Selects which row of data is shown; values are read at display time, so a change affects
     * rows drawn afterwards.
     */
    public int column = 0;

    public StatsAdapter(Context ctx, String[][] data, int column){
        this.data = data;
        inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
        this.column = column;
    }

    /**
     * Always returns the English header whatever the language setting, and throws for an index
     * outside the arrays.
     */
    public String getHeader(int idx){
        return englishHeaders[idx];
    }

    @Override
    public int getCount() {
        return chineseHeaders.length;
    }

    @Override
    public Object getItem(int position) {
        return data[column][position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (view == null) {
            view = inflater.inflate(R.layout.sublist, null);
            viewHolder = new ViewHolder();
            viewHolder.labelText = (TextView) view.findViewById(R.id.textview1);
            viewHolder.valueText = (TextView) view.findViewById(R.id.textview2);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Language 0 picks the Chinese labels; any other value picks the English ones.
        if(PubParam.language==0)
            viewHolder.labelText.setText(chineseHeaders[position]);
        else
            viewHolder.labelText.setText(englishHeaders[position]);
        viewHolder.valueText.setText(data[column][position]);

        return view;
    }

    public static class ViewHolder {
        public TextView labelText;
        public TextView valueText;
    }
}
