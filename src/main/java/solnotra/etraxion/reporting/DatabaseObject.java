/*
 * Exposes report tables to ZPE scripts as a Database structure whose native methods read from a
 * ReportBuilderMain. The command classes keep no state of their own and are shared through one
 * static method map. At call time each command gets its owning DatabaseObject from the parent
 * argument, asks the report builder for a count, name or table, and turns the answer into a ZPE
 * value. Tables come back wrapped in a TableObject whose parent is the database. A missing table,
 * or a name the builder reports as null, comes back as boolean false rather than as an error.
 */
package solnotra.etraxion.reporting;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class DatabaseObject extends ZPEStructure {
  /**
   * Built once and shared by every instance, so a command holds no per-database state and must
   * reach the report builder through the parent it is given at run time.
   */
  private static final Map<String, ZPEVariable> METHODS = createNativeMethods(
      new table_count_Command(),
      new get_table_name_Command(),
      new current_table_Command(),
      new get_table_Command(),
      new get_table_by_id_Command());
  /**
   * The source of all table data for this structure; each command reads it through the parent,
   * never directly.
   */
  private final ReportBuilderMain reportBuilder;

  DatabaseObject(ZPERuntimeEnvironment runtime,
      ZPEPropertyWrapper parent,
      ReportBuilderMain reportBuilder) {
    super(runtime, parent, "Database");
    this.reportBuilder = reportBuilder;
  }

  @Override
  protected Map<String, ZPEVariable> getStaticNativeMethods() {
    return METHODS;
  }

  @Override
  public Map<String, BiFunction<ZPERuntimeEnvironment, ZPEPropertyWrapper, ? extends ZPEObject>> getInternalObjects() {
    // The factory reads the builder's current table each time a Table object is created, not when
    // the Database is built. A Table made after the current table changes therefore wraps the new
    // one.
    return Map.of("Table", (runtime, parent) ->
        new TableObject(runtime, parent, reportBuilder.getMacroCurrentTable()));
  }

  /**
   * Every command calls this first. A parent of any other type, including null, fails the
   * instanceof test and raises a ZPERuntimeException instead of a ClassCastException.
   */
  private static DatabaseObject database(ZPEObject parent) throws ZPERuntimeException {
    if (!(parent instanceof DatabaseObject database)) {
      throw new ZPERuntimeException("A Database method was called without a Database object.");
    }
    return database;
  }

  /**
   * Maps a null table to boolean false, the same value the index commands return for input they
   * cannot parse, so a script can test one result for every kind of miss.
   */
  private static ZPEType table(DatabaseObject database, DataTable table) {
    return table == null
        ? new ZPEBoolean(false)
        : new TableObject(database.getRuntime(), database, table);
  }

  private static final class table_count_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[0];
    }

    @Override
    public String[] getParameterTypes() {
      return new String[0];
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException {
      // Passes the builder's count straight through as a number, with no checks.
      return new ZPENumber(database(parent).reportBuilder.getMacroTableCount());
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "table_count";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{120};
    }
  }

  private static final class current_table_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[0];
    }

    @Override
    public String[] getParameterTypes() {
      return new String[0];
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException {
      DatabaseObject database = database(parent);
      // Yields false when the builder has no current table to return.
      return table(database, database.reportBuilder.getMacroCurrentTable());
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "current_table";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{125};
    }

    @Override
    public String getReturnObjectType() {
      return "Table";
    }
  }

  private static final class get_table_name_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[]{"index"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"number"};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException {
      DatabaseObject database = database(parent);
      try {
        // The index arrives as a ZPE value and is parsed from its text form, so only text that
        // Integer.parseInt accepts gets through. For example, "2" passes 2 to the builder, while
        // "2.5" or "two" throws NumberFormatException and the catch below returns false.
        String name = database.reportBuilder.getMacroTableName(Integer.parseInt(parameters.get("index").toString()));
        return name == null ? new ZPEBoolean(false) : new ZPEString(name);
      } catch (NumberFormatException exception) {
        return new ZPEBoolean(false);
      }
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "get_table_name";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{119, 121};
    }
  }

  private static final class get_table_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[]{"index"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"number"};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException {
      DatabaseObject database = database(parent);
      try {
        // Uses the same parsing rule as get_table_name, and whatever getMacroTable returns goes
        // through table(), so a null result also becomes false.
        return table(database, database.reportBuilder.getMacroTable(Integer.parseInt(parameters.get("index").toString())));
      } catch (NumberFormatException exception) {
        return new ZPEBoolean(false);
      }
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "get_table";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{125, 121};
    }

    @Override
    public String getReturnObjectType() {
      return "Table";
    }
  }

  /**
   * Unlike the index commands, this one parses nothing, so it has no catch for
   * NumberFormatException.
   */
  private static final class get_table_by_id_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[]{"id"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException {
      DatabaseObject database = database(parent);
      // Only a ZPEString id is passed on as text; any other value type is replaced by null before
      // the lookup, and the builder's answer for a null id decides the result.
      return table(database, database.reportBuilder.getMacroTable(parameters.get("id") instanceof ZPEString
          ? parameters.get("id").toString()
          : null));
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "get_table_by_id";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{125, 121};
    }

    @Override
    public String getReturnObjectType() {
      return "Table";
    }
  }
}
