/*
 * Supplies macro emoji icons at a requested pixel size. It loads a bundled PNG named after the
 * emoji's code points or, when none is bundled, draws the text itself, and caches every result by
 * emoji and size.
 */
package solnotra.etraxion.reporting;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

final class MacroEmojiIcons {
    private static final Map<String, ImageIcon> CACHE = new HashMap<>();

    private MacroEmojiIcons() {}

    static ImageIcon get(String emoji, int size) {
        if (emoji == null || emoji.isEmpty()) return null;
        // Size is part of the key, so the same emoji at 30 and at 16 pixels is cached as two
        // icons.
        final String key = emoji + ":" + size;
        final ImageIcon cached = CACHE.get(key);
        if (cached != null) return cached;

        ImageIcon icon;
        final URL resource = MacroEmojiIcons.class.getResource(
                "/files/macro-emojis/" + resourceName(emoji) + ".png");
        if (resource != null) {
            final Image image = new ImageIcon(resource).getImage()
                    .getScaledInstance(size, size, Image.SCALE_SMOOTH);
            icon = new ImageIcon(image);
        } else {
            icon = createTextFallback(emoji, size);
        }
        CACHE.put(key, icon);
        return icon;
    }

    /**
     * Code points are written as lower-case hex joined by hyphens; the gear character U+2699 gives
     * 2699, so its lookup path is /files/macro-emojis/2699.png.
     */
    private static String resourceName(String emoji) {
        final StringBuilder name = new StringBuilder();
        emoji.codePoints().forEach(codePoint -> {
            if (name.length() > 0) name.append('-');
            name.append(Integer.toHexString(codePoint));
        });
        return name.toString();
    }

    private static ImageIcon createTextFallback(String text, int size) {
        final BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.DARK_GRAY);
        // The font size is the icon size minus 5 but never below 12; a 30-pixel icon uses 25.
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, size - 5)));
        final FontMetrics metrics = g.getFontMetrics();
        // x centres the text and is clamped at 0 when the text is wider than the image; y centres
        // the line height and adds the ascent because drawString takes a baseline.
        g.drawString(text, Math.max(0, (size - metrics.stringWidth(text)) / 2),
                (size - metrics.getHeight()) / 2 + metrics.getAscent());
        g.dispose();
        return new ImageIcon(image);
    }
}
