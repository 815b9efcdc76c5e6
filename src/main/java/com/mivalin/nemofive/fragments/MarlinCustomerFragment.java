/*
 * Shows the customer of a MarlinTask handed in through the fragment arguments. The view is rebuilt
 * from the customer_details layout inside a FrameLayout, both at creation and on each
 * configuration change. Blocks are then filled in the order and columns given by the
 * customer-detail block settings. When no task was supplied, the fragment only returns an empty
 * FrameLayout.
 */
package com.mivalin.nemofive.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import businessobjects.MDS.Settings.Block;
import businessobjects.MDS.Translation;
import businessobjects.Marlin.MarlinAddress;
import businessobjects.Marlin.MarlinCustomer;
import businessobjects.Marlin.MarlinTask;
import businessobjects.Utils;

import com.newrelic.agent.android.NewRelic;
import com.mivalin.nemofive.NemoApplication;
import com.mivalin.nemofive.R;

import java.util.List;

import views.LabeledTextView;

/**
 * mFrameLayout is the stable root returned to the framework; only its child mCustomerdetails is
 * replaced when the layout is rebuilt.
 */
public class MarlinCustomerFragment extends BaseFragment {
    private FrameLayout mFrameLayout;
    private MarlinTask mTask;
    protected static final String MARLINTASK = "MARLINTASK";
    private View mCustomerdetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // New Relic
        NewRelic.setInteractionName("MarlinCustomerFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title is set before the task check, so it is present even when the view stays empty.
        mTitle =  Translation.Translate(inflater.getContext(), R.string.customer);
        if(this.getArguments() != null) {
            mTask = (MarlinTask)this.getArguments().getSerializable(MarlinCustomerFragment.MARLINTASK);
        }

        mFrameLayout = new FrameLayout(inflater.getContext());
        // Without a task, no detail layout is inflated, so updateCustomer must not run because it
        // dereferences mTask and mCustomerdetails.
        if(mTask != null){
            createView(inflater);
            updateCustomer();
        }
        return mFrameLayout;
    }

    private void createView(LayoutInflater inflater){
        // The layout is inflated against mFrameLayout with attachToRoot false, so its layout
        // params are resolved from the root and it is added explicitly on the next line.
        mCustomerdetails = inflater.inflate(R.layout.customer_details, mFrameLayout, false);
        mFrameLayout.addView(mCustomerdetails);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The inflater is taken from the root's context because this callback has none passed in.
        LayoutInflater inflater = (LayoutInflater) mFrameLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Clearing the old child before inflating again keeps exactly one details layout in the
        // frame after each change.
        mFrameLayout.removeAllViews();
        createView(inflater);
        updateCustomer();
    }

    private void updateCustomer(){
        List<Block> blocks = NemoApplication.getSettings().getCustomerDetailBlocks();
        MarlinCustomer cust = mTask.customer;
        MarlinAddress address = cust.address;
        MarlinAddress invoiceaddress = cust.invoiceaddress;

        // The two containers are the left and right columns; any block whose column is not "right"
        // goes to the left.
        ViewGroup left = mCustomerdetails.findViewById(R.id.customer_details);
        ViewGroup right = mCustomerdetails.findViewById(R.id.customer_disclose);
        // Both columns are emptied before the context check, so a detached fragment ends with
        // blank columns instead of stale rows.
        left.removeAllViews();
        right.removeAllViews();

        if(getContext() == null)
            return;

        for (Block b: blocks) {
            ViewGroup container;
            if(b.getColumn().equals("right")) {
                container = right;
            } else {
                container = left;
            }

            // Block names other than the four handled here add nothing.
            switch (b.getName()) {
                case "address":
                    // Each array element becomes one line of the block, built by joining the
                    // address parts with single spaces.
                    Utils.Views.addBlock(getContext(), container, R.string.work_address, new Object[]{
                            Utils.join(" ", address.getExternalcode(), address.getName()),
                            Utils.join(" ", address.getStreet(), address.getNr(), address.getNraddition()),
                            Utils.join(" ", address.getZipcode(), address.getCity(), address.getDistrict()),
                            Utils.join(" ", address.getState(), address.getCountry())
                    });
                    break;
                case "name":
                    Utils.Views.addBlock(getContext(), container, R.string.customer, new Object[]{cust.name, cust.externalcode});
                    break;
                case "contact":
                    // The phone and mobile rows are made clickable only when addBlock returned a
                    // view and the device reports telephony.
                    LabeledTextView phoneView = Utils.Views.addBlock(getContext(), container, R.string.telephone, new Object[]{Utils.formatPhoneNumber(cust.phone)});
                    if (phoneView != null && Utils.isTelephonyEnabled(getContext()))
                        phoneView.linkify(onphoneclick, null);

                    LabeledTextView mobileView = Utils.Views.addBlock(getContext(), container, R.string.mobile, new Object[]{Utils.formatPhoneNumber(cust.mobile)});
                    if (mobileView != null && Utils.isTelephonyEnabled(getContext()))
                        mobileView.linkify(onphoneclick, null);

                    Utils.Views.addBlock(getContext(), container, R.string.email, new Object[]{mTask.customer.email});
                    break;
                case "invoice":
                    // A customer without an invoice address simply gets no invoice block.
                    if(invoiceaddress != null) {
                        Utils.Views.addBlock(getContext(), container, R.string.invoice_address, new Object[]{
                                Utils.join(" ", invoiceaddress.getExternalcode(), invoiceaddress.getName()),
                                Utils.join(" ", invoiceaddress.getStreet(), invoiceaddress.getNr(), invoiceaddress.getNraddition()),
                                Utils.join(" ", invoiceaddress.getZipcode(), invoiceaddress.getCity(), invoiceaddress.getDistrict()),
                                Utils.join(" ", invoiceaddress.getState(), invoiceaddress.getCountry())
                        });
                    }
                    break;
            }
        }
    }

    /**
     * The dialled number is read back from the clicked view's content text, so it is the formatted
     * number that addBlock displayed.
     */
    private final View.OnClickListener onphoneclick = view -> {
        if(view instanceof LabeledTextView) {
            Utils.callNumber(getActivity(), ((LabeledTextView) view).getContentText());
        }
    };

    public static BaseFragment newInstance(MarlinTask task) {
        MarlinCustomerFragment fragment = new MarlinCustomerFragment();

        // A null task leaves the arguments unset, which onCreateView treats as no task.
        if(task != null) {
            Bundle b = new Bundle();
            b.putSerializable(MARLINTASK, task);
            fragment.setArguments(b);
        }

        return fragment;
    }
}
