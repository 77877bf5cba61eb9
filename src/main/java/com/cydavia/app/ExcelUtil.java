/*
 * Exports a list of trip logs to an .xls file named after the date, in an Ezoutboard folder on
 * external storage, using the jxl library. Row 0 holds the column titles, and each LogData fills
 * the row below the one before it. A toast shows the saved path, and any failure is only printed
 * to the log.
 */
package com.cydavia.app;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Writes one day's logs as an .xls sheet in the Ezoutboard folder: a row of column names in the
 * LogData.getStrExl order, then one row per log.
 */
public class ExcelUtil {
	/**
	 * Cells are placed by index alone, so header i sits above getStrExl()[i] of every row, and
	 * this order must follow the order of getStrExl's strings.
	 */
	static final String[] TITLES = {"Start Time","Duration","Distance(km)","Max Speed(km/h)","Max M-Speed(rpm)",
			"Ave Speed(km/h)","Max Voltage(v)","Min Voltage(v)","Max Current(a)","Battery Consumed(w.h)",
			"100KM Consumption(w.h)","Max Motor Temp(\u2103)","Max Ctrl Temp(\u2103)","Ctrl Temp(\u2103)",
			"Motor Temp(\u2103)","Voltage(v)","Current(a)","Speed","M-Speed(rpm)","Speed Mode"};

	public static void writeExcel(Context context, List<LogData> list, String date) {
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + "Ezoutboard", date + ".xls");
		// Creates the folder and any missing parent folders on the first export; an existing
		// folder is left as it is.
		file.getParentFile().mkdirs();
		try {
			WritableWorkbook book = Workbook.createWorkbook(file);
			// The single sheet takes the date as its name and sits at index 0.
			WritableSheet sheet = book.createSheet(date, 0);
			for (int i = 0; i < TITLES.length; i++) {
				sheet.addCell(new Label(i, 0, TITLES[i]));
			}
			// An empty list still produces a file with the header row only.
			for (int row = 0; row < list.size(); row++) {
				String[] str = list.get(row).getStrExl();
				for (int i = 0; i < str.length; i++) {
					// Data rows are offset by one because row 0 holds the titles: the third log
					// (row 2) lands in sheet row 3.
					sheet.addCell(new Label(i, row + 1, str[i]));
				}
			}
			// Nothing reaches the file until write, and close must follow it. The toast is shown
			// only if both return without throwing.
			book.write();
			book.close();
			Toast.makeText(context, "Saved to " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
