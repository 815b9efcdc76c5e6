/*
 * Holds the finishing fragments configured by name and turns them into one ordered list.
 * getFinishFragmentList gathers the non-null fields and stamps each with its constant name. It
 * drops customer and signature when an active customersignature is present, falls back to five
 * defaults when nothing is set, then sorts by position. The list holds the field objects
 * themselves, so renaming them changes this object's state.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FinishFragments implements Serializable {
    private static final long serialVersionUID = 4454830236603062437L;

    public FinishFragment overview;
    public FinishFragment signature;
    public FinishFragment customer;
    public FinishFragment comment;
    public FinishFragment solution;
    public FinishFragment materials;
    public FinishFragment action;
    public FinishFragment hours;
    public FinishFragment print;
    public FinishFragment form;
    public FinishFragment ledo;
    public FinishFragment cause;
    public FinishFragment costschargedto;
    public FinishFragment customersignature;
    public FinishFragment photos;
    public FinishFragment progress;

    public FinishFragments()
    {
    }

    public List<FinishFragment> getFinishFragmentList()
    {
        // customersignature is added first on purpose: addFinishFragment only sees fragments
        // already in the list, so adding it later would let customer and signature through.
        // Inactive fragments are still added here.
        List<FinishFragment> finishFragmentList = new ArrayList<>();
        addFinishFragment(finishFragmentList, this.customersignature, FinishFragment.FINISH_CUSTOMER_SIGNATURE);
        addFinishFragment(finishFragmentList, this.solution, FinishFragment.FINISH_SOLUTION);
        addFinishFragment(finishFragmentList, this.comment, FinishFragment.FINISH_COMMENT);
        addFinishFragment(finishFragmentList, this.hours, FinishFragment.FINISH_HOURS);
        addFinishFragment(finishFragmentList, this.customer, FinishFragment.FINISH_CUSTOMER);
        addFinishFragment(finishFragmentList, this.signature, FinishFragment.FINISH_SIGNATURE);
        addFinishFragment(finishFragmentList, this.overview, FinishFragment.FINISH_OVERVIEW);
        addFinishFragment(finishFragmentList, this.materials, FinishFragment.FINISH_MATERIAL);
        addFinishFragment(finishFragmentList, this.print, FinishFragment.FINISH_PRINT);
        addFinishFragment(finishFragmentList, this.ledo, FinishFragment.FINISH_LEDO);
        addFinishFragment(finishFragmentList, this.cause, FinishFragment.FINISH_CAUSE);
        addFinishFragment(finishFragmentList, this.costschargedto, FinishFragment.FINISH_COSTSCHARGEDTO);
        addFinishFragment(finishFragmentList, this.photos, FinishFragment.FINISH_PHOTOS);
        addFinishFragment(finishFragmentList, this.progress, FinishFragment.FINISH_PROGRESS);
        addFinishFragment(finishFragmentList, this.form, FinishFragment.FINISH_FORM);
        addFinishFragment(finishFragmentList, this.action, FinishFragment.FINISH_ACTION);

        // Defaults are built with only a name, so their position is 0 and isActive is false. Since
        // Collections.sort is stable, they stay in the order solution, comment, hours, overview,
        // customersignature.
        if(finishFragmentList.isEmpty()) {
            finishFragmentList.add(new FinishFragment(FinishFragment.FINISH_SOLUTION));
            finishFragmentList.add(new FinishFragment(FinishFragment.FINISH_COMMENT));
            finishFragmentList.add(new FinishFragment(FinishFragment.FINISH_HOURS));
            finishFragmentList.add(new FinishFragment(FinishFragment.FINISH_OVERVIEW));
            finishFragmentList.add(new FinishFragment(FinishFragment.FINISH_CUSTOMER_SIGNATURE));
        }

        // Example: an active customersignature at position 4, customer at 1 and hours at 2 gives
        // hours then customersignature, because customer was skipped before sorting.
        Collections.sort(finishFragmentList);
        return finishFragmentList;
    }

    /**
     * Skips null fragments, then overwrites the fragment's name with itemName so list entries can
     * be matched against the constants.
     */
    private void addFinishFragment(List<FinishFragment> finishFragmentList, FinishFragment finishFragment, String itemName)
    {
        if(finishFragment != null){
            // An active customer signature replaces the separate customer and signature fragments
            if(itemName.equals(FinishFragment.FINISH_CUSTOMER) || itemName.equals(FinishFragment.FINISH_SIGNATURE)){
                boolean isHigherPriority = false;
                for (FinishFragment item : finishFragmentList)
                {
                    // item.getName() is never null here, since every entry was named by this
                    // method before being added.
                    if(item.getName().equals(FinishFragment.FINISH_CUSTOMER_SIGNATURE) && item.isActive()){
                        isHigherPriority = true;
                        break;
                    }
                }
                if(isHigherPriority) return;
            }

            finishFragment.setName(itemName);
            finishFragmentList.add(finishFragment);
        }
    }
}
