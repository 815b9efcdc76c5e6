/*
 * Holds a single answer to a form sub-item and checks it against that sub-item's rules. The
 * copying constructor takes the sub-item's id and component fields. isValid returns null when the
 * answer passes, or a translated message when it fails: email answers must match the platform
 * email pattern, and number or currency answers must parse and lie within the configured bounds.
 * Sub-answers sort by component order.
 */
package businessobjects.MAS;

import android.content.Context;
import android.util.Patterns;

import businessobjects.MDS.Translation;

import com.mivalin.nemofive.R;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;

public class AnswerSubItem implements Serializable, Comparable<AnswerSubItem> {

	private static final long serialVersionUID = 5813597340468639778L;
	public UUID internalcode;

	private UUID _id; // Wordt ook gematchet. 

	public FormComponentAnswerSub component;

	public AnswerSubItem() {
		_id = UUID.randomUUID();
	}

	public AnswerSubItem(FormSubItem si) {
		this._id = si.getId();
		this.component = new FormComponentAnswerSub();
		this.component.name = si.component.name;
		this.component.type = si.component.type;
		this.component.label = si.component.label;
		this.component.order = si.component.order;
	}

	public UUID getId() {
		return this._id;
	}

	public void setId(UUID id) {
		this._id = id;
	}

	/**
	 * A missing component or value returns null, so an empty answer is never reported as invalid
	 * here.
	 */
	public String isValid(Context context, FormSubItem si) {
		if (this.component == null || this.component.getValue() == null)
			return null;

		String invalid = null;

		if ("inputEmail".equals(this.component.type)) {
			if (!Patterns.EMAIL_ADDRESS.matcher(this.component.getValue()).matches())
				invalid = Translation.Translate(context, R.string.invalid_email);
		}

		if (("inputNumber".equals(this.component.type) || "inputCurrency".equals(this.component.type))
				&& (si.component.max_value != null || si.component.min_value != null)) {

			// Parsing uses the US locale, so a dot is the decimal separator; text that does not
			// begin with a number throws and yields the range message.
			NumberFormat df = NumberFormat.getNumberInstance(Locale.US);
			Double value;
			Number number;
			try {
				number = df.parse(this.component.getValue());
				value = number == null ? null : number.doubleValue();

				if (value != null) {

					BigDecimal v = BigDecimal.valueOf(value.doubleValue());
					// A missing bound is filled with the int extreme only so the message can print
					// both limits; e.g. value 15 with max 10 and no min fails, and the message
					// shows -2147483648 and 10.
					BigDecimal max = new BigDecimal(si.component.max_value != null ? si.component.max_value.intValue() : Integer.MAX_VALUE);
					BigDecimal min = new BigDecimal(si.component.min_value != null ? si.component.min_value.intValue() : Integer.MIN_VALUE);

					if (si.component.max_value != null) {
						if (max.compareTo(v) < 0) {
							invalid = String.format(Translation.Translate(context, R.string.invalid_range), min, max);
						}
					}

					// The min check runs after the max check and writes the same message text, so
					// at most one message results.
					if (si.component.min_value != null) {
						if (min.compareTo(v) > 0) {
							invalid = String.format(Translation.Translate(context, R.string.invalid_range), min, max);
						}
					}

					return invalid;

				} else
					return Translation.Translate(context, R.string.invalid_range);

			} catch (Exception e) {
				e.printStackTrace();
				return Translation.Translate(context, R.string.invalid_range);
			}

		}

		return invalid;
	}

	@Override
	public int compareTo(AnswerSubItem item) {
		int order1 = 0;
		int order2 = 0;
		// A missing component or order counts as 0 on either side.
		if (this.component != null && this.component.order != null) {
			order1 = this.component.order.intValue();
		}
		if (item.component != null && item.component.order != null) {
			order2 = item.component.order.intValue();
		}
		return order1 - order2;
	}
}
