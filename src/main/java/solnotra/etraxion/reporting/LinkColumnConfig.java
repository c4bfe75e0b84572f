/*
 * Holds a LINK column's settings and converts them to and from JSON. toJson writes mode,
 * sourceTableId and displayColumnIds by hand. fromJson parses with ZenithJSONParser and falls back
 * to defaults on any failure. A round trip keeps the mode and the ids, and a null source comes
 * back as null.
 */
package solnotra.etraxion.reporting;

import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPEString;

import java.util.ArrayList;
import java.util.List;

/**
 * The data of a LINK column: which table it links to, how, and which of that table's columns is
 * shown. Link cells store the source row's row_uuid.
 */
public final class LinkColumnConfig {

    public enum Mode {
        SYNCHRONISED("Synchronised"), LOOKUP("Lookup");

        private final String label;

        Mode(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * A new or unparseable config is a lookup link.
     */
    public Mode mode = Mode.LOOKUP;
    public String sourceTableId;
    public final List<String> displayColumnIds = new ArrayList<>();

    public boolean isSynchronised() {
        return mode == Mode.SYNCHRONISED;
    }

    /**
     * Example: {"mode":"LOOKUP","sourceTableId":"t1","displayColumnIds":["c1"]}.
     */
    public String toJson() {
        // The enum name, such as "SYNCHRONISED", is written, not the display label. fromJson
        // compares against that same name.
        StringBuilder json = new StringBuilder("{\"mode\":\"").append(mode.name()).append("\",\"sourceTableId\":\"")
                .append(escapeJson(sourceTableId)).append("\",\"displayColumnIds\":[");
        for (int i = 0; i < displayColumnIds.size(); i++) {
            json.append(i > 0 ? "," : "").append('"').append(escapeJson(displayColumnIds.get(i))).append('"');
        }
        return json.append("]}").toString();
    }

    /**
     * Never null and never throws: null, blank or malformed data gives a lookup link with no source.
     */
    public static LinkColumnConfig fromJson(String json) {
        LinkColumnConfig config = new LinkColumnConfig();
        try {
            ZPEMap map = (ZPEMap) new ZenithJSONParser().jsonDecode(json, false);
            ZPEType mode = map.get(new ZPEString("mode"));
            ZPEType source = map.get(new ZPEString("sourceTableId"));
            ZPEType ids = map.get(new ZPEString("displayColumnIds"));
            // The match ignores case. A missing or unknown mode gives LOOKUP.
            config.mode = mode != null && "SYNCHRONISED".equalsIgnoreCase(mode.toString()) ? Mode.SYNCHRONISED : Mode.LOOKUP;
            // An empty id is read as null, which matches toJson writing a null source as "".
            config.sourceTableId = source == null || source.toString().isEmpty() ? null : source.toString();
            // A displayColumnIds value that is not a list is ignored, and null entries inside the
            // list are skipped.
            if (ids instanceof ZPEList) {
                for (ZPEType id : (ZPEList) ids) {
                    if (id != null) {
                        config.displayColumnIds.add(id.toString());
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return config;
    }

    private static String escapeJson(String value) {
        if (value == null) return "";
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again. Example: a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
