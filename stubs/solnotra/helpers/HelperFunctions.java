// Stand-in for the missing solnotra.helpers library (HelperFunctions): only the members eTraxion calls.
package solnotra.helpers;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.*;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.TimeUnit;

public class HelperFunctions {

    /** Thrown for a flag that lacks a value; generateArgumentMap stores such flags with "" instead. */
    public static class NoArgumentValueProvided extends RuntimeException {
    }

    private static String os() { return System.getProperty("os.name", "").toLowerCase(Locale.ROOT); }

    public static boolean isMac() { return os().startsWith("mac"); }

    private static boolean isWindows() { return os().startsWith("windows"); }

    /** Per-user application data folder for vendorPath; fallback when it cannot be determined. Never throws. */
    public static File getAppDataDirectory(String vendorPath, String fallback) {
        try {
            String home = System.getProperty("user.home");
            String base;
            if (isWindows()) base = System.getenv("APPDATA");
            else if (isMac()) base = home == null ? null : home + "/Library/Application Support";
            else {
                base = System.getenv("XDG_DATA_HOME");
                if ((base == null || base.isEmpty()) && home != null) base = home + "/.local/share";
            }
            if (base != null && !base.isEmpty()) return new File(base, vendorPath);
        } catch (RuntimeException ignored) {
        }
        return new File(fallback);
    }

    /** Every -x / --x token becomes a key (dashes kept) whose value is the next non-dash token, or "". */
    public static HashMap<String, String> generateArgumentMap(String[] args) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("-")) continue;
            boolean hasValue = i + 1 < args.length && !args[i + 1].startsWith("-");
            map.put(args[i], hasValue ? args[++i] : "");
        }
        return map;
    }

    /** Asks the OS whether a dark appearance is selected; false when that cannot be found out. */
    public static boolean isDarkMode() {
        try {
            if (isMac()) return run("defaults", "read", "-g", "AppleInterfaceStyle").trim().equalsIgnoreCase("dark");
            if (isWindows()) return run("reg", "query", "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize", "/v", "AppsUseLightTheme").matches("(?s).*0x0\\s*");
            return run("gsettings", "get", "org.gnome.desktop.interface", "color-scheme").contains("dark");
        } catch (Exception e) {
            return false;
        }
    }

    private static String run(String... command) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroy();
        return out;
    }

    public static Properties readProperties(String path) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            properties.load(in);
        }
        return properties;
    }

    /** Whole or decimal text (decimals truncated); 0 when the text is no number. */
    public static int stringToInteger(String s) {
        if (s == null) return 0;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return (int) stringToDouble(s);
        }
    }

    /** 0 when the text is no number. */
    public static double stringToDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Plain decimals only: "3", "-3.5"; not "1e3" or "+5". */
    public static boolean isNumeric(String s) {
        return s != null && s.trim().matches("-?\\d+(\\.\\d+)?");
    }

    /** Pads with spaces, or cuts, to exactly length characters. */
    public static String padString(String s, int length) {
        StringBuilder sb = new StringBuilder(s == null ? "" : s);
        while (sb.length() < length) sb.append(' ');
        return sb.substring(0, length);
    }

    public static void printBlankLines(int count) {
        for (int i = 0; i < count; i++) System.out.println();
    }

    private static SecretKeySpec aesKey(String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /** Serialises the object and encrypts it with AES-GCM under the key; the random IV leads the result. */
    public static byte[] writeEncryptedObject(Object object, String key) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(bytes.toByteArray());
        byte[] result = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, result, iv.length, sealed.length);
        return result;
    }

    /** Reverses writeEncryptedObject; a wrong key fails the GCM tag check and throws. */
    public static Object readEncryptedObject(byte[] data, String key) throws IOException, GeneralSecurityException, ClassNotFoundException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new GCMParameterSpec(128, data, 0, 12));
        byte[] plain = cipher.doFinal(data, 12, data.length - 12);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(plain))) {
            return in.readObject();
        }
    }

    public static void openWebsite(String url) throws URISyntaxException, IOException {
        URI uri = new URI(url);
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            throw new IOException("No browser can be opened for " + url);
        }
        Desktop.getDesktop().browse(uri);
    }

    /** Text of a classpath resource such as "/files/x.txt". */
    public static String getResource(String path) throws IOException {
        try (InputStream in = HelperFunctions.class.getResourceAsStream(path)) {
            if (in == null) throw new FileNotFoundException(path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String firstInstalled(String... families) {
        Set<String> installed = new HashSet<>(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
        for (String f : families) if (installed.contains(f)) return f;
        return null;
    }

    /** The OS display typeface at that size; throws when it is not installed. */
    public static Font getSystemDisplayFont(int size) {
        String family = isMac() ? firstInstalled("SF Pro Display", ".AppleSystemUIFont", "Helvetica Neue")
                : isWindows() ? firstInstalled("Segoe UI Variable Display", "Segoe UI")
                : firstInstalled("Cantarell", "Ubuntu", "Noto Sans", "DejaVu Sans");
        if (family == null) throw new IllegalStateException("No system display font is installed");
        return new Font(family, Font.PLAIN, size);
    }

    /** The first installed family of a preference list (display/heading or body text), else SansSerif. */
    public static String getBestAvailableFont(boolean display) {
        String family = display ? firstInstalled("SF Pro Display", "Segoe UI Semibold", "Segoe UI", "Helvetica Neue", "Ubuntu", "Noto Sans", "DejaVu Sans")
                : firstInstalled("SF Pro Text", "Segoe UI", "Helvetica Neue", "Helvetica", "Arial", "Noto Sans", "DejaVu Sans", "Liberation Sans");
        return family == null ? Font.SANS_SERIF : family;
    }
}
