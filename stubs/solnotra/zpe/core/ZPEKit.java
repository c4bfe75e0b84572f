// Stand-in for the missing ZPE script engine: runs scripts as JavaScript through Rhino and bridges ZPE objects to them.
package solnotra.zpe.core;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaConstructor;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;

import java.util.HashMap;
import java.util.Map;

public class ZPEKit {
  private static ScriptableObject standardObjects;

  public static ZPEFunction getGlobalFunction(ZPERuntimeEnvironment runtime) {
    return runtime.global;
  }

  /** Evaluates one expression or script and returns its value (null for undefined). */
  public static ZPEType runCode(ZPERuntimeEnvironment runtime, String code, Object unused) {
    return interpret(runtime, code, new ZPEType[0], false, null, false);
  }

  /**
   * Runs code with each variable bound by name, the runtime's structures as constructors, the
   * arguments as "args" and print(...) writing to standard output.
   */
  public static ZPEType interpret(ZPERuntimeEnvironment runtime, String code, ZPEType[] args, boolean unused1, Map<String, ZPEType> variables, boolean unused2) {
    return run(runtime, code, "script", args, variables);
  }

  static ZPEType run(ZPERuntimeEnvironment runtime, String code, String sourceName, ZPEType[] args, Map<String, ZPEType> variables) {
    Context cx = enter();
    try {
      Scriptable scope = cx.newObject(standardObjects(cx));
      scope.setPrototype(standardObjects);
      scope.setParentScope(null);
      ScriptableObject.putProperty(scope, "print", new LambdaFunction(scope, "print", 1, (c, s, self, values) -> {
        StringBuilder line = new StringBuilder();
        for (Object value : values) {
          line.append(line.length() == 0 ? "" : " ").append(Context.toString(value));
        }
        System.out.println(line);
        return Undefined.instance;
      }));
      runtime.structures.forEach((name, factory) -> ScriptableObject.putProperty(scope, name,
          new LambdaConstructor(scope, name, 0, (c, s, values) -> (Scriptable) toJs(factory.apply(runtime, runtime.global), scope))));
      ScriptableObject.putProperty(scope, "args", toJs(list(args), scope));
      if (variables != null) {
        variables.forEach((name, value) -> ScriptableObject.putProperty(scope, name, toJs(value, scope)));
      }
      return toZpe(runtime, cx.evaluateString(scope, code, sourceName, 1, null));
    } finally {
      Context.exit();
    }
  }

  static Context enter() {
    Context cx = Context.enter();
    cx.setLanguageVersion(Context.VERSION_ES6);
    cx.setOptimizationLevel(-1);
    return cx;
  }

  // Built once and sealed, then shared as the prototype of every script's own scope.
  private static synchronized ScriptableObject standardObjects(Context cx) {
    if (standardObjects == null) {
      standardObjects = cx.initStandardObjects(null, true);
    }
    return standardObjects;
  }

  private static ZPEList list(ZPEType[] values) {
    ZPEList list = new ZPEList();
    for (ZPEType value : values) {
      list.add(value);
    }
    return list;
  }

  static Object toJs(ZPEType value, Scriptable scope) {
    if (value == null) {
      return null;
    } else if (value instanceof ZPENumber) {
      return ((ZPENumber) value).doubleValue();
    } else if (value instanceof ZPEBoolean) {
      return ((ZPEBoolean) value).toBoolean();
    } else if (value instanceof ZPEList) {
      ZPEList list = (ZPEList) value;
      Object[] items = new Object[list.size()];
      for (int i = 0; i < items.length; i++) {
        items[i] = toJs(list.get(i), scope);
      }
      return Context.getCurrentContext().newArray(scope, items);
    } else if (value instanceof ZPEFunction && ((ZPEFunction) value).function != null) {
      return ((ZPEFunction) value).function;
    } else if (value instanceof ZPEObject) {
      return new ObjectBridge((ZPEObject) value, scope);
    }
    return value.toString();
  }

  static ZPEType toZpe(ZPERuntimeEnvironment runtime, Object value) {
    if (value instanceof Wrapper) {
      value = ((Wrapper) value).unwrap();
    }
    if (value == null || value instanceof Undefined || value == Scriptable.NOT_FOUND) {
      return null;
    } else if (value instanceof ZPEType) {
      return (ZPEType) value;
    } else if (value instanceof Number) {
      return new ZPENumber(((Number) value).doubleValue());
    } else if (value instanceof Boolean) {
      return new ZPEBoolean((Boolean) value);
    } else if (value instanceof CharSequence) {
      return new ZPEString(value.toString());
    } else if (value instanceof Function) {
      return new ZPEFunction(runtime, (Function) value);
    } else if (value instanceof NativeArray) {
      NativeArray array = (NativeArray) value;
      ZPEList list = new ZPEList();
      for (int i = 0; i < array.getLength(); i++) {
        list.add(toZpe(runtime, array.get(i, array)));
      }
      return list;
    }
    return new ZPEString(Context.toString(value));
  }

  /** A ZPE object as scripts see it: its native methods as functions, its internal objects as properties. */
  private static final class ObjectBridge extends ScriptableObject implements Wrapper {
    private final ZPEObject object;

    ObjectBridge(ZPEObject object, Scriptable scope) {
      super(scope, getObjectPrototype(scope));
      this.object = object;
    }

    @Override
    public String getClassName() {
      return object.getName();
    }

    @Override
    public Object unwrap() {
      return object;
    }

    @Override
    public Object getDefaultValue(Class<?> hint) {
      return object.toString();
    }

    @Override
    public boolean has(String name, Scriptable start) {
      return object instanceof ZPEStructure && (((ZPEStructure) object).getStaticNativeMethods().containsKey(name)
          || ((ZPEStructure) object).getInternalObjects().containsKey(name)) || super.has(name, start);
    }

    @Override
    public Object get(String name, Scriptable start) {
      Object member = member(name);
      return member != NOT_FOUND ? member : super.get(name, start);
    }

    private Object member(String name) {
      if (!(object instanceof ZPEStructure)) {
        return NOT_FOUND;
      }
      ZPEStructure structure = (ZPEStructure) object;
      ZPEVariable variable = structure.getStaticNativeMethods().get(name);
      if (variable != null) {
        return new LambdaFunction(getParentScope(), name, variable.method.getParameterNames().length, (c, s, self, args) -> call(variable.method, args));
      }
      var factory = structure.getInternalObjects().get(name);
      return factory == null ? NOT_FOUND : toJs(factory.apply(object.getRuntime(), object), getParentScope());
    }

    // Positional arguments go under the declared names; omitted trailing ones stay absent.
    private Object call(ZPEObjectNativeMethod method, Object[] args) {
      HashMap<String, ZPEType> parameters = new HashMap<>();
      String[] names = method.getParameterNames();
      for (int i = 0; i < Math.min(names.length, args.length); i++) {
        if (args[i] != Undefined.instance) {
          parameters.put(names[i], toZpe(object.getRuntime(), args[i]));
        }
      }
      try {
        return toJs(method.run(parameters, object), getParentScope());
      } catch (ZPERuntimeException | ExitHalt | IncorrectDataTypeException e) {
        throw Context.reportRuntimeError(method.getName() + ": " + e.getMessage());
      }
    }
  }
}
