/*
 * Asks a document's JavaScript for a print layout. A task and its state registration are
 * serialized to JSON with the same Gson setup. They are passed with a time zone to the script's
 * PrintLayout.getTask function, and the JSON it returns is parsed into a Layout. Each call loads a
 * fresh Duktape engine from the document and closes it afterwards.
 */
package businessobjects;

import businessobjects.DAS.DASTask;
import businessobjects.DMS.DmsDocument;
import businessobjects.MAS.Task;
import businessobjects.MDS.Settings.Layout;
import businessobjects.Registration.DASStateRegistration;
import businessobjects.Registration.StateRegistration;

import com.google.gson.Gson;
import com.newrelic.agent.android.NewRelic;
import com.squareup.duktape.Duktape;

public class JSFunctionsPrint extends JSFunctions {
    private static interface PrintLayout {
        String getTask(String task, String state, String timeZone);
    }

    /**
     * Binds the script's global PrintLayout object to the Java interface, so each call on it runs
     * the script function of the same name.
     */
    private PrintLayout init(Duktape duktape) {
        return duktape.get("PrintLayout", PrintLayout.class);
    }

    /**
     * Null comes back when no engine loads, when the script returns an empty string, or when any
     * step throws.
     */
    private Layout getTask(String mobileTask, String registration, String timeZone, DmsDocument document) {
        Gson gson = Utils.getGson(true);
        Layout layout = null;
        Duktape duktape = loadJavaScript(document);
        if (duktape != null) {
            try {
                String layoutString = init(duktape).getTask(mobileTask, registration, timeZone);
                if (!layoutString.isEmpty()) {
                    layout = gson.fromJson(layoutString, Layout.class);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                NewRelic.recordHandledException(ex);
            } finally {
                duktape.close();
            }
        }
        return layout;
    }

    public Layout getTask(Task mobileTask, StateRegistration registration, String timeZone, DmsDocument document) {
        Gson gson = Utils.getGson(true);
        return getTask(gson.toJson(mobileTask), gson.toJson(registration), timeZone, document);
    }

    public Layout getTask(DASTask dasTask, DASStateRegistration dasStateRegistration, String timeZone, DmsDocument document) {
        Gson gson = Utils.getGson(true);
        return getTask(gson.toJson(dasTask), gson.toJson(dasStateRegistration), timeZone, document);
    }
}
