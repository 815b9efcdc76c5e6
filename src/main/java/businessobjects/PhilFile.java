/*
 * Loads a JSON or XML document from a content Uri, or wraps one the caller already has, and copies
 * its values into the answers of a registered form. The Uri constructor picks the parser by the
 * MIME type it is given and keeps the first localized error for getError. createAnswersFromFile
 * then looks up the name of each component-group sub-item as a path. That path is an XPath
 * expression for XML, or the dotted, bracketed and "+"-joined syntax resolved by
 * getJsonFieldValue, getJsonFieldObject and getJsonArrayObject for JSON. Dates and numbers are
 * normalized before being stored.
 */
package businessobjects;

import android.content.Context;
import android.net.Uri;

import businessobjects.MAS.AnswerItem;
import businessobjects.MAS.AnswerSubItem;
import businessobjects.MAS.Form;
import businessobjects.MAS.FormItem;
import businessobjects.MAS.FormSubItem;
import businessobjects.MAS.RegisteredAnswer;
import businessobjects.MDS.Translation;
import businessobjects.Registration.FormsRegistration;

import com.mivalin.nemofive.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class PhilFile {
    public static final String MIME_XML = "text/xml";
    public static final String MIME_JSON = "application/octet-stream";
    private Document mDocument;
    private JSONObject mJson;
    /**
     * First localized error from loading, left null when the file was read and parsed; later steps
     * check it so that a more specific message is not overwritten.
     */
    private String mError;
    private Context mContext;

    public PhilFile(JSONObject json) {
        mJson = json;
    }

    public PhilFile(Document document) {
        mDocument = document;
    }

    public PhilFile(Context context, Uri uri, String mimeType) {
        mContext = context;
        // Any MIME type other than MIME_XML is treated as JSON.
        if (!MIME_XML.equals(mimeType)) {
            try {
                // If the file cannot be read, readFile returns null, and constructing the
                // JSONObject from it fails. That failure lands in the catch below.
                String jsonString = readFile(uri, mimeType);
                mJson = new JSONObject(jsonString);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Keeps a read error already set by readStreamFromFile or readFile instead of
                // replacing it with the generic invalid-JSON message.
                if (mError == null)
                    mError = Translation.Translate(mContext, R.string.invalid_json_file);
            }
        } else {
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                InputStream inputStream = readStreamFromFile(uri, mimeType);
                try {
                    if (inputStream != null) {
                        DocumentBuilder db = dbFactory.newDocumentBuilder();
                        mDocument = db.parse(inputStream);
                    }
                } finally {
                    if (inputStream != null)
                        inputStream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // A null document covers a parse failure, a stream that could not be opened and a MIME
            // mismatch. Each gets the invalid-XML message unless a read error was already
            // recorded.
            if (mDocument == null && mError == null)
                mError = Translation.Translate(mContext, R.string.invalid_xml_file);
        }
    }

    private InputStream readStreamFromFile(Uri uri, String mimeType) {
        InputStream ist;
        // The stream is opened only when the resolver's reported type equals the requested one. On
        // a mismatch, null is returned without setting mError, so the caller's generic message
        // applies.
        String mime= mContext.getContentResolver().getType(uri);
        if (mime != null && mime.equals(mimeType)) {
            try {
                ist = mContext.getContentResolver().openInputStream(uri);
            } catch (Exception ex) {
                mError = Translation.Translate(mContext, R.string.can_not_read_file);
                ist = null;
            }
        }
        else
            ist = null;
        return ist;
    }

    /**
     * Reads the whole stream in 4096-byte chunks and decodes it as UTF-8. An empty file or a read
     * failure yields null and sets the can-not-read message. A stream that was never opened
     * returns null without an error.
     */
    private String readFile(Uri uri, String mimeType) {
        String text = null;
        InputStream inputStream = readStreamFromFile(uri, mimeType);
        if (inputStream != null) {
            try {
                byte[] buffer = new byte[4096];
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int sz;
                try {
                    while ((sz = inputStream.read(buffer)) != -1)
                        output.write(buffer, 0, sz);
                } finally {
                    inputStream.close();
                }
                if (output.size() > 0)
                    text = new String(output.toByteArray(), StandardCharsets.UTF_8);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (text == null) {
                mError = Translation.Translate(mContext, R.string.can_not_read_file);
            }
        }
        return text;
    }

    public String getError() {
        return mError;
    }

    /**
     * Only items whose component type is "componentGroup" are filled. Each sub-item's component
     * name is the lookup path. A null lookup result leaves any existing answer untouched.
     * Otherwise the matching AnswerSubItem is created if missing and given the value with the data
     * type the sub-item derives from it. JSON is tried before XML.
     */
    public void createAnswersFromFile(Form form, FormsRegistration registration, UUID taskId, Integer entryId) {
        RegisteredAnswer answers = registration.getRegisteredAnswer(form, entryId, taskId);
        for (FormItem mi: form.items) {
            if ("componentGroup".equals(mi.component.type)) {
                AnswerItem ai = answers.getAnswerItem(mi);
                for (FormSubItem msi : mi.items) {
                    String fieldValue;
                    if (mJson != null)
                        fieldValue = getJsonFieldValue(msi.component.type,
                                msi.component.name, mJson);
                    else if (mDocument != null)
                        fieldValue = getXMLFieldValue(msi.component.type,
                                msi.component.name, mDocument);
                    else
                        fieldValue = null;
                    if (fieldValue != null) {
                        AnswerSubItem asi = ai.getAnswerSubItem(msi);
                        if (asi == null) {
                            asi = new AnswerSubItem(msi);
                            ai.items.add(asi);
                        }
                        asi.component.setValue(fieldValue, msi.component.getDataType(fieldValue));
                    }
                }
            }
        }
    }

    private String getXMLFieldValue(String type, String fieldPath, Document document) {
        final XPath xPath = XPathFactory.newInstance().newXPath();
        String value;
        try {
            value = xPath.compile(fieldPath).evaluate(document);
            // An empty string alone cannot tell an empty node from a missing one. The boolean
            // evaluation is true only when the path selects something, so "" is kept for an empty
            // element and becomes null when nothing matches.
            if (value.isEmpty() && !(Boolean) xPath.compile(fieldPath).evaluate(document, XPathConstants.BOOLEAN))
                value = null;
        } catch (Exception ex) {
            value = null;
            ex.printStackTrace();
        }
        String result = null;
        if (value != null) {
            switch (type) {
                case "inputDate":
                    try {
                        Date date;
                        // Accepts the "/Date(ms)/" form: for "/Date(1500)/" the substring from 6
                        // to length-2 is "1500", read as milliseconds since the epoch. Any other
                        // text is parsed with Constants.DATE_XML_UTC. Either way the date is
                        // rewritten with Constants.DATE_FORMAT_DATE, and a parse failure leaves
                        // the result null.
                        if (value.contains("/Date(")) {
                            value = value.substring(6, value.length() - 2);
                            date = new Date(Long.parseLong(value));
                        } else
                            date = Constants.DATE_XML_UTC().parse(value);
                        if (date != null)
                            result = Constants.DATE_FORMAT_DATE().format(date);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case "inputNumber":
                case "inputCurrency":
                    NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
                    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
                    try {
                        Number number;
                        // The symbols are for Locale.US, whose decimal separator is '.', so the
                        // second branch runs and commas become points: "3,5" is parsed as 3.5 and
                        // formatted without grouping as "3.5".
                        if (symbols.getDecimalSeparator() == ',')
                            number = nf.parse(value.replace('.', ','));
                        else
                            number = nf.parse(value.replace(',', '.'));
                        if (number != null) {
                            BigDecimal dec = BigDecimal.valueOf(number.doubleValue());
                            nf.setGroupingUsed(false);
                            result = nf.format(dec);
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                default:
                    result = value;
                    break;
            }
        }
        return result;
    }

    /**
     * A path containing "+" joins a quoted literal with a looked-up value: "\"Mr\"+name" gives
     * "Mr" and the value of name joined by a space, and "weight+\"kg\"" puts the literal after the
     * value. When neither side is quoted, value stays null and the result is null.
     */
    private String getJsonFieldValue(String type, String fieldPath, JSONObject jsonObject) {
        String result = null;
        String prefix = null, postfix = null;
        Object value = null;
        if (fieldPath.contains("+")) {
            prefix = fieldPath.substring(0, fieldPath.indexOf("+"));
            String field = fieldPath.substring(fieldPath.indexOf("+") + 1);
            if (prefix.contains("\"")) {
                prefix = Utils.substringBetween(prefix, "\"", "\"");
                value = getJsonFieldObject(type, field, jsonObject);
            } else if (field.contains("\"")) {
                postfix = Utils.substringBetween(field, "\"", "\"");
                value = getJsonFieldObject(type, prefix, jsonObject);
                prefix = null;
            } else
                prefix = null;
        }
        else
            value = getJsonFieldObject(type, fieldPath, jsonObject);
        // Objects and arrays are not converted to text; such a match yields null, apart from any
        // prefix or postfix join.
        if (value != null && !(value instanceof JSONObject) && !(value instanceof JSONArray)) {
            switch (type) {
                case "inputDate":
                    try {
                        Date date;
                        if (value.toString().contains("/Date(")) {
                            String dateStr = value.toString().substring(6, value.toString().length() - 2);
                            date = new Date(Long.parseLong(dateStr));
                        } else {
                            date = Constants.DATE_XML_UTC().parse(value.toString());
                        }
                        if (date != null) {
                            result = Constants.DATE_FORMAT_DATE().format(date);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case "inputNumber":
                case "inputCurrency":
                    try {
                        BigDecimal dec = null;
                        // JSON numbers arrive as Double or Integer and are used directly. Any
                        // other value, such as a string, is parsed with the device locale after
                        // swapping '.' and ',' to suit its decimal separator. The output is always
                        // formatted for Locale.US without grouping, so 1234.5 becomes "1234.5".
                        if (value instanceof Double)
                            dec = BigDecimal.valueOf((Double) value);
                        else if (value instanceof Integer)
                            dec = BigDecimal.valueOf((Integer) value);
                        else {
                            Number number;
                            NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
                            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.getDefault());
                            if (symbols.getDecimalSeparator() == ',')
                                number = nf.parse(value.toString().replace('.', ','));
                            else
                                number = nf.parse(value.toString().replace(',', '.'));
                            if (number != null)
                                dec = BigDecimal.valueOf(number.doubleValue());
                        }
                        if (dec != null) {
                            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
                            nf.setGroupingUsed(false);
                            result = nf.format(dec);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                default:
                    result = value.toString();
                    break;
            }
        }
        if (prefix != null)
            result = Utils.join(" ", prefix, result);
        if (postfix != null)
            result = Utils.join(" ", result, postfix);
        return result;
    }

    /**
     * Resolves one path step against the keys of jsonObject, matched case-insensitively, with the
     * first match winning. The rest of the path is resolved recursively. If the matched value is
     * not a JSONObject, the remaining path is ignored and that value is returned. No match returns
     * null.
     */
    private Object getJsonFieldObject(String type, String fieldPath, JSONObject jsonObject) {
        String field, arrayField = null, addField = null;
        int arrayIndex = -1;
        Iterator<String> iterator = jsonObject.keys();
        // Brackets count only when they come before the first dot, or when there is no dot. For
        // "items[0].name" the field is items, the index is 0 and "name" is looked up in the chosen
        // element. For "a.b[1]" the split is at the dot, and "b[1]" is handled by the recursive
        // call.
        if (fieldPath.contains("[") && fieldPath.contains("]") &&
                (fieldPath.indexOf(".") > fieldPath.indexOf("[") || !fieldPath.contains("."))) {
            String ind = Utils.substringBetween(fieldPath, "[", "]");
            field = fieldPath.substring(0, fieldPath.indexOf("["));
            addField = fieldPath.substring(fieldPath.indexOf("]") + 1);
            if (addField.startsWith("."))
                addField = addField.substring(1);
            // a non-numeric or negative index is used as a "field" or "field=value" filter
            arrayField = ind;
            try {
                arrayIndex = Integer.parseInt(ind);
                if (arrayIndex >= 0) {
                    arrayField = null;
                }
            }
            catch (Exception ex) {}

        } else {
            if (fieldPath.contains("."))
                field = fieldPath.substring(0, fieldPath.indexOf("."));
            else
                field = fieldPath;
            // A trailing dot, as in "a.", leaves addField null, so the value of a is returned as
            // is.
            if (fieldPath.contains(".") && fieldPath.indexOf(".") < fieldPath.length() - 1) {
                addField = fieldPath.substring(fieldPath.indexOf(".") + 1);
            }
        }
        Object value = null;
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.equalsIgnoreCase(field)) {
                try {
                    value = jsonObject.get(key);
                    if (value instanceof JSONArray) {
                        // An array reached without an index or filter is returned whole, which
                        // getJsonFieldValue then turns into null.
                        if (arrayIndex >= 0 || arrayField != null)
                            value = getJsonArrayObject(type, (JSONArray) value, arrayIndex, arrayField);
                    }
                    if (value instanceof JSONObject && addField != null)
                        value = getJsonFieldObject(type, addField, (JSONObject) value);
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
                break;
            }
        }
        return value;
    }

    /**
     * A non-negative index selects that element and gives null when out of range. Otherwise
     * arrayField picks the first JSONObject element that matches. With "type=home", an element
     * matches when its type value, read as text, equals "home" ignoring case. With plain "type",
     * an element matches when it has any non-null type value. The filter field may itself be a
     * dotted path.
     */
    private Object getJsonArrayObject(String type, JSONArray jsonArray, int index, String arrayField) {
        Object result = null;
        try {
            if (index >= 0 && jsonArray.length() > index) {
                result = jsonArray.get(index);
            }
            else if (arrayField != null) {
                String field, value = null;
                if (arrayField.contains("="))
                    field = arrayField.substring(0, arrayField.indexOf("="));
                else
                    field = arrayField;
                if (arrayField.contains("="))
                    value = arrayField.substring(arrayField.indexOf("=") + 1);
                for (int i = 0; i < jsonArray.length(); i++) {
                    Object obj = jsonArray.get(i);
                    if (obj instanceof JSONObject && (value != null ? value.equalsIgnoreCase(
                            getJsonFieldValue("inputText", field, (JSONObject) obj)) :
                            getJsonFieldObject(type, field, (JSONObject) obj) != null)) {
                        result = obj;
                        break;
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
