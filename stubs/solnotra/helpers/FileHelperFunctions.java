// Stand-in for the missing solnotra.helpers library (FileHelperFunctions): file reads and writes eTraxion calls.
package solnotra.helpers;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class FileHelperFunctions {

    public static byte[] readFile(String path) throws IOException {
        return Files.readAllBytes(Path.of(path));
    }

    public static String readFileAsString(String path) throws IOException {
        return readFileAsString(path, "UTF-8");
    }

    public static String readFileAsString(String path, String charset) throws IOException {
        return new String(readFile(path), Charset.forName(charset));
    }

    public static void writeByteFile(String path, byte[] data) throws IOException {
        Files.write(Path.of(path), data);
    }

    /** Writes the text as UTF-8, replacing the file or appending to it. */
    public static void writeFile(String path, String content, boolean append) throws IOException {
        Files.writeString(Path.of(path), content, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
    }
}
