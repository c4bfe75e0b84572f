// Stand-in for the missing solnotra.utilities library (RecentFilesManager): recent paths kept in a properties file.
package solnotra.utilities;

import java.io.*;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RecentFilesManager {

    private static final int LIMIT = 10;
    private final File file;
    private final String appName;
    private final List<String> recent = new ArrayList<>();

    /** Loads the list kept in file; a missing or unreadable file starts it empty. */
    public RecentFilesManager(String file, String appName) {
        this.file = new File(file);
        this.appName = appName;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(this.file)) {
            p.load(in);
        } catch (IOException ignored) {
        }
        for (int i = 0; p.containsKey("recent." + i); i++) recent.add(p.getProperty("recent." + i));
    }

    /** Newest first, no duplicates. */
    public List<String> getRecentFiles() {
        return new ArrayList<>(recent);
    }

    /** Moves the path to the front, keeps at most LIMIT paths and saves the list; a failed save is ignored. */
    public void addRecentFile(String path) {
        recent.remove(path);
        recent.add(0, path);
        while (recent.size() > LIMIT) recent.remove(LIMIT);
        Properties p = new Properties();
        for (int i = 0; i < recent.size(); i++) p.setProperty("recent." + i, recent.get(i));
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, appName + " recent files");
        } catch (IOException ignored) {
        }
    }
}
