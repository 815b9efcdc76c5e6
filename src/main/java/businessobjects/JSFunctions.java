/*
 * Reads a JavaScript file from the path of a DmsDocument's location and evaluates it in a new
 * Duktape engine, for subclasses to call into.
 */
package businessobjects;

import businessobjects.DMS.DmsDocument;

import com.newrelic.agent.android.NewRelic;
import com.squareup.duktape.Duktape;

import java.io.File;

public class JSFunctions {
    /**
     * Returns null when the document, its location or its path is null. Otherwise it returns the
     * engine even if evaluation threw, so the caller must close it in every case.
     */
    protected Duktape loadJavaScript(DmsDocument document) {
        Duktape duktape = null;
        if (document != null && document.getLocation() != null && document.getLocation().getPath() != null) {
            File file = new File (document.getLocation().getPath());
            String script = Utils.loadTextFile(file);
            duktape = Duktape.create();
            try {
                duktape.evaluate(script);
            } catch (Exception ex) {
                ex.printStackTrace();
                NewRelic.recordHandledException(ex);
            }
        }
        return duktape;
    }
}
