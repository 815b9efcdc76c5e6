package com.mivalin.nemofive.fragments;

import adapters.LedoDetailsAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.viewpager.widget.ViewPager;

import businessobjects.MAS.Ledo;
import businessobjects.MAS.Task;
import businessobjects.MDS.Translation;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.MainActivity;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Shows the ledos of one task as pages of a ViewPager with add, delete and save buttons. A
 * ViewSwitcher flips between the pager and a progress view while the adapter is being built.
 */
public class LedoDetailsPager extends BaseEditFragment
{
    private static final String LEDO = "ledo";

    public static final String ADDLEDO = "adledo";

    protected ViewSwitcher mTaskSwitcher;
    protected LedoDetailsAdapter mLedoAdapter;
    protected ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        NewRelic.setInteractionName("LedoDetailsPager");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTitle = Translation.Translate(inflater.getContext(), R.string.ledo);

        boolean addLedo = false;
        Ledo ledo = null;

        if (getArguments() != null) {
            ledo = (Ledo) getArguments().getSerializable(LEDO);
            addLedo = getArguments().getBoolean(ADDLEDO);
        }

        if (mTaskID != null) {
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
        }

        mFrameLayout = new FrameLayout(inflater.getContext());

        // Not attached here: the switcher is added to the frame only when the task exists, so a
        // missing task leaves an empty frame.
        mTaskSwitcher  = (ViewSwitcher) LayoutInflater.from(getContext()).inflate(R.layout.viewpagerledo, mFrameLayout, false);

        if (mTask != null)
        {
            mViewPager = mTaskSwitcher.findViewById(R.id.viewpager);
            mViewPager.addOnPageChangeListener(onPageChange);

            mTaskSwitcher.findViewById(R.id.addLedoButton).setOnClickListener(onClick);
            mTaskSwitcher.findViewById(R.id.deleteLedoButton).setOnClickListener(onClick);
            mTaskSwitcher.findViewById(R.id.saveLedoButton).setOnClickListener(onClick);

            mFrameLayout.addView(mTaskSwitcher);

            // The adapter is null on first creation and after every onPause, so the progress view
            // is shown until updatePager builds a new adapter. Otherwise the kept adapter is
            // reattached.
            if (mLedoAdapter == null) {
                mTaskSwitcher.showNext();
            }
            else {
                mViewPager.setAdapter(mLedoAdapter);
            }

            // When the pager stays on page 0 no page change fires, so title and buttons must be
            // set here.
            if (updatePager(ledo, addLedo) == 0) {
                //If not itemchange should be triggered, so update title and menu
                setTitle(0);
                updateButtons();
            }
        }

