// Stand-in for the missing solnotra.parsers.json library: JSON <-> ZPE values, with the parsing done by gson.
package solnotra.parsers.json;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.*;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZenithJSONParser {

    /**
     * Strict JSON to ZPE values: objects become ZPEMap (ZPEString keys, in document order), arrays ZPEList,
     * strings ZPEString, numbers ZPENumber, booleans ZPEBoolean, null Java null. The flag is not used.
     */
    public ZPEType jsonDecode(String json, boolean flag) throws MalformedJSONException {
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            reader.setStrictness(Strictness.STRICT);
            ZPEType value = read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("Unexpected text after the JSON value");
            return value;
        } catch (IOException | RuntimeException e) {
            // gson's message carries a hint for its own API; only the position is kept for the user.
            Matcher at = Pattern.compile("at line \\d+ column \\d+").matcher(String.valueOf(e.getMessage()));
            throw new MalformedJSONException("Malformed JSON" + (at.find() ? " " + at.group() : ": " + e.getMessage()) + ".", e);
        }
    }

    private ZPEType read(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case BEGIN_OBJECT: {
                ZPEMap map = new ZPEMap();
                reader.beginObject();
                while (reader.hasNext()) {
                    ZPEString key = new ZPEString(reader.nextName());
                    map.put(key, read(reader));
                }
                reader.endObject();
                return map;
            }
            case BEGIN_ARRAY: {
                ZPEList list = new ZPEList();
                reader.beginArray();
                while (reader.hasNext()) list.add(read(reader));
                reader.endArray();
                return list;
            }
            case STRING: return new ZPEString(reader.nextString());
            case NUMBER: return new ZPENumber(Double.parseDouble(reader.nextString()));
            case BOOLEAN: return new ZPEBoolean(reader.nextBoolean());
            case NULL: reader.nextNull(); return null;
            default: throw new IOException("Unexpected " + reader.peek());
        }
    }

    /** ZPE values to compact JSON; ZPENumber is written as a JSON number, other unknown values as strings. */
    public String jsonEncode(ZPEType value) {
        StringWriter out = new StringWriter();
        try (JsonWriter writer = new JsonWriter(out)) {
            write(writer, value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    private void write(JsonWriter writer, ZPEType value) throws IOException {
        if (value == null) {
            writer.nullValue();
        } else if (value instanceof ZPEMap map) {
            writer.beginObject();
            for (ZPEType key : map.keySet()) {
                writer.name(key.toString());
                write(writer, map.get(key));
            }
            writer.endObject();
        } else if (value instanceof ZPEList list) {
            writer.beginArray();
            for (ZPEType item : list) write(writer, item);
            writer.endArray();
        } else if (value instanceof ZPEBoolean b) {
            writer.value(b.toBoolean());
        } else if (value instanceof ZPENumber) {
            try {
                writer.value(new BigDecimal(value.toString()));
            } catch (NumberFormatException e) { // NaN or infinity have no JSON number form
                writer.value(value.toString());
            }
        } else {
            writer.value(value.toString());
        }
    }
}
