/*
 * Holds an answer string and a list of form names, and checks whether any of those names appears
 * among a given set of mandatory forms.
 */
package businessobjects.MDS.Settings;

import businessobjects.MAS.MandatoryForm;

import java.util.List;

public class ElseToBeAnswered {
    String hastobeanswered;

    List<String> mandatoryforms;

    /**
     * Names match case-insensitively, and forms with a null name are skipped. An empty
     * mandatoryforms list gives false.
     */
    public boolean isInMandatoryForms(List<MandatoryForm> pMandatoryFormList){

        for (String mandatoryformName: mandatoryforms) {
            for (MandatoryForm mandatoryForm: pMandatoryFormList) {
               if (mandatoryForm.name != null && mandatoryForm.name.equalsIgnoreCase(mandatoryformName)){
                   return true;
               }
            }
        }

        return false;
    }
}
