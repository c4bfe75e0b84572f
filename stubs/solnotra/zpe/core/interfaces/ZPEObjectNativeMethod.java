// Stand-in for the missing ZPE script engine: a Java method that scripts call on a structure as obj.getName()(...).
package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.exceptions.IncorrectDataTypeException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;

import java.util.HashMap;

public interface ZPEObjectNativeMethod {
  /** Positional script arguments are stored in run's map under these names, in order. */
  String[] getParameterNames();

  String[] getParameterTypes();

  ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt, IncorrectDataTypeException;

  int getRequiredPermissionLevel();

  String getName();

  byte[] returnTypes();

  default String getReturnObjectType() {
    return null;
  }
}
