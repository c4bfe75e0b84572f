// Stand-in for the missing ZPE script engine: a script (JavaScript) function that Java code can call.
package solnotra.zpe.core;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import solnotra.zpe.core.interfaces.ZPEType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZPEFunction extends ZPEObject {
  final Function function;
  private final List<String> parameters = new ArrayList<>();
  private final Map<String, ZPEType> values = new HashMap<>();

  ZPEFunction(ZPERuntimeEnvironment runtime, Function function) {
    super(runtime, "function");
    this.function = function;
    if (function instanceof NativeFunction) {
      try {
        // Rhino keeps the declared names behind protected accessors.
        Method count = NativeFunction.class.getDeclaredMethod("getParamCount");
        Method name = NativeFunction.class.getDeclaredMethod("getParamOrVarName", int.class);
        count.setAccessible(true);
        name.setAccessible(true);
        for (int i = 0; i < (int) count.invoke(function); i++) {
          parameters.add((String) name.invoke(function, i));
        }
      } catch (ReflectiveOperationException ignored) {
      }
    }
  }

  public List<String> getParameterNames() {
    return parameters;
  }

  public void addParameter(String name, byte type) {
    parameters.add(name);
  }

  public void setParameter(String name, ZPEType value) {
    values.put(name, value);
  }

  /** Calls the function with the set values, passed by position in parameter order. */
  public ZPEType run() {
    if (function == null) {
      return null;
    }
    Context cx = ZPEKit.enter();
    try {
      Scriptable scope = ScriptableObject.getTopLevelScope(function);
      Object[] args = new Object[parameters.size()];
      for (int i = 0; i < args.length; i++) {
        args[i] = ZPEKit.toJs(values.get(parameters.get(i)), scope);
      }
      return ZPEKit.toZpe(getRuntime(), function.call(cx, scope, scope, args));
    } finally {
      Context.exit();
    }
  }
}
