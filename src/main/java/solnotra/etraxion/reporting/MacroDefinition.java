/*
 * Holds one macro's settings and normalises them on construction: a missing or empty id becomes a
 * random UUID, a null trigger becomes BUTTON, the icon is cut to one code point and the colour is
 * checked.
 */
package solnotra.etraxion.reporting;

import java.util.UUID;

final class MacroDefinition {
    static final String ALL_TABLES_ID = "__all_tables__";

    enum Trigger { BUTTON, TABLE_CHANGED, COLUMN_CHANGED }

    final String id;
    String name;
    String code;
    String tableId;
    MacroDefinition.Trigger trigger;
    String columnId;
    String buttonIcon;
    String buttonColor;

    MacroDefinition(String id, String name, String code, String tableId,
                    Trigger trigger, String columnId, String buttonIcon, String buttonColor) {
        this.id = id != null && !id.isEmpty() ? id : UUID.randomUUID().toString();
        this.name = name;
        this.code = code;
        this.tableId = tableId;
        this.trigger = trigger == null ? Trigger.BUTTON : trigger;
        this.columnId = columnId;
        this.buttonIcon = normaliseButtonIcon(buttonIcon);
        // Only #RRGGBB hex strings are kept, upper-cased (#a1b2c3 becomes #A1B2C3); null, a
        // three-digit form or anything else falls back to #284B63.
        this.buttonColor = buttonColor != null && buttonColor.matches("#[0-9a-fA-F]{6}")
                ? buttonColor.toUpperCase() : "#284B63";
    }

    private static String normaliseButtonIcon(String icon) {
        final String value = icon == null ? "" : icon.trim();
        if (value.isEmpty()) return "⚙";
        // offsetByCodePoints keeps a whole code point, so a surrogate-pair emoji is not split, but
        // any further code points are dropped.
        return value.substring(0, value.offsetByCodePoints(0, 1));
    }
}
