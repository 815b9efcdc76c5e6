/*
 * Wraps one nullable flag that FinishFragment.taskClassActive reads; null means enabled.
 */
package businessobjects.MDS.Settings;

import java.io.Serializable;

public class FinishFragmentTaskClass  implements Serializable {
    private static final long serialVersionUID = -3924304618734568943L;

    public Boolean active;

    public FinishFragmentTaskClass(){}
}
