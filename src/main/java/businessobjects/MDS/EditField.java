/*
 * Describes whether a form field is enabled and mandatory, and applies that to an EditLabeledText
 * view. Call setEditField first to mark or hide the view, then checkField when validating to set
 * or clear the view's error.
 */
package businessobjects.MDS;

import android.content.Context;
import android.view.View;

import businessobjects.Utils;

import com.mivalin.nemofive.R;

import java.io.Serializable;

import views.EditLabeledText;

public class EditField implements Serializable {
	private static final long serialVersionUID = -5501019494443348283L;
	
	public Boolean enabled;
	public Boolean mandatory;
	
	public EditField(boolean enabled, boolean mandatory) {
		this.enabled = enabled;
		this.mandatory = mandatory;
	}
	
	/** Mandatory or not?
	 * <br> Only true when the EditField is both mandatory and enabled
	 */
	public boolean isMandatory() {
		return mandatory && enabled;
	}
	
	public void setEditField(EditLabeledText editText, boolean hideWhenDisabled) {
		if(enabled) {
			// Each call appends to the label text the view already has, so a mandatory field gets
			// one asterisk per call; call it once per view.
			editText.setLabelText(Utils.join("", editText.getLabelText(), mandatory ? "*" : ""));
		} else {
			if(hideWhenDisabled)
				editText.setVisibility(View.GONE);
			else
				editText.setEnabled(false);
		}
	}
	
	public boolean checkField(Context ctx, EditLabeledText editText) {
		// All three conditions must hold before the error is set, so an optional, filled-in or
		// disabled view always passes.
		if(isMandatory() && editText.getValue().isEmpty() && editText.isEnabled()) {
			editText.setError(Translation.Translate(ctx, R.string.required_field));
			return false;
		}
		
		// Clearing here removes an error left by an earlier failed check once the field is valid.
		editText.setError(null);
		return true;
	}
}
