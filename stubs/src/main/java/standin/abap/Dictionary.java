// Stand-in for the ABAP system's dictionary: structures, table types and function interfaces from dictionary.txt in its data folder.
package standin.abap;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.Settings;

/**
 * dictionary.txt holds blocks; a block starts at the line's first column, its lines are indented,
 * and # starts a comment:
 * <pre>
 * structure NAME                     then one line per field: FIELD TYPE
 * table NAME TYPE                    a table type and its line type
 * function NAME [basxml]             then one line per parameter: import|export|changing|tables NAME TYPE [optional]
 *                                    and exception NAME
 * (structure, table and function headers may end with "inconsistent": the kernel then reports a dictionary mismatch)
 * class NAME [extends PARENT] [implements INTERFACE...]
 *                                    then one line per attribute: public|protected|private
 *                                    instance|static|constant NAME TYPE [readonly], TYPE also "ref CLASS"
 * </pre>
 * TYPE is an ABAP type letter with its length where it has one (C and N: characters, X and P:
 * bytes) and the decimals of P, e.g. "C 30", "P 8 2", "D", "I", "g"; or the name of a structure or
 * table type. Letters: C N D T X P I s (INT2) b (INT1) F a (DECFLOAT16) e (DECFLOAT34) g (STRING)
 * y (XSTRING). Structure references become u (flat) or v (deep), table types h.
 * Offsets and lengths are computed for the non-Unicode and the Unicode layout (characters take 1
 * or 2 bytes; numbers align to their size, references take 8 bytes, structures align to their
 * strictest component and are padded to it; STRING and XSTRING take 8 bytes aligned to 4, as the
 * runtime's own layouts of the dictionary's records have them).
 */
public class Dictionary {

  /** A typed element: a structure field, the line of a table type or a function parameter. */
  public static class Element {
    public final String name;
    public char type;
    /** The referenced structure or table type, else null. */
    public final String typeName;
    public final int length;
    public final int decimals;
    /** Function parameters: I import, E export, C changing, T tables, X exception. */
    public char paramClass;
    public boolean optional;
    public int nucLength, ucLength, nucOffset, ucOffset, nucAlign, ucAlign;

    Element(String name, String[] t, int from) {
      this.name = name;
      // The letter 8 of the ABAP type INT8 is not among these letters, so a type "8" is taken as a
      // type name, and layout then fails with "unknown type 8" instead of giving an 8-byte
      // integer.
      boolean letter = t[from].length() == 1 && "CNDTXPIsbFaegy".indexOf(t[from].charAt(0)) >= 0;
      type = letter ? t[from].charAt(0) : 'u';
      typeName = letter ? null : t[from];
      length = t.length > from + 1 ? Integer.parseInt(t[from + 1]) : 0;
      decimals = t.length > from + 2 ? Integer.parseInt(t[from + 2]) : 0;
    }
  }

  /** A structure (fields) or a table type (line). */
  public static class Type {
    public final String name;
    public final List<Element> fields = new ArrayList<Element>();
    public Element line;
    public int nucLength, ucLength, nucAlign = 1, ucAlign = 1;
    public boolean deep;
    private boolean laidOut;

    Type(String name) {
      this.name = name;
    }
  }

  public static class Function {
    public final String name;
    public final boolean basXml;
    public final List<Element> parameters = new ArrayList<Element>();

    Function(String name, boolean basXml) {
      this.name = name;
      this.basXml = basXml;
    }
  }

  /** A class (for SEO_GET_CLIF_REMOTE) with its own attributes. */
  public static class ClassDef {
    public final String name;
    public String parent;
    public final List<String> interfaces = new ArrayList<String>();
    public final List<Attribute> attributes = new ArrayList<Attribute>();

    ClassDef(String name) {
      this.name = name;
    }
  }

  /** An attribute of a class: element (null for an object reference) or the referenced class. */
  public static class Attribute {
    public final String name;
    /** 0 private, 1 protected, 2 public */
    public final int visibility;
    /** 0 instance, 1 static, 2 constant */
    public final int kind;
    public final boolean readOnly;
    public final Element element;
    public final String refClass;

    Attribute(String[] t) {
      visibility = Arrays.asList("private", "protected", "public").indexOf(t[0]);
      kind = Arrays.asList("instance", "static", "constant").indexOf(t[1]);
      name = t[2];
      readOnly = t[t.length - 1].equals("readonly");
      refClass = t[3].equals("ref") ? t[4] : null;
      element = refClass != null ? null : new Element(name, readOnly ? Arrays.copyOf(t, t.length - 1) : t, 3);
      if (visibility < 0 || kind < 0) {
        throw new IllegalArgumentException("dictionary.txt: bad attribute " + Arrays.toString(t));
      }
    }
  }

  private static final List<String> PARAMETER_KINDS = Arrays.asList("import", "export", "changing", "tables");
  private static Dictionary local;

  protected final Map<String, Type> types = new LinkedHashMap<String, Type>();
  protected final Map<String, Function> functions = new LinkedHashMap<String, Function>();
  protected final Map<String, ClassDef> classes = new LinkedHashMap<String, ClassDef>();
  /** Structures, table types and functions whose runtime object differs from the dictionary's. */
  public final Set<String> inconsistent = new HashSet<String>();

  /** The data folder of the setting standin.abap.data. */
  public static File folder() {
    String name = Settings.get("standin.abap.data", null);
    if (name == null) {
      throw new IllegalStateException("the setting standin.abap.data is not set");
    }
    return new File(name);
  }

