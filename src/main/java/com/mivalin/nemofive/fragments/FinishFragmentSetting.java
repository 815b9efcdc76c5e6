/*
 * Serializable holder that lets the ordered finish-step list travel as one value inside a
 * fragment's arguments bundle.
 */
package com.mivalin.nemofive.fragments;

import businessobjects.MDS.Settings.FinishFragment;

import java.io.Serializable;
import java.util.List;

class FinishFragmentSetting implements Serializable {
    private static final long serialVersionUID = -5288735802962514642L;

    List<FinishFragment> finishFragments;

    FinishFragmentSetting(List<FinishFragment> finishFragments) {
        this.finishFragments = finishFragments;
    }
}
