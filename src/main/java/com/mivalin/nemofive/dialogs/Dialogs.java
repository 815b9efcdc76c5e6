/*
 * Builds and shows Android dialogs for a barcode, a confirmation, an alert or plain text, an
 * amount, a date or date-and-time, and choosers for an article, a code, a theme or a warehouse.
 * Each static method creates a new Dialog, sets a layout, fills the title and content views, and
 * gives its DiscloseImageView buttons one shared click lambda that branches on the clicked view's
 * id. Each method returns right after show(), so the caller gets results only later, through the
 * listener interfaces declared here or, for themes and warehouses, through settings and
 * preferences that the dialog writes itself.
 */
package com.mivalin.nemofive.dialogs;

import adapters.NemoSimpleCursorAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import businessobjects.MAS.CodeType;
import businessobjects.MAS.OwnWarehouse;
import businessobjects.MDS.Article;
import businessobjects.MDS.MDSSimpleCodeType;
import businessobjects.MDS.Translation;
import businessobjects.MDS.Warehouse;
import businessobjects.Preferences;
import businessobjects.Utils;

import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import views.BarcodeView;
import views.ClearEditText;
import views.DiscloseImageView;
import views.EditNumber;
import views.MultiSpinner;

/**
 * Holds only static methods and no fields, so no state is shared between calls; each call builds
 * and owns its own Dialog and click handlers.
 */
public class Dialogs {
	/**
	 * Called by DateTimeEdit with the Calendar the dialog builds; the time fields below seconds
	 * hold 0 in date-only mode.
	 */
	public interface OnDatetimeSelectedListener {
		void OnDatetimeSelected(Calendar datetime);
	}
	/**
	 * Called by ChooseArticle only when the chosen row yields a non-null Article from
	 * Article.getInstance.
	 */
	public interface OnArticleSelectedListener {
		void OnArticleSelected(Article article);
	}
	public interface OnCodeSelectedListener {
		/**
		 * code may be null when the chooser is not mandatory; observation carries the observation
		 * text, which may be empty.
		 */
		void OnCodeSelected(CodeType code, String observation);
	}
	
	/**
	 * EditAmount calls OnAmountChanged from the OK button and OnCancel from the cancel button, and
	 * the listener must not be null because both calls are unguarded.
	 */
	public interface OnAmountChangedListener {
		void OnAmountChanged(BigDecimal amount);
		void OnCancel();
	}

	/**
	 * Shows a barcode drawn by BarcodeView under a title; the single button only closes the
	 * dialog.
	 */
	public static void Barcode (final Context context, final String title, final String barcode) {
		final Dialog dialog = new Dialog(context);
		final OnClickListener bCancel_onClick = v -> {
            dialog.dismiss();
        };

		dialog.setContentView(R.layout.messagedialog_barcode);

		TextView stitle = dialog.findViewById(R.id.title);
		BarcodeView barcodeView = dialog.findViewById(R.id.barcode);
		barcodeView.setBarcode(barcode);

		stitle.setText(title);

		// Also lets the back key or a touch outside close the dialog, not only the button.
		dialog.setCancelable(true);
		
		final DiscloseImageView cancel = dialog.findViewById(R.id.okButton);
		cancel.setOnClickListener(bCancel_onClick);
		
        dialog.show();
    }

	/**
	 * Both buttons share bOk_onClick, so okAction runs on confirm and on cancel alike; a caller
	 * that must tell them apart checks the clicked view's id against R.id.okButton or
	 * R.id.cancelButton.
	 */
	public static void Confirm(final Context context, final String mensagem, final String detail, final String cancelButtonText, final String confirmButtonText, final OnClickListener okAction) {
		final Dialog dialog = new Dialog(context);
		final OnClickListener bOk_onClick = v -> {
            if (okAction != null)
                okAction.onClick(v);
            dialog.dismiss();
        };

		dialog.setContentView(R.layout.messagedialog_confirm);

		TextView stitle = dialog.findViewById(R.id.title);
		TextView sMensagem = dialog.findViewById(R.id.content);

		stitle.setText(mensagem);
		// A null detail leaves the content view with whatever text the layout gives it.
		if (detail != null)
			sMensagem.setText(detail);

		dialog.setCancelable(true);
		
		final DiscloseImageView bConfirmar = dialog.findViewById(R.id.okButton);
		final DiscloseImageView bCancelar = dialog.findViewById(R.id.cancelButton);
		bConfirmar.setLabelText(confirmButtonText);
		bConfirmar.setOnClickListener(bOk_onClick);
		bCancelar.setLabelText(cancelButtonText);
		bCancelar.setOnClickListener(bOk_onClick);
		
        dialog.show();
	}

