/*
 * Holds the name, type and label shared by form components. The string constants name the action,
 * component, input, selector, query and summary-column types that the type field is compared with.
 * getDataType maps a component's type and a value to a data type name.
 */
package businessobjects.MAS;

import businessobjects.Exclude;

import java.io.Serializable;

public class FormComponentBase implements Serializable
    {
    private static final long serialVersionUID = 7210248109678540579L;
    public String name;
    public String type;
    public String label;
    
//Actions
    @Exclude
    public static final String ACTION_EXECUTE = "actionExecute";
    @Exclude
    public static final String ACTION_REDIRECT = "actionRedirect";
    @Exclude
    public static final String ACTION_SUMMARY = "actionSummary";
    @Exclude
    public static final String ACTION_REFILL = "actionRefill";
    @Exclude
    public static final String ACTION_BUTTON = "actionButton";
    @Exclude
    public static final String ACTION_FORWARD = "actionForward";
    @Exclude
    public static final String ACTION_CAMERA = "actionCamera";
    @Exclude
    public static final String ACTION_IMPORT_FILE = "actionImportfile";
    @Exclude
    public static final String ACTION_WEBSERVICE = "actionWebservice";
    
//Components    
    @Exclude
    public static final String COMPONENT_GROUP = "componentGroup";
    @Exclude
    public static final String COMPONENT_FORM = "componentForm";
    @Exclude
    public static final String COMPONENT_SUMMARY = "componentSummary";

//Inputs    
    @Exclude
    public static final String TEXT_LABEL = "textLabel";
    @Exclude
    public static final String INPUT_TEXT = "inputText";
    @Exclude
    public static final String INPUT_NUMBER = "inputNumber";
    @Exclude
    public static final String INPUT_PASSWORD = "inputPassword";
    @Exclude
    public static final String INPUT_TEXTAREA = "inputTextarea";
    @Exclude
    public static final String INPUT_DOCUMENT = "inputDocument";
    @Exclude
    public static final String INPUT_PICTURE = "inputPicture";
    @Exclude
    public static final String INPUT_DATE = "inputDate";
    @Exclude
    public static final String INPUT_CURRENCY = "inputCurrency";
    @Exclude
    public static final String INPUT_DRAWING = "inputDrawing";
    @Exclude
    public static final String INPUT_EMAIL = "inputEmail";

    
//Selectors
    @Exclude
    public static final String SELECT_VALUE = "selectValue";
    @Exclude
    public static final String SELECT_CHOICE = "selectChoice";
    @Exclude
    public static final String SELECT_COMBO = "selectCombo";
    @Exclude
    public static final String SELECT_RADIO = "selectRadio";
    @Exclude
    public static final String SELECT_CHECK = "selectCheck";

    
//Query
    @Exclude
    public static final String QUERY_COMBO = "queryCombo";
    @Exclude
    public static final String QUERY_SEARCH = "querySearch";

    
//Columns in summary component
    @Exclude
    public static final String SUMMARY_COLUMN = "summaryColumn";
    
    
    /**
     * Matching is case-sensitive, and type must not be null, since a switch on a null String
     * throws NullPointerException. Number and currency inputs return "Float" when the value
     * contains a dot and "Integer" otherwise, including for a null value: "3.5" gives "Float" and
     * "3" gives "Integer". Picture and date inputs map to "Image" and "Date", and every other
     * type, such as "inputText", gives "String".
     */
    public String getDataType(String value) {
        switch (type) {
        case INPUT_NUMBER:
        case INPUT_CURRENCY:
            return value != null && value.contains(".") ? "Float" : "Integer";
        case INPUT_PICTURE:
            return "Image";
        case INPUT_DATE:
            return "Date";
        default:
            return "String";
        }
    }
    
    }
