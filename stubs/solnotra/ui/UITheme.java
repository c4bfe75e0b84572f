// Replacement of the missing solnotra.ui library: a colour theme stored as a properties file.
package solnotra.ui;

import java.awt.Color;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/** Keys used: background, foreground (window chrome) and accent; values like #284b63. */
public class UITheme {
  private final Map<String, Color> colours = new TreeMap<>();

  public static UITheme loadFromFile(String path) throws IOException {
    Properties properties = new Properties();
    try (Reader reader = new FileReader(path)) {
      properties.load(reader);
    }
    UITheme theme = new UITheme();
    for (String key : properties.stringPropertyNames()) {
      try {
        theme.colours.put(key, Color.decode(properties.getProperty(key).trim()));
      } catch (NumberFormatException e) {
        throw new IOException("Not a colour for " + key + ": " + properties.getProperty(key));
      }
    }
    return theme;
  }

  public void saveToFile(String path) throws IOException {
    Properties properties = new Properties();
    colours.forEach((key, c) -> properties.setProperty(key, String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue())));
    try (Writer writer = new FileWriter(path)) {
      properties.store(writer, "UI theme");
    }
  }

  /** The colour of the current theme for key, or fallback without a theme or key. */
  public static Color colour(String key, Color fallback) {
    UITheme theme = BalfLafManager.getInstance().getTheme();
    return theme == null ? fallback : theme.colours.getOrDefault(key, fallback);
  }
}