	/**
	 * The dialog cannot be closed with the back key, so the two buttons are the intended exits and
	 * each reports through one of the listener's two methods.
	 */
	public static void EditAmount(final Context context, final String title, final String detail, final BigDecimal initialAmount, final String cancelButtonText, final String confirmationButtonText, final OnAmountChangedListener onOk) {
		final Dialog dialog = new Dialog(context);

		dialog.setContentView(R.layout.messagedialog_amount);

		final EditNumber editNumber = dialog.findViewById(R.id.edit_amount);

		final OnClickListener bOk_onClick = v -> {
            int id = v.getId();
            if (id == R.id.okButton) {
                // Reads the current value of the EditNumber at the moment OK is pressed, not the
                // initial amount.
                BigDecimal editAmount = editNumber.getValue();
                onOk.OnAmountChanged(editAmount);
                dialog.dismiss();
            }
            else if (id == R.id.cancelButton) {
                onOk.OnCancel();
                dialog.dismiss();
            }
        };

		TextView stitle = dialog.findViewById(R.id.title);
		TextView sDetail = dialog.findViewById(R.id.content);

		stitle.setText(title);
		if (detail != null)
			sDetail.setText(detail);

		editNumber.setValue(initialAmount);
		// Sets a lower bound of 0 on the field, so negative amounts are not the expected input.
		editNumber.setMin(0);

		dialog.setCancelable(false);
		
		final DiscloseImageView bOk = dialog.findViewById(R.id.okButton);
		final DiscloseImageView bCancel = dialog.findViewById(R.id.cancelButton);
		bOk.setLabelText(confirmationButtonText);
		bOk.setOnClickListener(bOk_onClick);
		bCancel.setLabelText(cancelButtonText);
		bCancel.setOnClickListener(bOk_onClick);
		
        dialog.show();
	}

	/**
	 * Calls the full overload with no minimum or maximum date.
	 */
	public static void DateTimeEdit(final Context context, Calendar initialDateTime, final String cancelButtonText, final String confirmButtonText, final Boolean datePickerOnly, final OnDatetimeSelectedListener onOk) {
		DateTimeEdit(context, initialDateTime, cancelButtonText, confirmButtonText, datePickerOnly, onOk, null, null);
	}

