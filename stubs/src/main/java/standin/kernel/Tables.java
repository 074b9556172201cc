// Stand-in for the kernel's reads of the local ABAP system's dictionary and RFC destination table (JTSRepository's and VMCContext's natives).
package standin.kernel;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import standin.abap.DestinationTable;
import standin.abap.Dictionary;

/**
 * The transfer container is the runtime's own class, so its fields are set by reflection: new
 * parallel arrays, one index per element, and the two record lengths.
 */
final class Tables {

  /** The kernel type code of an ABAP type letter is its position here; a letter not found gives -1. */
  private static final String TYPE_CODES = "CDPTXhNFIsb...uv...gy..ae";

  private Tables() {
  }

  static int nativeInitializer() {
    Dictionary.local();
    return 0;
  }

  /** 0 OK, 1 no such function, 6 dictionary mismatch, 8 internal error. */
  static int getFunctionInterface(String functionName, Object container) {
    Dictionary d = Dictionary.local();
    Dictionary.Function f = d.function(functionName);
    return f == null ? 1 : d.inconsistent.contains(functionName) ? 6
        : fill(container, f.parameters, f.basXml ? 1 : 0, 0, 8);
  }

  /** 0 OK, 1 unknown type, 2 not a structure, 5 dictionary mismatch, 6 internal error. */
  static int getStructureDefinition(String structureName, Object container) {
    Dictionary d = Dictionary.local();
    Dictionary.Type t = d.type(structureName);
    return t == null ? 1 : t.line != null ? 2 : d.inconsistent.contains(structureName) ? 5
        : fill(container, t.fields, t.nucLength, t.ucLength, 6);
  }

  /** 0 OK, 1 unknown type, 2 not a table type, 5 dictionary mismatch, 6 internal error; entry 0 is the line type. */
  static int getTableDefinition(String tableName, Object container) {
    Dictionary d = Dictionary.local();
    Dictionary.Type t = d.type(tableName);
    return t == null ? 1 : t.line == null ? 2 : d.inconsistent.contains(tableName) ? 5
        : fill(container, Collections.singletonList(t.line), t.line.nucLength, t.line.ucLength, 6);
  }

  static int nativeReadRfcDestination(String destinationName, String[] result) {
    String[] options = DestinationTable.local().read(destinationName);
    if (options == null) {
      return 1;
    }
    System.arraycopy(options, 0, result, 0, Math.min(options.length, result.length));
    return 0;
  }

  private static int fill(Object container, List<Dictionary.Element> elements, int length, int ucLength,
      int internalError) {
    int n = elements.size();
    String[] name = new String[n];
    String[] tabname = new String[n];
    byte[] type = new byte[n];
    byte[] decimals = new byte[n];
    byte[] flags = new byte[n];
    boolean[] isTable = new boolean[n];
    int[] nucLength = new int[n];
    int[] ucLengths = new int[n];
    int[] nucOffset = new int[n];
    int[] ucOffset = new int[n];
    for (int i = 0; i < n; i++) {
      Dictionary.Element e = elements.get(i);
      name[i] = e.name;
      tabname[i] = e.typeName == null ? "" : e.typeName;
      type[i] = (byte) TYPE_CODES.indexOf(e.type);
      decimals[i] = (byte) e.decimals;
      int kind = "IECTX".indexOf(e.paramClass);
      flags[i] = (byte) ((kind < 0 ? 0 : 2 << kind) | (e.optional ? 1 : 0));
      isTable[i] = e.type == 'h' || e.paramClass == 'T';
      nucLength[i] = e.nucLength;
      ucLengths[i] = e.ucLength;
      nucOffset[i] = e.nucOffset;
      ucOffset[i] = e.ucOffset;
    }
    try {
      set(container, "name", name);
      set(container, "tabname", tabname);
      set(container, "type", type);
      set(container, "decimals", decimals);
      set(container, "flags", flags);
      set(container, "isTable", isTable);
      set(container, "nucLength", nucLength);
      set(container, "ucLength", ucLengths);
      set(container, "nucOffset", nucOffset);
      set(container, "ucOffset", ucOffset);
      set(container, "tabLength", length);
      set(container, "unicodeTabLength", ucLength);
      return 0;
    } catch (ReflectiveOperationException ex) {
      Cpic.error(internalError, ex.toString());
      return internalError;
    }
  }

  private static void set(Object container, String field, Object value) throws ReflectiveOperationException {
    Field f = container.getClass().getDeclaredField(field);
    f.setAccessible(true);
    f.set(container, value);
  }
}
