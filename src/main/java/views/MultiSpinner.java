/*
 * A row widget that shows the texts of the chosen entries in a one-line label, with a caret icon
 * after it. Tapping it opens a dialog list in which one or several entries can be picked.
 * setAdapter copies the adapter's items into mObjectList, and every selection is a list of
 * positions into that copy. The outer view and the inner DialogPopup share that position list by
 * reference, so a tap in the dialog changes the view's selection directly. Hardware keys typed
 * into the label can also select entries by their exact text, and a layout listener keeps an open
 * dialog sized to the visible screen.
 */
package views;

import adapters.StickyListHeadersAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import businessobjects.MDS.Translation;
import businessobjects.Utils;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.mivalin.nemofive.R;

import java.util.ArrayList;
import java.util.List;

public class MultiSpinner extends LinearLayout {


    //Tag wird für den Logger benötigt
    private static final String TAG = "MultiSpinner";

    private final TextView mLabelField;
    protected TextView mImageField;
    /**
     * Positions into mObjectList, or null when nothing is selected. The same list object is given
     * to the popup, where toggleSelect changes it in place.
     */
    private ArrayList<Integer> mSelectedPositions;
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener;
    /**
     * Items copied from the adapter when it was set. Positions refer to this full list, not to the
     * adapter's filtered view.
     */
    private ArrayList<Object> mObjectList;
    private int mColor;
    private boolean mMultiSelect;
    /**
     * In single-select mode, lets a tap on the chosen entry clear it. It also stops an adapter
     * with just one entry from being selected automatically.
     */
    private boolean mUnselect;
    private DialogPopup mPopup;
    private ArrayAdapter mAdapter;
    private String mText;
    /**
     * Characters typed on the label since the last Enter.
     */
    private String mSearchString = "";

    public MultiSpinner(Context context) {
        this(context, null, 0);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * {@inheritDoc}
     */
    public MultiSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Defaults when an attribute is absent: colour blue_edit_pca, multi-select on, unselect
        // off. recycle runs in finally so the TypedArray is released even if reading fails.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MultiSpinner, defStyle, 0);
        try {
            mColor = ContextCompat.getColor(context, a.getResourceId(R.styleable.MultiSpinner_viewColor, R.color.blue_edit_pca));
            mText = a.getString(R.styleable.MultiSpinner_titleText);
            mMultiSelect = a.getBoolean(R.styleable.MultiSpinner_multiselect, true);
            mUnselect = a.getBoolean(R.styleable.MultiSpinner_unselect, false);
        } finally {
            a.recycle();
        }

        if (mText != null)
            mText = Translation.Translate(mText);

        //hier werden die Attribute aus dem Theme geholt
        TypedValue editTextAppearanceParam = new TypedValue();
        context.getTheme().resolveAttribute(
                R.attr.textBody,
                editTextAppearanceParam,
                true);

        mLabelField = new TextView(context);
        mLabelField.setMaxLines(1);
        // The setTextAppearance(int) overload only exists from API 23, so older devices use the
        // Context overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mLabelField.setTextAppearance(context, editTextAppearanceParam.resourceId);
        } else {
            mLabelField.setTextAppearance(editTextAppearanceParam.resourceId);
        }

