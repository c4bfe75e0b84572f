// Stand-in for the missing ZPE script engine: command-line entry point (scripts are JavaScript here).
package solnotra.zpe.core;

import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEString;

import java.nio.file.Files;
import java.nio.file.Path;

public class ZPE {
  /** The stand-in has no build stamp of its own. */
  public static int getBuildVersion() {
    return 0;
  }

  public static String getBuildDate() {
    return "unknown";
  }

  public static String getBuildTime() {
    return "unknown";
  }

  public static void log(String message) {
    System.err.println(message);
  }

  /** Runs the script file args[0]; the remaining arguments reach it as "args". */
  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("Usage: -z <script.js> [arguments...]");
      return;
    }
    ZPEType[] scriptArgs = new ZPEType[args.length - 1];
    for (int i = 1; i < args.length; i++) {
      scriptArgs[i - 1] = new ZPEString(args[i]);
    }
    ZPEKit.run(new ZPERuntimeEnvironment(), Files.readString(Path.of(args[0])), args[0], scriptArgs, null);
  }
}