  /** The dictionary of the in-process system, read once from the data folder. */
  public static synchronized Dictionary local() {
    if (local == null) {
      local = new Dictionary(folder());
    }
    return local;
  }

  public Dictionary(File folder) {
    List<String> lines;
    try {
      lines = Files.readAllLines(new File(folder, "dictionary.txt").toPath(), StandardCharsets.UTF_8);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    Type type = null;
    Function function = null;
    ClassDef classDef = null;
    for (String line : lines) {
      int hash = line.indexOf('#');
      String[] t = (hash < 0 ? line : line.substring(0, hash)).trim().split("\\s+");
      if (t[0].isEmpty()) {
        continue;
      }
      if (!Character.isWhitespace(line.charAt(0))) {
        if (t[t.length - 1].equals("inconsistent")) {
          inconsistent.add(t[1]);
          t = Arrays.copyOf(t, t.length - 1);
        }
        type = null;
        function = null;
        classDef = null;
        if (t[0].equals("structure")) {
          types.put(t[1], type = new Type(t[1]));
        } else if (t[0].equals("table")) {
          Type table = new Type(t[1]);
          table.line = new Element("", t, 2);
          types.put(t[1], table);
        } else if (t[0].equals("function")) {
          functions.put(t[1], function = new Function(t[1], t.length > 2 && t[2].equals("basxml")));
        } else if (t[0].equals("class")) {
          classes.put(t[1], classDef = new ClassDef(t[1]));
          List<String> rest = Arrays.asList(t).subList(2, t.length);
          int implementing = rest.indexOf("implements");
          classDef.parent = rest.indexOf("extends") >= 0 ? rest.get(rest.indexOf("extends") + 1) : null;
          if (implementing >= 0) {
            classDef.interfaces.addAll(rest.subList(implementing + 1, rest.size()));
          }
        } else {
          throw new IllegalArgumentException("dictionary.txt: unknown block " + line);
        }
      } else if (classDef != null) {
        classDef.attributes.add(new Attribute(t));
      } else if (type != null) {
        type.fields.add(new Element(t[0], t, 1));
      } else if (function != null && t[0].equals("exception")) {
        Element e = new Element(t[1], new String[] {"C"}, 0);
        e.paramClass = 'X';
        function.parameters.add(e);
      } else if (function != null && PARAMETER_KINDS.contains(t[0])) {
        boolean optional = t[t.length - 1].equals("optional");
        Element e = new Element(t[1], optional ? Arrays.copyOf(t, t.length - 1) : t, 2);
        e.paramClass = "IECT".charAt(PARAMETER_KINDS.indexOf(t[0]));
        e.optional = optional;
        function.parameters.add(e);
      } else {
        throw new IllegalArgumentException("dictionary.txt: line outside of a block or unknown: " + line);
      }
    }
    for (Type each : types.values()) {
      layout(each);
    }
    for (Function each : functions.values()) {
      for (Element e : each.parameters) {
        layout(e);
      }
    }
    for (ClassDef each : classes.values()) {
      for (Attribute a : each.attributes) {
        if (a.element != null) {
          layout(a.element);
        }
      }
    }
  }

  /** The structure or table type, or null. */
  public Type type(String name) {
    return types.get(name);
  }

  public Function function(String name) {
    return functions.get(name);
  }

  /** The class, or null. */
  public ClassDef classDef(String name) {
    return classes.get(name);
  }

  private void layout(Type type) {
    if (type.laidOut) {
      return;
    }
    type.laidOut = true;
    if (type.line != null) {
      layout(type.line);
      return;
    }
    int nuc = 0;
    int uc = 0;
    for (Element f : type.fields) {
      layout(f);
      f.nucOffset = align(nuc, f.nucAlign);
      f.ucOffset = align(uc, f.ucAlign);
      nuc = f.nucOffset + f.nucLength;
      uc = f.ucOffset + f.ucLength;
      type.nucAlign = Math.max(type.nucAlign, f.nucAlign);
      type.ucAlign = Math.max(type.ucAlign, f.ucAlign);
      type.deep |= "gyhv".indexOf(f.type) >= 0;
    }
    type.nucLength = align(nuc, type.nucAlign);
    type.ucLength = align(uc, type.ucAlign);
  }

  private void layout(Element e) {
    if (e.typeName != null) {
      Type t = types.get(e.typeName);
      if (t == null) {
        throw new IllegalArgumentException("dictionary.txt: unknown type " + e.typeName);
      }
      layout(t);
      if (t.line != null) {
        e.type = 'h';
        size(e, 8, 8, 8, 8);
      } else {
        e.type = t.deep ? 'v' : 'u';
        size(e, t.nucLength, t.nucAlign, t.ucLength, t.ucAlign);
      }
      return;
    }
    int fixed = "bsIFaegy".indexOf(e.type);
    if (fixed >= 0) {
      int n = new int[] {1, 2, 4, 8, 8, 16, 8, 8}[fixed];
      int a = e.type == 'g' || e.type == 'y' ? 4 : n;
      size(e, n, a, n, a);
    } else if (e.type == 'X' || e.type == 'P') {
      size(e, e.length, 1, e.length, 1);
    } else {
      int chars = e.type == 'D' ? 8 : e.type == 'T' ? 6 : e.length;
      size(e, chars, 1, 2 * chars, 2);
    }
  }

  private static void size(Element e, int nucLength, int nucAlign, int ucLength, int ucAlign) {
    e.nucLength = nucLength;
    e.nucAlign = nucAlign;
    e.ucLength = ucLength;
    e.ucAlign = ucAlign;
  }

  private static int align(int offset, int alignment) {
    return (offset + alignment - 1) / alignment * alignment;
  }
}