    /**
     * datePickerOnly is a Boolean that gets unboxed in the if tests, so it must not be null.
     */
    public static void DateTimeEdit(final Context context, Calendar initialDateTime, final String cancelButtonText, final String confirmButtonText, final Boolean datePickerOnly, final OnDatetimeSelectedListener onOk, Long minDate, Long maxDate) {
        // Starts from the current time; every field the dialog reports is then overwritten from
        // the pickers.
        final Calendar finalDataHora = Calendar.getInstance();
	    final Dialog dialog = new Dialog(context);

	    dialog.setContentView(R.layout.messagedialog_datetime);
	    final DatePicker datePicker = dialog.findViewById(R.id.datePicker);
	    final TimePicker timePicker = dialog.findViewById(R.id.timePicker);
        // minDate and maxDate are passed to DatePicker as milliseconds since the epoch; a null
        // bound leaves that side open.
        if (minDate != null)
            datePicker.setMinDate(minDate);
        if (maxDate != null)
            datePicker.setMaxDate(maxDate);

	    // Without datePickerOnly, the first OK confirms the date and shows the time picker, the second confirms the time
	    final OnClickListener bOk_onClick = v -> {
            int id = v.getId();
            if (id == R.id.okButton) {
                if (datePickerOnly) {
                    // Month comes from DatePicker in Calendar's zero-based form, so it can go into
                    // set() unchanged, for example 0 for January.
                    finalDataHora.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0, 0);
                    onOk.OnDatetimeSelected(finalDataHora);
                    dialog.dismiss();
                } else {
                    // The date picker's visibility is the only record of which step the dialog is
                    // in: visible means the date has not been confirmed yet.
                    if (datePicker.getVisibility() == View.VISIBLE) {
                        finalDataHora.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0, 0);
                        datePicker.setVisibility(View.GONE);
                        timePicker.setVisibility(View.VISIBLE);
                    } else {
                        // Keeps the date stored at the first step and replaces only the hour,
                        // minute and second; for example 14:05 on a confirmed date gives that date
                        // at 14:05:00.
                        finalDataHora.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                        // TimePicker.getMinute exists only from API 23 (M), so older devices use
                        // getCurrentMinute.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            finalDataHora.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                        } else {
                            finalDataHora.set(Calendar.MINUTE, timePicker.getMinute());
                        }
                        finalDataHora.set(Calendar.SECOND, 0);
                        onOk.OnDatetimeSelected(finalDataHora);

                        dialog.dismiss();
                    }
                }

            } else if (id == R.id.cancelButton) {
                dialog.dismiss();
            }
        };

	    // The time picker starts hidden in both modes; in two-step mode it becomes visible only
	    // after the date is confirmed, and only that mode switches it to a 24-hour clock.
	    if (datePickerOnly)
	        timePicker.setVisibility(View.GONE);
        else {
            timePicker.setVisibility(View.GONE);
            timePicker.setIs24HourView(true);
        }

	    // Without an initial value the pickers keep their own starting values.
	    if (initialDateTime != null) {
	        datePicker.updateDate(initialDateTime.get(Calendar.YEAR), initialDateTime.get(Calendar.MONTH), initialDateTime.get(Calendar.DAY_OF_MONTH));
	        if (!datePickerOnly) {
                // setHour and setMinute need API 23 (M), so older devices use the setCurrent
                // variants.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    timePicker.setCurrentHour(initialDateTime.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(initialDateTime.get(Calendar.MINUTE));
                } else {
                    timePicker.setHour(initialDateTime.get(Calendar.HOUR_OF_DAY));
                    timePicker.setMinute(initialDateTime.get(Calendar.MINUTE));
                }
            }
        }



	    // The back key cannot close the dialog; the cancel button closes it without calling onOk.
	    dialog.setCancelable(false);

		final DiscloseImageView bConfirmar = dialog.findViewById(R.id.okButton);
		final DiscloseImageView bCancelar = dialog.findViewById(R.id.cancelButton);
		bConfirmar.setLabelText(confirmButtonText);
		bConfirmar.setOnClickListener(bOk_onClick);
		bCancelar.setLabelText(cancelButtonText);
		bCancelar.setOnClickListener(bOk_onClick);

	    dialog.show();
	}

	/**
	 * Shows the message aligned to the start edge with no action on OK.
	 */
	public static void Text (final Context context, final String title, final String mensagem, final String okButtonText) {
        Alert(context, title, mensagem, okButtonText, Gravity.START, null);
   }

	/**
	 * Shows the message centred; okAction, if given, runs before the dialog closes.
	 */
	public static void Alert (final Context context, final String title, final String mensagem, final String okButtonText, final OnClickListener okAction) {
	    Alert(context, title, mensagem, okButtonText, Gravity.CENTER, okAction);
    }

	/**
	 * Shared worker for Text and Alert; okAction may be null.
	 */
	private static void Alert (final Context context, final String title, final String mensagem, final String okButtonText, final int gravity, final OnClickListener okAction) {
			final Dialog dialog = new Dialog(context);
			final OnClickListener bOk_onClick = v -> {
                if (okAction != null)
                    okAction.onClick(v);
                dialog.dismiss();
            };

			dialog.setContentView(R.layout.messagedialog_alert);

			TextView stitle = dialog.findViewById(R.id.title);
			TextView sMensagem = dialog.findViewById(R.id.content);
            sMensagem.setGravity(gravity);

			stitle.setText(title);
            // A null message hides the content view so that only the title and the button show.
            if (mensagem != null)
				sMensagem.setText(mensagem);
            else
                sMensagem.setVisibility(View.GONE);

			DiscloseImageView bOk = dialog.findViewById(R.id.okButton);
			bOk.setLabelText(okButtonText);
			bOk.setOnClickListener(bOk_onClick);
			dialog.setCancelable(true);
			
			dialog.show();
		}


	/**
	 * Takes ownership of the cursor, which is closed when the dialog is dismissed, and the cursor
	 * must provide the five columns named in from.
	 */
	public static void ChooseArticle (final Context context, final String title, final String detail, final String okButtonText, final Cursor c, final OnArticleSelectedListener onSelected) {
        final Dialog dialog = new Dialog(context);

        dialog.setContentView(R.layout.messagedialog_choose_article);
        final ListView listart = dialog.findViewById(R.id.list_article);

        int[] to = new int[]
                {R.id.externalcode_text, R.id.description_text, R.id.barcode_text, R.id.price_text, R.id.comments_text};
        String[] from = new String[]
                {"externalcode", "description", "barcode", "price", "comments"};

        final NemoSimpleCursorAdapter adapter = new NemoSimpleCursorAdapter(context, false, R.layout.list_item_article, c, from, to, 0);
        // Returning true tells the adapter that this view is fully bound; returning false lets the
        // default binding write the column's text into it.
        adapter.setViewBinder((v, cursor, columnIndex) -> {
            if (v.getId() == R.id.price_text) {
                // With prices shown, 12.5 becomes the translated currency symbol, a space, and
                // "12.50".
                if (NemoApplication.getSettings().showArticlePrices()) {
                    double price = cursor.getDouble(columnIndex);
                    DecimalFormat nf = new DecimalFormat("0.00");
                    // Grouping is off, so 1234.5 is written as "1234.50" with no thousands
                    // separator.
                    nf.setGroupingUsed(false);
                    ((TextView) v).setText(Utils.join(" ", Translation.Translate(v.getContext(), R.string.currency_symbol), nf.format(price)));
                    return true;
                }
                // Hides the price view and falls through to return false, so the default binding
                // still fills the hidden view.
                v.setVisibility(View.GONE);
            }
            if (v.getId() == R.id.comments_text) {
                // The comments view is shown only for a non-empty value, and its text is still set
                // by the default binding because this path returns false.
                String comments = cursor.getString(columnIndex);
                if (comments != null && !comments.isEmpty())
                    v.setVisibility(View.VISIBLE);
                else
                    v.setVisibility(View.GONE);
            }
            return false;
        });
        listart.setAdapter(adapter);



        // A tap only records the position in the adapter; nothing is reported until OK.
        listart.setOnItemClickListener((parent, view, position, id) -> {
            view.setSelected(true);
            adapter.setSelectedPosition(position);
        });

        final OnClickListener bOk_onClick = v -> {
            int id = v.getId();
            if (id == R.id.okButton) {
                // OK closes the dialog only when the recorded position gives a cursor row and an
                // Article; otherwise the dialog stays open.
                int selectedPosition = adapter.getSelectedPosition();
                Cursor cursor = (Cursor) listart.getItemAtPosition(selectedPosition);
                if (cursor != null) {
                    Article art = Article.getInstance(cursor);
                    if (art != null) {
                        onSelected.OnArticleSelected(art);
                        dialog.dismiss();
                    }
                }
            } else if (id == R.id.cancelButton) {
                dialog.dismiss();
            }
        };

        TextView stitle = dialog.findViewById(R.id.title);
        TextView sDetail = dialog.findViewById(R.id.content);

        stitle.setText(title);
        if (detail != null)
            sDetail.setText(detail);
        else
            sDetail.setVisibility(View.GONE);

        final DiscloseImageView bOk = dialog.findViewById(R.id.okButton);
        final DiscloseImageView bCancel = dialog.findViewById(R.id.cancelButton);
        bOk.setLabelText(okButtonText);
        bOk.setOnClickListener(bOk_onClick);
        // The cancel button keeps the label from its layout, since no text is set for it here.
        bCancel.setOnClickListener(bOk_onClick);
        dialog.setCancelable(true);

        // Runs on every dismissal, whether by a button, the back key or an outside touch, so the
        // caller must not use the cursor afterwards.
        dialog.setOnDismissListener(dialog1 -> c.close ());
        dialog.show();
    }

	/**
	 * Sorts the caller's list in place before showing it, so the caller sees the new order too.
	 */
	public static void ChooseCode (final Context context, final String title, final List<MDSSimpleCodeType> items, final String hint, final boolean mandatory, final boolean showObs, final OnCodeSelectedListener onSelected) {
		final Dialog dialog = new Dialog(context);

		dialog.setContentView(R.layout.messagedialog_choose_code);
		final TextView sDetail = dialog.findViewById(R.id.content);
		TextView stitle = dialog.findViewById(R.id.title);

		// With showObs false the observation field is hidden but still read on OK, and its current
		// text is passed on.
		dialog.findViewById(R.id.edittext).setVisibility(showObs ? View.VISIBLE : View.GONE);

		final OnClickListener bOk_onClick = v -> {
            int id = v.getId();
            if (id == R.id.okButton) {
                MultiSpinner spinner = dialog.findViewById(R.id.spinner_code);
                MDSSimpleCodeType selectedItem = (MDSSimpleCodeType) spinner.getSelectedItem();
                ClearEditText edc = dialog.findViewById(R.id.edittext);
                String observation = edc.getText().toString();
                // A mandatory chooser with no selection shows an error on the hint view and
                // returns, leaving the dialog open.
                if (selectedItem == null && mandatory) {
                    sDetail.setError(Translation.Translate(context, R.string.mandatory_field));
                    return;
                }
                // With mandatory false, a null selection is passed on together with the
                // observation.
                onSelected.OnCodeSelected(selectedItem, observation);
                dialog.dismiss();
            } else if (id == R.id.cancelButton) {
                dialog.dismiss();
            }
        };
		
		Collections.sort(items);
        stitle.setText(title);
        if (hint != null)
            sDetail.setText(hint);
        else
            sDetail.setVisibility(View.GONE);

        ArrayAdapter<MDSSimpleCodeType> adapter = new ArrayAdapter<>(context, R.layout.spinner_item, items);
        MultiSpinner spinner = dialog.findViewById(R.id.spinner_code);
        spinner.setAdapter(adapter);

        final DiscloseImageView bOk = dialog.findViewById(R.id.okButton);
        final DiscloseImageView bCancel = dialog.findViewById(R.id.cancelButton);
        bOk.setLabelText(Translation.Translate(context, R.string.ok));
        bCancel.setLabelText(Translation.Translate(context, R.string.cancel));
        bOk.setOnClickListener(bOk_onClick);
        bCancel.setOnClickListener(bOk_onClick);
        dialog.setCancelable(true);

        dialog.show();
    }

	/**
	 * Stores the chosen theme in the settings, saves them through dbHelper, and recreates the
	 * activity.
	 */
	public static void ChooseTheme (final Activity act) {
        final Dialog dialog = new Dialog(act);
        String selectedTheme = NemoApplication.getSettings().getTheme();
        dialog.setContentView(R.layout.messagedialog_choose_code);
        dialog.findViewById(R.id.edittext).setVisibility(View.GONE);
        final MultiSpinner spinner = dialog.findViewById(R.id.spinner_code);
        TextView stitle = dialog.findViewById(R.id.title);
        stitle.setText(Translation.Translate(act, R.string.theme));
        List<CodeType> items = new ArrayList<>();
        // Each CodeType pairs a fixed theme code with its translated label; the code is what gets
        // stored on OK.
        items.add(new CodeType("CLASSIC", Translation.Translate(act, R.string.theme_default)));
        items.add(new CodeType("PCA", Translation.Translate(act, R.string.theme_pca)));
        items.add(new CodeType("LIONHEART", Translation.Translate(act, R.string.theme_lionheart)));
        items.add(new CodeType("DUSKTODAWN", Translation.Translate(act, R.string.theme_dusk_to_dawn)));

        final OnClickListener bOk_onClick = v -> {
            int id = v.getId();
            if (id == R.id.okButton) {
                CodeType selectedItem = (CodeType) spinner.getSelectedItem();
                // selectedItem.externalcode is the fixed code, such as "LIONHEART", not the
                // translated label.
                NemoApplication.getSettings().setTheme(selectedItem.externalcode);
                NemoApplication.dbHelper.replaceObject (NemoApplication.getSettings());
                dialog.dismiss();
                // The dialog is dismissed before recreate so that its window does not outlive the
                // activity that owns it.
                act.recreate();
            } else if (id == R.id.cancelButton) {
                dialog.dismiss();
            }
        };

        // Sorting changes the list order, so the selection index is looked up only after the sort.
        Collections.sort(items);
        int i = 0;
        ArrayAdapter<CodeType> adapter = new ArrayAdapter<>(act, R.layout.spinner_item, items);
        // An empty stored theme is treated as "PCA" for preselection only; nothing is saved unless
        // OK is pressed.
        if (selectedTheme.equalsIgnoreCase(""))
            selectedTheme = "PCA";
        // Linear search for the stored code; when nothing matches, the loop leaves i equal to
        // items.size().
        for (i = 0; i < items.size();i++) {
            CodeType theme = items.get(i);
            if (theme.externalcode.equals(selectedTheme))
                break;
        }
        // A missing code becomes -1, for example i == 4 with four themes, and that value is passed
        // to setSelection.
        if (i == items.size())
            i = -1;
        spinner.setAdapter(adapter);
        spinner.setSelection(i);

        final DiscloseImageView bOk = dialog.findViewById(R.id.okButton);
        final DiscloseImageView bCancel = dialog.findViewById(R.id.cancelButton);
        bOk.setLabelText(Translation.Translate(act, R.string.ok));
        bCancel.setLabelText(Translation.Translate(act, R.string.cancel));
        bOk.setOnClickListener(bOk_onClick);
        bCancel.setOnClickListener(bOk_onClick);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Preselects a warehouse, writes the choice to the "warehouse" preference on OK, and then
     * calls the listener for either button.
     */
    public static void ChooseWarehouse(final Context context, final String selectedExternalCode, final OnClickListener listener) {
        final Dialog dialog = new Dialog(context);


        dialog.setContentView(R.layout.messagedialog_choose_code);
        dialog.findViewById(R.id.edittext).setVisibility(View.GONE);
        TextView stitle = dialog.findViewById(R.id.title);
        final MultiSpinner spinner = dialog.findViewById(R.id.spinner_code);

        List<Warehouse> warehouses = NemoApplication.dbHelper.getAllObjects(Warehouse.class, null, null);
        OwnWarehouse ownWarehouse = NemoApplication.dbHelper.getOwnWarehouse();
        // The order of choice is the explicit code, then the own warehouse's external id, then no
        // preselection.
        String externalcode = selectedExternalCode;
        if (externalcode == null) {
            if (ownWarehouse != null)
                externalcode = ownWarehouse.getExternalwarehouseid();
            else
                externalcode = null;
        }
        stitle.setText(Translation.Translate(context, R.string.warehouse));
        Collections.sort(warehouses);
        ArrayAdapter<Warehouse> adapter = new ArrayAdapter<>(context, R.layout.spinner_item, warehouses);
        spinner.setAdapter(adapter);
        spinner.setUnselect(true);
        if (externalcode != null) {
            for (int i = 0; i < warehouses.size(); i++) {
                // Null external codes are skipped and the first match wins; if nothing matches, no
                // setSelection call is made.
                if (warehouses.get(i).getExternalcode() != null && warehouses.get(i).getExternalcode().equals(externalcode)) {
                    spinner.setSelection (i);
                    break;
                }
            }
        }

        final OnClickListener bOk_onClick = v -> {
            if (v.getId() == R.id.okButton) {
                Warehouse selectedItem = (Warehouse) spinner.getSelectedItem();
                // A null selection removes the preference instead of storing a null value.
                if (selectedItem != null)
                    Preferences.setString("warehouse", selectedItem.getExternalcode());
                else
                    Preferences.removePreference("warehouse");
            }
            // The listener runs after the preference is updated and receives the clicked view, so
            // it can check for the OK button.
            if (listener != null)
                listener.onClick(v);
            dialog.dismiss();
        };

        final DiscloseImageView bOk = dialog.findViewById(R.id.okButton);
        final DiscloseImageView bCancel = dialog.findViewById(R.id.cancelButton);
        bOk.setLabelText(Translation.Translate(context, R.string.ok));
        bCancel.setLabelText(Translation.Translate(context, R.string.cancel));
        bOk.setOnClickListener(bOk_onClick);
        bCancel.setOnClickListener(bOk_onClick);
        dialog.setCancelable(true);
        dialog.show();
    }
}
