/*
 * Plain holder: valid starts true, while the redirect fields and both UUIDs stay null until
 * assigned.
 */
package businessobjects;

import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.FormSubItem;

import java.util.UUID;

public class FormAnswersValid {
    public boolean valid;

    public FormSubItem redirectFormItem;
    public AnswerSubItem redirectAnswer;

    public UUID parentId;
    public UUID destination;


    public FormAnswersValid() {
        valid = true;
    }
}
