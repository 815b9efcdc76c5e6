/*
 * Binds report settings to list rows showing each report's name and description, and highlights
 * one selected row. The selection is a single position index held in the adapter, and
 * setSelectedPosition redraws the list so getView can recolour the rows.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import businessobjects.MDS.ReportSetting;

import com.mivalin.nemofive.R;

import java.util.List;

public class ReportAdapter extends ArrayAdapter<ReportSetting> implements BaseSelectAdapter {

  /**
   * Index of the highlighted row; -1 matches no position, so nothing is highlighted until a
   * selection is set.
   */
  private int mSelectedPosition = -1;
  private final LayoutInflater inflater;

  public ReportAdapter(Context c, List<ReportSetting> reportSettings) {
    super(c, R.layout.list_item_report, reportSettings);
    inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ReportSetting reportSetting = getItem(position);

    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_report, parent, false);
    }

    if(reportSetting != null) {
      TextView tvName = convertView.findViewById(R.id.report_name);
      tvName.setText(reportSetting.reportname);
      TextView tvDescription = convertView.findViewById(R.id.report_description);
      tvDescription.setText(reportSetting.description);
    }

    // Both branches set the background because rows are recycled: a view highlighted at its old
    // position must be reset to transparent when reused for another.
    if(position ==getSelectedPosition()) {
      convertView.setBackgroundColor(ContextCompat.getColor(convertView.getContext(), R.color.list_selector));
    } else {
      convertView.setBackgroundColor(ContextCompat.getColor(convertView.getContext(), R.color.transparent));
    }

    return convertView;
  }

  @Override
  public int getSelectedPosition() {
    return mSelectedPosition;
  }

  @Override
  public void setSelectedPosition(int selectedPosition) {
    mSelectedPosition = selectedPosition;
    // Redraws the rows so both the previously and the newly selected positions repaint.
    notifyDataSetChanged();
  }
}
