/*
 * Shows registered solutions with description, quantity, solution code description and an approval
 * icon. The quantity column is hidden when the application settings say solution codes are not
 * quantifiable.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import businessobjects.Registration.SolutionRegistration;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class SolutionListAdapter extends ArrayAdapter<SolutionRegistration> {

  private final LayoutInflater inflater;

  public SolutionListAdapter(Context c, List<SolutionRegistration> solutions) {
    super(c, R.layout.list_item_solution, R.id.textview_description,  solutions);
    inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }


  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.list_item_solution, parent, false);
      // The setting is read only when a new row is inflated, so recycled rows keep the quantity
      // visibility they were created with.
      if(!NemoApplication.getSettings().isSolutioncodesQuantifyable()){
        convertView.findViewById(R.id.textview_quantity).setVisibility(View.GONE);
      }

    }


    SolutionRegistration solutionRegistration = getItem(position);
    if(solutionRegistration != null) {
      // The icon is shown for approved registrations and hidden otherwise, so a recycled row never
      // keeps a previous row's icon.
      convertView.findViewById(androidx.media.R.id.icon).setVisibility(solutionRegistration.getIsApproved() ? View.VISIBLE : View.GONE);
      TextView textView = convertView.findViewById(R.id.textview_description);
      textView.setText(solutionRegistration.getText());

      NumberFormat numberformat = NumberFormat.getNumberInstance(Locale.getDefault());
      // Grouping off in the default locale, so a quantity of 1234 shows as "1234", not "1,234".
      numberformat.setGroupingUsed(false);


      TextView textViewQuantity = convertView.findViewById(R.id.textview_quantity);
      textViewQuantity.setText(numberformat.format(solutionRegistration.getQuantity()));

      TextView codetext = convertView.findViewById(R.id.textview_solutioncode);
      if (solutionRegistration.getCode() != null){
        codetext.setText(solutionRegistration.getCode().getDescription());
      } else {
        // Cleared so that a recycled row does not keep another solution's code text.
        codetext.setText("");
      }

    }
    return convertView;
  }
}
