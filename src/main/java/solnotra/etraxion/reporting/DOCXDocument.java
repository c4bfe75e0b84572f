/*
 * Wraps an Apache POI Word document as a script object with two native methods. add_paragraph
 * appends text, and save writes the whole document to a file path. Each native method recovers the
 * underlying document through getDocument, which checks that the calling object is a DOCXDocument.
 * The method table is built once and shared by every instance.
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
import solnotra.zpe.core.types.ZPEBoolean;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Script-facing "DOCX" structure. Paragraphs are added to an in-memory Word document, which save
 * writes out. The document stays open, so more paragraphs can follow a save.
 */
public class DOCXDocument extends ZPEStructure {
  /**
   * Each script object owns its own document for its whole life, and save writes everything added
   * up to that point.
   */
  private final XWPFDocument document = new XWPFDocument();

  DOCXDocument(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
    super(runtime, parent, "DOCX");
  }

  /**
   * This nested holder class is initialised on first access, so the shared method map is built
   * once, the first time getStaticNativeMethods runs.
   */
  private static final class Methods {
    static final Map<String, ZPEVariable> ALL = createNativeMethods(
        new add_paragraph_Command(),
        new save_Command());
  }

  @Override
  protected Map<String, ZPEVariable> getStaticNativeMethods() {
    return Methods.ALL;
  }

  private static XWPFDocument getDocument(ZPEObject object) throws ZPERuntimeException {
    // The pattern match both checks the type and binds it. Any other object type gets a runtime
    // error in the script instead of a ClassCastException.
    if (!(object instanceof DOCXDocument docx)) {
      throw new ZPERuntimeException("A DOCX method was called without a DOCX object.");
    }
    return docx.document;
  }

  private static final class add_paragraph_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[]{"text"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      // Each call creates a new paragraph holding one run, with the text argument converted
      // through toString.
      getDocument(parent).createParagraph().createRun().setText(parameters.get("text").toString());
      // The script always gets true here. A failure can only surface as the exception thrown by
      // getDocument.
      return new ZPEBoolean(true);
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "add_paragraph";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
    }
  }

  private static final class save_Command implements ZPEObjectNativeMethod {
    @Override
    public String[] getParameterNames() {
      return new String[]{"filename"};
    }

    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }

    @Override
    public ZPEType run(HashMap<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException, ExitHalt {
      XWPFDocument document = getDocument(parent);
      // FileOutputStream replaces any existing file at that path, and try-with-resources closes
      // the stream even when writing fails.
      try (FileOutputStream out = new FileOutputStream(parameters.get("filename").toString())) {
        // The document itself is not closed, so add_paragraph and save can still be called
        // afterwards.
        document.write(out);
      } catch (IOException e) {
        // Any IOException, including one from opening the path, becomes false for the script
        // instead of an error.
        return new ZPEBoolean(false);
      }
      return new ZPEBoolean(true);
    }

    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }

    @Override
    public String getName() {
      return "save";
    }

    @Override
    public byte[] returnTypes() {
      return new byte[]{121};
    }
  }
}
