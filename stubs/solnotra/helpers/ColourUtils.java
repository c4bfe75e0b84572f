// Stand-in for the missing solnotra.helpers library (ColourUtils): colour parsing and readable text colours.
package solnotra.helpers;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

public class ColourUtils {

    /** Black on light backgrounds, white on dark ones (weighted brightness below 150 on 0..255). */
    public static Color getReadableTextColour(Color background) {
        double brightness = 0.299 * background.getRed() + 0.587 * background.getGreen() + 0.114 * background.getBlue();
        return brightness >= 150 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Accepts "#RGB", "#RRGGBB", "#AARRGGBB" (with or without '#', or "0x"), "rgb(r, g, b)", "rgba(r, g, b, a)",
     * "r, g, b" and java.awt.Color names ("red", "dark gray", "LIGHT_GRAY"). Anything else throws
     * IllegalArgumentException.
     */
    public static Color parseColor(String text) {
        String s = text.trim().toLowerCase(Locale.ROOT);
        String hex = s.startsWith("#") ? s.substring(1) : s.startsWith("0x") ? s.substring(2) : s;
        if (hex.matches("[0-9a-f]{3}|[0-9a-f]{6}|[0-9a-f]{8}")) {
            if (hex.length() == 3) hex = hex.replaceAll("(.)", "$1$1");
            long v = Long.parseLong(hex, 16);
            return hex.length() == 8 ? new Color((int) v, true) : new Color((int) v);
        }
        String list = s.replaceFirst("^rgba?\\((.*)\\)$", "$1");
        if (list.matches("\\s*\\d+\\s*(,\\s*\\d+\\s*){2}(,\\s*[\\d.]+\\s*)?")) {
            String[] p = list.split(",");
            int alpha = p.length == 4 ? (p[3].contains(".") ? Math.round(Float.parseFloat(p[3].trim()) * 255) : Integer.parseInt(p[3].trim())) : 255;
            return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()), alpha);
        }
        String name = s.replaceAll("[\\s_-]", "");
        for (Field f : Color.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == Color.class && f.getName().replace("_", "").equalsIgnoreCase(name)) {
                try {
                    return (Color) f.get(null);
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        throw new IllegalArgumentException("Not a colour: " + text);
    }
}
