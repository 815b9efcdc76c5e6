/*
 * Gson type adapter that reads Tiles from either of two JSON shapes and writes it back as one
 * object. An object is deserialized field by field by a Gson built with default settings. For an
 * array, each tile object is read into a list and stored in the Tiles field chosen by its name.
 * Writing a non-null value always produces the object shape, so data read from an array is written
 * out as an object.
 */
package adapters;

import businessobjects.MDS.Settings.Tile;
import businessobjects.MDS.Settings.Tiles;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TilesAdapter extends TypeAdapter<Tiles> {
    /**
     * Starts from an empty Tiles, which is also the result for any token that is neither an object
     * nor an array, such as a JSON null or string.
     */
    @Override
    public Tiles read(JsonReader in) throws IOException {
        Tiles tiles = new Tiles();

        // A new Gson with no adapters registered on it, used by both branches below.
        Gson gson = new GsonBuilder().create();
        if (in.peek() == JsonToken.BEGIN_OBJECT) {
            // Object shape: the whole value is read through the instrumented wrapper around Gson's
            // fromJson and replaces the empty Tiles.
            tiles = GsonInstrumentation.fromJson(gson, in, Tiles.class);
        }else if (in.peek() == JsonToken.BEGIN_ARRAY) {
            // A list of tiles is mapped onto the fields by tile name
            List<Tile> mTiles;
            // The anonymous TypeToken subclass keeps the generic ArrayList<Tile> type, so Gson
            // builds Tile elements rather than maps.
            Type tileType = new TypeToken<ArrayList<Tile>>() {
            }.getType();
            mTiles = GsonInstrumentation.fromJson(gson, in, tileType);

            // Example: an array of tiles named hours, photos and other sets hours and photos and
            // leaves every other field at its default; a later tile with the same name overwrites
            // an earlier one.
            for(Tile tile : mTiles){
                // Skips null entries and tiles without a name, since a switch on a null string
                // would throw.
                if(tile != null && tile.getName() != null) {
                    switch (tile.getName()) {
                        case "actions":
                            tiles.actions = tile;
                            break;
                        case "activity":
                            tiles.activity = tile;
                            break;
                        case "cause":
                            tiles.cause = tile;
                            break;
                        case "comment":
                            tiles.comment = tile;
                            break;
                        case "costschargedto":
                            tiles.costschargedto = tile;
                            break;
                        case "customer":
                            tiles.customer = tile;
                            break;
                        // Here the JSON name differs from the field: customeredittask fills
                        // customeredit.
                        case "customeredittask":
                            tiles.customeredit = tile;
                            break;
                        case "deliveries":
                            tiles.deliveries = tile;
                            break;
                        case "documents":
                            tiles.documents = tile;
                            break;
                        case "finish":
                            tiles.finish = tile;
                            break;
                        // free_task fills the field freetask.
                        case "free_task":
                            tiles.freetask = tile;
                            break;
                        case "forms":
                            tiles.forms = tile;
                            break;
                        case "history":
                            tiles.history = tile;
                            break;
                        case "hours":
                            tiles.hours = tile;
                            break;
                        case "installations":
                            tiles.installations = tile;
                            break;
                        case "logistics":
                            tiles.logistics = tile;
                            break;
                        case "material":
                            tiles.material = tile;
                            break;
                        case "photos":
                            tiles.photos = tile;
                            break;
                        case "planned":
                            tiles.planned = tile;
                            break;
                        case "proheat":
                            tiles.proheat = tile;
                            break;
                        case "projects":
                            tiles.projects = tile;
                            break;
                        case "reallocate":
                            tiles.reallocate = tile;
                            break;
                        case "report":
                            tiles.report = tile;
                            break;
                        case "returns":
                            tiles.returns = tile;
                            break;
                        case "sla":
                            tiles.sla = tile;
                            break;
                        case "solution":
                            tiles.solution = tile;
                            break;
                        case "task":
                            tiles.task = tile;
                            break;
                        case "taskcopy":
                            tiles.taskcopy = tile;
                            break;
                        case "url":
                            tiles.url = tile;
                            break;
                        case "navigation":
                            tiles.navigation = tile;
                            break;
                        // Names that match no case are ignored without error.
                        default:
                            break;
                    }
                }
            }
        }

        return tiles;
    }

    @Override
    public void write(JsonWriter out, Tiles value) throws IOException {
        // Null is written as JSON null rather than an empty object.
        if(value == null){
            out.nullValue();
            return;
        }else {
            Gson gson = new GsonBuilder().create();
            // Serialized by reflection as a single object, the same shape that the object branch
            // of read accepts.
            GsonInstrumentation.toJson(gson, value, Tiles.class, out);
        }
    }
}
