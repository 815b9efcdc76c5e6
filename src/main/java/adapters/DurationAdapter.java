package adapters;

import businessobjects.MAS.Duration;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads and writes a Duration as its string form, e.g. "1.02:30:15" for 1 day, 2 h, 30 min and
 * 15 s; Duration.parse also reads the other forms the server may send.
 */
public class DurationAdapter extends TypeAdapter<Duration> {

    @Override
    public Duration read(JsonReader reader) throws IOException, JsonParseException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        return Duration.parse(reader.nextString());
    }

    @Override
    public void write(JsonWriter writer, Duration val) throws IOException {
        if (val == null) {
            writer.nullValue();
        } else {
            writer.value(val.toString());
        }
    }
}