        return mFrameLayout;
    }

    /**
     * Returns the index of the page now shown, or -1 when the ledo is not in the list or there is
     * no adapter. With addLedo the ledo is appended to the task's list and shown last: with 3
     * ledos the new one is index 3.
     */
    protected int updatePager(Ledo ledo, boolean addLedo)
    {
        List<Ledo> ledolist = mTask.getLedos();

        if (addLedo) {
            //Add the new Ledo to the list
            ledolist.add(ledo);
        }

        if (mLedoAdapter == null) {
            mLedoAdapter = new LedoDetailsAdapter(getChildFragmentManager(), ledolist, mTaskID);
            mViewPager.setAdapter(mLedoAdapter);
        }
        else {
            mLedoAdapter.setLedoList(ledolist);
            mLedoAdapter.notifyDataSetChanged();
        }
        //Switch from the progress view back to the pager
        if (mTaskSwitcher.getCurrentView().getId() == R.id.progress) {
            mTaskSwitcher.showPrevious();
        }

        // With the one-ledo setting the add button disappears as soon as one ledo exists.
        if (NemoApplication.getSettings().oneLedo() && !ledolist.isEmpty()) {
            mTaskSwitcher.findViewById(R.id.addLedoButton).setVisibility(View.GONE);
        }
        else {
            mTaskSwitcher.findViewById(R.id.addLedoButton).setVisibility(View.VISIBLE);
        }

        if (addLedo && ledo != null && !ledolist.isEmpty()) {
            //Jump to the newly added ledo
            mViewPager.setCurrentItem(ledolist.size() - 1);
            return ledolist.size() - 1;
        }
        else {
            return showLedo(ledo);
        }
    }

    @Override
    public void onPause() {
        // Remembers the current page's ledo in the arguments so onCreateView selects it again when
        // the view is recreated.
        if (getArguments() != null && mLedoAdapter != null && mViewPager != null) {
            Ledo currentLedo = mLedoAdapter.getLedo(mViewPager.getCurrentItem());
            if (currentLedo != null) {
                getArguments().putSerializable(LEDO, currentLedo);
            }
            // Only a ledo that is not stored with the task yet is added again when the view returns.
            Task task = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
            getArguments().putBoolean(ADDLEDO, currentLedo != null && task != null && task.notInLedoList(task.getLedos(), currentLedo));
        }

        super.onPause();
        // Forces the next onCreateView to show progress and build a fresh adapter from the task's
        // current list.
        mLedoAdapter = null;
    }

    /**
     * A null ledo keeps the current page and returns its index. An unknown ledo returns -1 without
     * moving the pager.
     */
    private int showLedo(Ledo ledo)
    {
        if (mLedoAdapter != null && mViewPager != null) {
            if (ledo == null) {
                return mViewPager.getCurrentItem();
            }

            int index = mLedoAdapter.getLedoIndex(ledo);

            if (index > -1) {
                mViewPager.setCurrentItem(index);
            }

            return index;
        }
        else {
            return -1;
        }
    }

    /**
     * When a page in the viewpager is selected, update the title and the activity menu
     */
    final private ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            setTitle(position);
            updateButtons();
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    protected void updateButtons()
    {
        if (mLedoAdapter != null) {
            // With resolveAllLedos, delete is offered only when the pager holds more ledos than
            // the task's stored ledolist. For example, 2 stored and 3 pages shows delete. Without
            // the setting delete is always visible.
            boolean ledodel = NemoApplication.getSettings().resolveAllLedos() ?
                            (mTask.ledolist!=null? mTask.ledolist.size() : 0)  < mLedoAdapter.getCount() : true;
            mTaskSwitcher.findViewById(R.id.deleteLedoButton).setVisibility(ledodel? View.VISIBLE : View.INVISIBLE);
            mTaskSwitcher.findViewById(R.id.saveLedoButton).setVisibility(View.VISIBLE);
        }
        else
        {
            mTaskSwitcher.findViewById(R.id.deleteLedoButton).setVisibility(View.INVISIBLE);
            mTaskSwitcher.findViewById(R.id.saveLedoButton).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set the activity action bar title
     * @param position Index of the currently selected page
     */
    private void setTitle(int position)
    {
        // Title only in multi-ledo mode. Position 1 of 5 pages gives "<ledo> 2/5". Locale.US keeps
        // the digits ASCII.
        if (mLedoAdapter != null && getContext() != null && position >= 0 && !NemoApplication.getSettings().oneLedo()) {
            setTitle(String.format(Locale.US, "%s %d/%d", Translation.Translate(getContext(), R.string.ledo), position + 1, mLedoAdapter.getCount()));
        }
    }

    final private View.OnClickListener onClick = view ->
    {
        int id = view.getId();
        // Local copy, because onPause sets the field to null.
        LedoDetailsAdapter ledoAdapter = mLedoAdapter;

        if (ledoAdapter != null && mViewPager != null) {
            //Get the ledo from current view
            final Ledo ledo = ledoAdapter.getLedo(mViewPager.getCurrentItem());

            // Reloaded so the started state and ledo list reflect the database, not the copy
            // loaded with the view.
            mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
            // Add works even on an empty pager; delete and save need a current ledo.
            if (mTask != null && (ledo != null || id == R.id.addLedoButton)) {

                Callable<Void> doAction = () -> {
                    startLedoEdit(ledo, id);
                    return null;
                };

                // An unstarted task is started first, and the edit is handed to startTask as its
                // callback instead of running here.
                if (!mTask.isTaskStarted()) {
                    mTask.startTask((MainActivity) getContext(), "Started", doAction, null, false, null);
                } else {
                    startLedoEdit(ledo, id);
                }
            }
        }
    };

    /**
     * Possibly start ledo add, delete or save
     * @param ledo The ledo which should be used for delete
     * @param id Id of the button tapped
     */
    protected void startLedoEdit(Ledo ledo, final int id)
    {
        if (getContext() != null)
        {
            if (id == R.id.addLedoButton)
            {
                //Add new Ledo, save the current one when not empty
                if (mLedoAdapter.getLedo(mViewPager.getCurrentItem()) == null || saveLedo())
                {
                    //And add a new ledo to the view
                    updatePager(new Ledo(), true);
                    updateButtons();
                }
            }
            else if (id == R.id.deleteLedoButton)
            {
                //Delete the currently selected Ledo
                removeLedo(ledo);
            }
            else
            {
                //Save current ledo on our way back
                if (saveLedo())
                {
                    if (NemoApplication.getSettings().oneLedo()) {
                        goBack();
                    }
                    else if (NemoApplication.getSettings().backtoledolist()
                            && ((((MainActivity)getContext()).backToFragment("FinishLedoListFragment") != null) || (((MainActivity)getContext()).backToFragment("LedoListFragment") != null))) {
                        //go back to list when back to ledolist is set
                    }
                    else {
                        //Refresh ledo list for fresh eyes...
                        mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
                        updatePager(null, false);
                        Toast.makeText(getContext(), Translation.Translate(getContext(), R.string.save_success), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Save the ledo of the currently shown page
     *
     * @return true when the ledo is saved successfully or there is no ledo to save <br />
     *         false when saving failed
     */
    protected boolean saveLedo()
    {
        //Get the ledo edit fragment from the pager
        LedoDetailsFragment ledofragment = mLedoAdapter != null? (LedoDetailsFragment) mLedoAdapter.getCurrentItem() : null;
        //Then get the ledo from the ledo edit fragment
        if (ledofragment == null || ledofragment.getLedo() == null || ledofragment.saveLedo()) {
            // Nothing to save counts as success, so callers can go on.
            return true;
        }

        return false;
    }

    protected void removeLedo(Ledo ledo)
    {
        if (ledo != null) {
            // The pager is refreshed only in the callback, once the ledo's registrations have been
            // removed.
            removeRegistrations(mTask.getRegistrations().getLedoRegistrationsByLedo(ledo, false), null, () -> {
                //Refresh the ledo list
                mTask = NemoApplication.dbHelper.getMASObject(mTaskID, Task.class);
                updatePager(null, false);
                return null;});
        }
    }

    public static LedoDetailsPager newInstance(UUID taskId, Ledo ledo, boolean addLedo) {
        LedoDetailsPager fragment = new LedoDetailsPager();
        Bundle args = new Bundle();
        args.putSerializable("TASKID", taskId);
        // Read back in onCreateView; a null ledo there just keeps the pager's current page.
        args.putSerializable(LEDO, ledo);
        args.putBoolean(ADDLEDO, addLedo);
        fragment.setArguments(args);
        return fragment;
    }
}
