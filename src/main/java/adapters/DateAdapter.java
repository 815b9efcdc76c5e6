/*
 * Gson type adapter that turns Date values into JSON strings and back. Writing always gives the
 * "/Date(milliseconds)/" form. Reading takes that form or falls back to the UTC XML date patterns
 * from Constants, and a date it cannot parse becomes null.
 */
package adapters;

import businessobjects.Constants;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.IOException;
import java.util.Date;

public class DateAdapter extends TypeAdapter<Date> {

    @Override
    public Date read(JsonReader reader) throws IOException, JsonParseException {
        // A JSON null is consumed so the reader moves on, and it maps to a null Date.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        String date = reader.nextString();
        if (date.contains("/Date(")) {
            // Cuts off the six characters of "/Date(" and the two of ")/", e.g. "/Date(1500)/"
            // gives "1500" and so 1500 ms after the epoch.
            String milliseconds = date.substring(6, date.length() - 2);
            return new Date(Long.parseLong(milliseconds));
        }
        try {
            // A '.' in the text means fractional seconds, so the millisecond pattern is used.
            if (date.contains(".")) {
                return Constants.DATE_XML_UTC_MILLI().parse(date);
            } else {
                return Constants.DATE_XML_UTC().parse(date);
            }
        } catch (Exception exception)
        {
            LogInstrumentation.w("Date read json", exception.toString());
            return null;
        }
    }

    @Override
    public void write(JsonWriter writer, Date val) throws IOException {
        if (val == null) {
            writer.nullValue();
        } else {
            String date = "/Date(" + val.getTime() + ")/";
            writer.value(date);
        }
    }
}