        // Every callback returns true, so keys are consumed and the label text changes only
        // through setSelection. Enter selects each entry whose toString equals the typed buffer,
        // ignoring case. Example: typing "a", "b", Enter over [AB, x, ab] selects positions 0 and
        // 2. indexOf gives the first equal object, so duplicate entries map to one position. With
        // no match the selection becomes empty and the label is cleared. In single-select mode,
        // two or more matches are rejected by setSelection.
        mLabelField.setKeyListener(new KeyListener() {

            @Override
            public boolean onKeyDown(View view, Editable editable, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_ENTER) {
                    ArrayList<Integer> foundEntries = new ArrayList<>();
                    if (mObjectList != null) {
                        for (Object o : mObjectList) {
                            if (o.toString().equalsIgnoreCase(mSearchString))
                                foundEntries.add(mObjectList.indexOf(o));
                        }
                    }
                    setSelection(foundEntries);
                    mSearchString = "";
                } else {
                    // getUnicodeChar is 0 for keys that have no character, such as Shift, so those
                    // are not added to the buffer.
                    final char pressedKey = (char) keyEvent.getUnicodeChar();
                    if (pressedKey > 0)
                        mSearchString += pressedKey;
                    LogInstrumentation.i("Key ", mSearchString);
                }
                return true;
            }

            @Override
            public boolean onKeyUp(View view, Editable editable, int i, KeyEvent keyEvent) {
                return true;
            }

            @Override
            public boolean onKeyOther(View view, Editable editable, KeyEvent keyEvent) {
                return true;
            }

            @Override
            public void clearMetaKeyState(View view, Editable editable, int i) {

            }

            @Override
            public int getInputType() {
                return InputType.TYPE_NULL;
            }
        });
        mImageField = new IconTextView(context);
        // Width 0 with weight 1 lets the label take all space the icon leaves, with a 5dp gap
        // before the icon.
        LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        layoutParams.setMargins(0, 0, (int) Utils.Views.getDpPixels(context, 5), 0);

        mLabelField.setLayoutParams(layoutParams);
        mLabelField.setGravity(Gravity.LEFT);
        mLabelField.setFocusable(true);

        addView(mLabelField);
        addView(mImageField);

        // Must come before setBackgroundColor, which casts the current background to
        // GradientDrawable.
        setBackgroundResource(R.drawable.disclosure);
        setBackgroundColor(mColor);

        mImageField.setText(context.getText(R.string.caretdownicon));

        // Taps on the label and on the rest of the row both open or close the popup.
        OnClickListener clickListener = view -> showPopup();
        setOnClickListener(clickListener);
        mLabelField.setOnClickListener(clickListener);
        // keep the popup height in line with the visible screen height
        getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (mPopup != null && mPopup.isShowing()) {
                int popupHeight = mPopup.getHeight();
                int screenHeight = mPopup.getScreenHeight();
                // When the visible height is above 1200px the dialog targets 80% of it, otherwise
                // the full height. Example: 2000px gives 1600px. show() always starts at 80%, so
                // on a 1000px screen (800px) the first layout pass grows the dialog to 1000px.
                if (screenHeight > 1200) {
                    screenHeight = (int)(screenHeight * 0.8);
                    if (popupHeight - screenHeight != 0) {
                        mPopup.resizeDialog(screenHeight);
                    }
                } else {
                    if (popupHeight - screenHeight != 0) {
                        mPopup.resizeDialog(screenHeight);
                    }
                }
            }
        });
    }

    /**
     * Builds an ArrayAdapter from the strings using spinner_item, then selects the first string
     * equal to selItem, ignoring case. A one-entry list is already selected by setAdapter before
     * this search runs.
     */
    public MultiSpinner(Context activity, String selItem, List<String> arrayList) {
        this(activity);
        if (arrayList != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, arrayList);
            setAdapter(adapter);
            if (selItem != null && !arrayList.isEmpty()) {
                for (int i = 0; i < arrayList.size(); i++) {
                    if (arrayList.get(i).equalsIgnoreCase(selItem)) {
                        setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only later popups and setSelection calls see the new mode. An existing selection is not
     * trimmed.
     */
    public void setMultiSelect(boolean enabled) {
        mMultiSelect = enabled;
    }

    @Override
    public void setBackgroundColor(int color) {
        // mutate() gives this view its own drawable state, so the colour change does not reach
        // other views sharing the resource. mColor is only stored if setColor succeeds.
        GradientDrawable background = (GradientDrawable) getBackground().mutate();
        try {
            background.setColor(color);
            mColor = color;
        } catch (Exception e) {
            LogInstrumentation.w(TAG, "Set background color failed " + e.getMessage());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabled shows light grey, and enabling restores the colour kept in mColor. showPopup
        // ignores taps while disabled.
        GradientDrawable background = (GradientDrawable) getBackground();
        if (enabled)
            background.setColor(mColor);
        else
            background.setColor(ContextCompat.getColor(getContext(), R.color.light_grey_pca));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closes an open dialog so it does not stay on screen after the view is gone.
        if (mPopup != null && mPopup.isShowing())
            mPopup.dismiss();
    }

    @Override
    public void setVisibility(int visibility) {
        mLabelField.setVisibility(visibility);
        mImageField.setVisibility(visibility);
        super.setVisibility(visibility);
    }

    public void setUnselect(boolean value) {
        mUnselect = value;
    }

    /**
     * Attachs a static array of input strings to use in the list.
     *
     * @param adapter
     *            Adapter containing list to input.
     */
    public void setAdapter(ArrayAdapter adapter) {

        // Setting the same adapter again is ignored, so the current selection survives. A new
        // adapter resets it: a single entry is selected unless mUnselect is set, otherwise the
        // selection is cleared to null.
        if (adapter == null || adapter.equals(mAdapter))
            return;

        mAdapter = adapter;
        mObjectList = new ArrayList<>();
        for (int i = 0; i < mAdapter.getCount(); i++)
            mObjectList.add(mAdapter.getItem(i));
        if (mPopup != null)
            mPopup.setAdapter(mAdapter);
        if (mAdapter.getCount() == 1 && !mUnselect)
            setSelection(0);
        else
            this.setSelection((ArrayList<Integer>) null);

        // An open dialog gets the new adapter and the reset selection.
        if (mPopup != null && mPopup.isShowing()) {
            mPopup.setAdapter(mAdapter);
            mPopup.setSelectedItems(mSelectedPositions);
        }
    }

    /**
     * Return the adapter from this spinner
     *
     * @return
     */
    public ArrayAdapter getAdapter() {
        return mAdapter;
    }

    private void showPopup() {
        if (!isEnabled())
            return;
        // The popup holder is created once and is given the current adapter and selection before
        // each show, which builds a fresh dialog.
        if (mPopup == null) {
            mPopup = new DialogPopup();
        }
        // A tap while the dialog is open closes it instead.
        if (mPopup.isShowing())
            mPopup.dismiss();
        else {
            mPopup.setAdapter(mAdapter);
            mPopup.setSelectedItems(mSelectedPositions);
            mPopup.show(mText);
        }
    }

    /**
     * Wraps one position in a list, so the same rules as the list overload apply.
     */
    public void setSelection(int position) {
        ArrayList<Integer> positions = new ArrayList<>();
        positions.add(position);
        setSelection(positions);
    }

    public void setSelection(ArrayList<Integer> selectedPositions) {
        // In single-select mode, a list with more than one position is logged and ignored, leaving
        // state unchanged.
        if (!mMultiSelect && selectedPositions != null && selectedPositions.size() > 1) {
            LogInstrumentation.e(TAG, "Set selection with more than 1 item isn't possible with multiselect = false!");
            return;
        }

        // The list itself is stored, not copied, so later changes by the caller or the popup
        // affect the selection.
        mSelectedPositions = selectedPositions;

        String value = "";
        if (mObjectList != null && selectedPositions != null) {
            for (Integer selectedPosition : selectedPositions) {
                //Wenn es diese Position nicht gibt wird die LEERE Stelle immer noch selected
                if (mObjectList.size() > selectedPosition)
                    value = Utils.join(", ", value, mObjectList.get(selectedPosition).toString());
            }
        }
        mLabelField.setText(value);
    }

    /**
     * Returns the internal list, or null when nothing has been selected.
     */
    public ArrayList<Integer> getSelectedItemPositions() {
        return mSelectedPositions;
    }

    /**
     * Returns null when no adapter was ever set. Otherwise it returns the items at in-range
     * positions, and an empty list when nothing is selected.
     */
    public ArrayList<Object> getSelectedItems() {
        if (mObjectList != null) {
            ArrayList<Object> selectedItems = new ArrayList<>();
            if (mSelectedPositions != null) {
                for (Integer selectedPosition : mSelectedPositions) {
                    if (selectedPosition < mObjectList.size())
                        selectedItems.add(mObjectList.get(selectedPosition));
                }
            }
            return selectedItems;
        }
        return null;
    }

    public Object getSelectedItem() {
        Object value = null;
        // Returns null unless exactly one in-range position is selected.
        if (mObjectList != null && mSelectedPositions != null && mSelectedPositions.size() == 1 && mSelectedPositions.get(0) < mObjectList.size()) {
            value = mObjectList.get(mSelectedPositions.get(0));
        }
        return value;
    }

    public Integer getSelectedItemPosition() {
        Integer value = null;
        // Unlike getSelectedItem, this does not check that the position lies within the list.
        if (mObjectList != null && mSelectedPositions != null && mSelectedPositions.size() == 1) {
            value = mSelectedPositions.get(0);
        }
        return value;
    }

    /**
     * The listener is called only for taps in the dialog, not for setSelection calls.
     */
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public Object getItemAtPosition(int position) {
        Object result = null;
        if (mObjectList != null && mObjectList.size() > position)
            result = mObjectList.get(position);

        return result;
    }

    /**
     * Holds the adapter and selection handed over before each show, and builds a new Dialog every
     * time. mDialog becomes null only through dismiss(); if the dialog closes itself, isShowing
     * still covers that case through mDialog.isShowing().
     */
    private class DialogPopup {

        private Dialog mDialog;
        private ArrayList<Integer> mSelectedItems;
        private ArrayAdapter mListAdapter;

        private int mHeight;

        private final AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ((ListView) parent).setItemChecked(
                        position, toggleSelect(mListAdapter.getItem(position)));
                // Pushes the changed list to the outer view. This also hands over a list that
                // toggleSelect created when the selection was null.
                setSelection(mSelectedItems);
                if (mOnItemSelectedListener != null) {
                    if (!mSelectedItems.isEmpty()) {
                        mOnItemSelectedListener.onItemSelected(parent, v, position, id);
                    } else
                        mOnItemSelectedListener.onNothingSelected(parent);
                }
                // Single-select closes the dialog after one tap. Multi-select waits for the OK
                // button.
                if (!mMultiSelect)
                    mDialog.dismiss();
            }
        };

        public int getHeight() {
            return mHeight;
        }

        void dismiss() {

            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
                // Returns focus to the row's icon once the dialog is closed.
                mImageField.requestFocus();
            }

        }



        public void show(String title) {
            int screenHeight = getScreenHeight();
            mDialog = new Dialog(getContext());
            mDialog.setTitle(title);
            mDialog.setContentView(R.layout.spinner_popup);

            // Height starts at 80% of the visible display height, and the width comes from
            // messagedialog_width.
            mHeight = (int)(screenHeight * 0.8);
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams((int)(getContext().getResources().getDimension(R.dimen.messagedialog_width)), mHeight);
            mDialog.findViewById(R.id.content_spinner).setLayoutParams(frameParams);

            if (mListAdapter != null) {
                // Clears any earlier filter so the stored positions match the list rows when the
                // items are checked below.
                mListAdapter.getFilter().filter("");
                // Adapters with sticky headers use the sticky list, others the plain list. The
                // unused list is hidden.
                if (mListAdapter instanceof StickyListHeadersAdapter) {
                    StickyListHeadersListView listView = mDialog.findViewById(R.id.list_spinner_sticky);
                    listView.setChoiceMode(mMultiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
                    listView.setOnItemClickListener(onItemClick);
                    listView.setAdapter((StickyListHeadersAdapter)mListAdapter);
                    if (mSelectedItems != null) {
                        for (Integer selectedItem : mSelectedItems) {
                            listView.setItemChecked(selectedItem, true);
                        }
                    }
                    mDialog.findViewById(R.id.list_spinner).setVisibility(View.GONE);
                } else {
                    ListView listView = mDialog.findViewById(R.id.list_spinner);
                    listView.setChoiceMode(mMultiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
                    listView.setOnItemClickListener(onItemClick);
                    listView.setAdapter(mListAdapter);
                    if (mSelectedItems != null) {
                        for (Integer selectedItem : mSelectedItems) {
                            listView.setItemChecked(selectedItem, true);
                        }
                    }
                    mDialog.findViewById(R.id.list_spinner_sticky).setVisibility(View.GONE);
                }
            } else {
                ((ViewSwitcher) mDialog.findViewById(R.id.viewswitcher_load)).showNext();
            }

            mDialog.setCancelable(true);
            DiscloseImageView okButton = mDialog.findViewById(R.id.okButton);
            // The OK button appears only in multi-select mode.
            if (mMultiSelect)
                okButton.setOnClickListener(view -> mDialog.dismiss());
            else
                okButton.setVisibility(View.GONE);

            ClearEditText editText = mDialog.findViewById(R.id.edittext_filter);
            // The filter field is shown from 10 entries up. With 9 or fewer it is INVISIBLE and
            // keeps its space.
            if (mObjectList != null && mObjectList.size() >= 10) {
                editText.setVisibility(View.VISIBLE);
                editText.addTextChangedListener(filterChange);
                editText.setFocusable(true);
                editText.requestFocus();
            } else {
                editText.setVisibility(View.INVISIBLE);
            }

            mDialog.show();
        }



        boolean isShowing() {
            return mDialog != null && mDialog.isShowing();
        }

        /**
         * The adapter is always stored for the next show. While the dialog is open, the plain list
         * is rebound at once.
         */
        public void setAdapter(ArrayAdapter adapter) {
            mListAdapter = adapter;

            if (!isShowing())
                return;
            ListView listView = mDialog.findViewById(R.id.list_spinner);
            ViewSwitcher viewSwitcher = mDialog.findViewById(R.id.viewswitcher_load);

            listView.setChoiceMode(mMultiSelect ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(onItemClick);
            listView.setAdapter(mListAdapter);

            if (viewSwitcher.getCurrentView().getId() == R.id.progressBarTask) {
                viewSwitcher.showPrevious();
            }

        }

        /**
         * Called only from the layout listener, after it has checked that the dialog is showing.
         */
        private void resizeDialog(int height) {

            mHeight = height;
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams((int)(getContext().getResources().getDimension(R.dimen.messagedialog_width)), mHeight);
            mDialog.findViewById(R.id.content_spinner).setLayoutParams(frameParams);
        }

        /**
         * Returns the row's new checked state. Multi-select toggles the position: with [1,3]
         * selected, tapping 3 gives [1] and false. Single-select replaces the selection: with [1],
         * tapping 2 gives [2] and true. Tapping 1 again gives an empty list and false if mUnselect
         * is set, or keeps [1] and true if it is not.
         */
        private boolean toggleSelect(Object item) {

            int position = mObjectList.indexOf(item);
            boolean result;

            Integer foundPosition = null;
            if (mSelectedItems != null) {
                for (Integer selectedPosition : mSelectedItems) {
                    // compareTo compares values, since == on Integer objects would compare
                    // references.
                    if (selectedPosition.compareTo(position) == 0) {
                        foundPosition = selectedPosition;
                        break;
                    }
                }
            } else {
                mSelectedItems = new ArrayList<>();
            }
            if (foundPosition == null) {
                if (!mMultiSelect)
                    mSelectedItems.clear();
                mSelectedItems.add(position);
                result = true;
            } else if (mMultiSelect) {
                // Passing the Integer object calls remove(Object), which removes by value. An int
                // would remove by index.
                mSelectedItems.remove(foundPosition);
                result = false;
            } else if (mUnselect) {
                mSelectedItems.clear();
                result = false;
            } else {
                result = true;
            }

            return result;
        }

        void setSelectedItems(ArrayList<Integer> selectedPositions) {
            mSelectedItems = selectedPositions;
        }

        private int getScreenHeight() {
            Rect rectangle = new Rect();
            MultiSpinner.this.getWindowVisibleDisplayFrame(rectangle);
            // Height of the visible window area in pixels, which excludes system bars such as the
            // status bar.
            return rectangle.height();
        }


        final private TextWatcher filterChange = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A trailing newline marks the Enter key. It is removed before filtering so it
                // does not affect matching.
                String searchText = editable.toString();
                boolean returnKey = searchText.endsWith("\n");
                searchText = searchText.replace("\n", "");
                mListAdapter.getFilter().filter(searchText, count -> {
                    // The filter field only exists with at least 10 items, so mObjectList and this
                    // list are not null here.
                    List<Object> selectedObjectList = getSelectedItems();
                    if (isShowing()) {
                        StickyListHeadersListView stickyView = null;
                        if (mListAdapter instanceof StickyListHeadersAdapter)
                            stickyView = mDialog.findViewById(R.id.list_spinner_sticky);
                        ListView listView = mDialog.findViewById(R.id.list_spinner);
                        // Filtering moves items to new rows, so each row's checked state is
                        // rebuilt from whether its item is selected.
                        for (int i = 0; i < mListAdapter.getCount(); i++) {
                            Object listItem = mListAdapter.getItem(i);
                            boolean selected = selectedObjectList.contains(listItem);
                            if (stickyView != null)
                                stickyView.setItemChecked(i, selected);
                            else
                                listView.setItemChecked(i, selected);
                        }

                        // In single-select mode, Enter with exactly one matching row selects that
                        // row and closes the dialog.
                        if (!mMultiSelect && count == 1 && returnKey) {
                            // Maps the only filtered row back to its position in the full list.
                            int position = mObjectList.indexOf(mListAdapter.getItem(0));
                            setSelection(position);
                            mDialog.dismiss();
                        }
                    }
                });
            }
        };
    }
}
