/*
 * Exposes the details of a table change to macro scripts as a script object named Event. Its six
 * no-argument methods return the table name, column name, row UUID, row number, old value and new
 * value. Values are captured as strings at construction, and one shared method map serves every
 * instance, with each method reading its field from the object it is invoked on.
 */
package solnotra.etraxion.reporting;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.util.HashMap;
import java.util.Map;

final class MacroEventObject extends ZPEStructure {
    private final String tableName;
    private final String columnName;
    private final String rowUuid;
    private final int row;
    private final String oldValue;
    private final String newValue;

    MacroEventObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent,
                    String tableName, String columnName, String rowUuid,
                    int row, Object oldValue, Object newValue) {
        super(runtime, parent, "Event");
        this.tableName = safe(tableName);
        this.columnName = safe(columnName);
        this.rowUuid = safe(rowUuid);
        this.row = row;
        this.oldValue = safe(oldValue);
        this.newValue = safe(newValue);
    }

    /**
     * Null becomes an empty string so scripts never see a missing value; any other object is
     * reduced to its toString form, which is how old and new cell values reach scripts as text.
     */
    private static String safe(Object value) {
        return value == null ? "" : value.toString();
    }

    private enum Value { TABLE, COLUMN, UUID, ROW, OLD, NEW }

    /**
     * Holder class: the six method objects and their map are built once and shared by all events,
     * since each method gets its data from the parent passed to run rather than from its own
     * state.
     */
    private static final class Methods {
        static final ValueMethod TABLE = new ValueMethod("table_name", Value.TABLE);
        static final ValueMethod COLUMN = new ValueMethod("column_name", Value.COLUMN);
        static final ValueMethod UUID = new ValueMethod("row_uuid", Value.UUID);
        static final ValueMethod ROW = new ValueMethod("row", Value.ROW);
        static final ValueMethod OLD = new ValueMethod("old_value", Value.OLD);
        static final ValueMethod NEW = new ValueMethod("new_value", Value.NEW);
        static final Map<String, ZPEVariable> ALL = MacroEventObject.createNativeMethods(
                TABLE, COLUMN, UUID, ROW, OLD, NEW);
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        return Methods.ALL;
    }

    /**
     * Each instance ties one script-visible name to one Value, and the switch in run picks the
     * matching field.
     */
    private static final class ValueMethod implements ZPEObjectNativeMethod {
        private final String name;
        private final Value value;

        ValueMethod(String name, Value value) {
            this.name = name;
            this.value = value;
        }

        @Override public String[] getParameterNames() { return new String[0]; }
        @Override public String[] getParameterTypes() { return new String[0]; }

        @Override
        public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent)
                throws ZPERuntimeException, ExitHalt {
            // The cast depends on the runtime invoking the method on a MacroEventObject, the
            // object whose getStaticNativeMethods supplies this map.
            final MacroEventObject event = (MacroEventObject) parent;
            return switch (value) {
                case TABLE -> new ZPEString(event.tableName);
                case COLUMN -> new ZPEString(event.columnName);
                case UUID -> new ZPEString(event.rowUuid);
                // row is the only numeric result; returnTypes below gives it a different type code
                // from the string-returning methods.
                case ROW -> new ZPENumber(event.row);
                case OLD -> new ZPEString(event.oldValue);
                case NEW -> new ZPEString(event.newValue);
            };
        }

        @Override public int getRequiredPermissionLevel() { return 0; }
        @Override public String getName() { return name; }
        @Override public byte[] returnTypes() { return value == Value.ROW ? new byte[]{120} : new byte[]{119}; }
    }
}
