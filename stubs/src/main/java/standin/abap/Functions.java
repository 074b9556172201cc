// Stand-in for the ABAP system's function modules: a few application functions and the dictionary functions the runtime's repository calls.
package standin.abap;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each function works on the values of its parameters by name (see Codec for the value types):
 * imports, changing parameters and tables come in, exports, changing parameters and tables go
 * out. The dictionary functions describe the stand-in's own Dictionary: lengths and offsets in
 * the layout the caller asks for (UCLEN 1 non-Unicode, 2 Unicode) or that of the connection.
 */
final class Functions {

  private static final String LETTERS = "CNDTXPIsbFgyaeuvh";
  private static final String[] DATATYPES = {"CHAR", "NUMC", "DATS", "TIMS", "RAW", "DEC", "INT4", "INT2", "INT1",
      "FLTP", "STRG", "RSTR", "DF16_RAW", "DF34_RAW", "STRU", "STRU", "TTYP"};

  private final AbapSystem system;
  private final Dictionary dictionary;

  Functions(AbapSystem system) {
    this.system = system;
    dictionary = system.dictionary;
  }

  @SuppressWarnings("unchecked")
  void run(Connection session, String name, Map<String, Object> p) throws AbapSystem.AbapException {
    if (name.equals("RFC_PING")) {
      return;
    } else if (name.equals("STFC_CONNECTION")) {
      p.put("ECHOTEXT", p.get("REQUTEXT"));
      p.put("RESPTEXT", "Stand-in ABAP system " + system.get("sysid") + ", release " + system.get("release")
          + ", client " + session.client + ", user " + session.user + ", "
          + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    } else if (name.equals("Z_STANDIN_STRUCTURE")) {
      Map<String, Object> in = (Map<String, Object>) p.get("IMPORTSTRUCT");
      List<Object> rows = (List<Object>) p.get("VALUES");
      rows.add(in);
      p.put("ECHOSTRUCT", in);
      p.put("RESPTEXT", rows.size() + " rows in VALUES, the last with TEXT " + in.get("TEXT"));
    } else if (name.equals("Z_STANDIN_ORDER_CHECK")) {
      checkOrder(p);
    } else if (name.equals("Z_STANDIN_COUNTER")) {
      Integer step = (Integer) p.get("STEP");
      Integer value = (Integer) session.context.get("COUNTER");
      value = (value == null ? 0 : value) + (step == null ? 1 : step);
      session.context.put("COUNTER", value);
      p.put("VALUE", value);
    } else if (name.equals("RFC_GET_FUNCTION_INTERFACE")) {
      Dictionary.Function f = function(p.get("FUNCNAME"));
      int layout = "X".equals(p.get("NONE_UNICODE_LENGTH")) ? 0 : 1;
      List<Object> rows = new ArrayList<Object>();
      for (Dictionary.Element e : f.parameters) {
        rows.add(parameter(e, rows.size() + 1, layout));
      }
      p.put("PARAMS", rows);
      p.put("REMOTE_BASXML_SUPPORTED", f.basXml ? "X" : "");
    } else if (name.equals("DDIF_FIELDINFO_GET")) {
      byte[] uclen = (byte[]) p.get("UCLEN");
      fieldInfo(p, uclen == null || uclen[0] == 0 ? session.codec.layout : uclen[0] - 1);
    } else if (name.equals("RFC_METADATA_GET")) {
      metadata(p, session.codec.layout);
    } else if (name.equals("SEO_GET_CLIF_REMOTE")) {
      classInfo(p);
    } else {
      throw new IllegalStateException("Function module \"" + name + "\" is not implemented in system " + system.get("sysid"));
    }
  }

  @SuppressWarnings("unchecked")
  private void checkOrder(Map<String, Object> p) throws AbapSystem.AbapException {
    Map<String, Object> order = (Map<String, Object>) p.get("ORDER");
    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>((List<Map<String, Object>>) order.get("ITEMS"));
    if (items.isEmpty()) {
      throw new AbapSystem.AbapException("NO_ITEMS", "Order " + order.get("ORDERNO") + " has no items");
    }
    BigDecimal total = BigDecimal.ZERO;
    for (Map<String, Object> item : items) {
      BigDecimal quantity = (BigDecimal) item.get("QUANTITY");
      if (quantity.signum() <= 0) {
        throw new AbapSystem.AbapException("INVALID_QUANTITY", "Item " + item.get("ITEMNO") + " has the quantity " + quantity);
      }
      total = total.add(quantity.multiply((BigDecimal) item.get("PRICE")));
    }
    Collections.sort(items, new Comparator<Map<String, Object>>() {
      public int compare(Map<String, Object> a, Map<String, Object> b) {
        return ((BigDecimal) a.get("PRICE")).compareTo((BigDecimal) b.get("PRICE"));
      }
    });
    p.put("TOTAL", total.setScale(2, BigDecimal.ROUND_HALF_UP));
    p.put("ITEM_COUNT", items.size());
    p.put("SORTED_ITEMS", items);
    p.put("STATUS", "CHECKED");
  }

  private Dictionary.Function function(Object name) throws AbapSystem.AbapException {
    Dictionary.Function f = dictionary.function(String.valueOf(name));
    if (f == null) {
      throw new AbapSystem.AbapException("FU_NOT_FOUND", "Function module " + name + " not found");
    }
    return f;
  }

  /** A row of RFC_FUNINT / RFC_METADATA_PARAMS describing a parameter. */
  private Map<String, Object> parameter(Dictionary.Element e, int position, int layout) {
    Map<String, Object> r = new LinkedHashMap<String, Object>();
    boolean exception = e.paramClass == 'X';
    Dictionary.Type row = e.paramClass == 'T' && e.typeName != null ? rowType(e) : null;
    r.put("PARAMCLASS", String.valueOf(e.paramClass));
    r.put("PARAMETER", e.name);
    r.put("TABNAME", exception ? "" : row != null ? row.name : typeName(e));
    r.put("EXID", exception ? "" : e.paramClass == 'T' ? "h" : String.valueOf(e.type));
    r.put("POSITION", position);
    r.put("INTLENGTH", row != null ? (layout == 1 ? row.ucLength : row.nucLength) : layout == 1 ? e.ucLength : e.nucLength);
    r.put("DECIMALS", e.decimals);
    r.put("PARAMTEXT", exception ? e.name : "");
    r.put("OPTIONAL", e.optional ? "X" : "");
    return r;
  }

  private Dictionary.Type rowType(Dictionary.Element e) {
    Dictionary.Type t = dictionary.type(e.typeName);
    return t.line != null && t.line.typeName != null ? dictionary.type(t.line.typeName) : t;
  }

  /** The referenced type, else the built-in type's name as the repository knows it (C, I, STRING ...). */
  private static String typeName(Dictionary.Element e) {
    return e.typeName != null ? e.typeName : e.type == 'g' ? "STRING" : e.type == 'y' ? "XSTRING"
        : e.type == 'a' ? "DECFLOAT16" : e.type == 'e' ? "DECFLOAT34" : String.valueOf(e.type);
  }

  private static String compType(Dictionary.Element e) {
    return e.type == 'u' || e.type == 'v' ? "S" : e.type == 'h' ? "L" : "E";
  }

  private void fieldInfo(Map<String, Object> p, int layout) throws AbapSystem.AbapException {
    String name = String.valueOf(p.get("TABNAME"));
    Dictionary.Type t = dictionary.type(name);
    if (t == null) {
      throw new AbapSystem.AbapException("NOT_FOUND", "Type " + name + " not found");
    }
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    List<Object> descriptions = new ArrayList<Object>();
    Set<String> described = new LinkedHashSet<String>();
    if (t.line == null) {
      flatten(rows, name, t, 0, "", layout);
    }
    Map<String, Object> x030l = new LinkedHashMap<String, Object>();
    x030l.put("TABNAME", name);
    x030l.put("TABLEN", layout == 1 ? t.ucLength : t.nucLength);
    x030l.put("FLDCNT", rows.size());
    x030l.put("TABTYPE", t.line != null ? "L" : "I");
    x030l.put("UNICODELG", layout + 1);
    String lfieldname = p.get("LFIELDNAME") == null ? "" : p.get("LFIELDNAME").toString();
    if (lfieldname.length() > 0) {
      for (Map<String, Object> r : rows) {
        if (lfieldname.equals(r.get("LFIELDNAME"))) {
          p.put("DFIES_WA", r);
        }
      }
      if (p.get("DFIES_WA") == null) {
        throw new AbapSystem.AbapException("NOT_FOUND", "Field " + lfieldname + " of " + name + " not found");
      }
    } else if (t.line == null) {
      int flag3 = 0;
      for (Dictionary.Element f : t.fields) {
        flag3 |= f.type == 'u' || f.type == 'v' ? 1 : 0;
      }
      x030l.put("FLAG3", new byte[] {(byte) (flag3 | (t.deep ? 2 : 0))});
      describe(rows, layout, described, descriptions);
      p.put("DFIES_TAB", rows);
      p.put("DDOBJTYPE", "INTTAB");
    } else {
      x030l.put("TABLEN", layout == 1 ? t.line.ucLength : t.line.nucLength);
      p.put("DFIES_WA", lineRow(t, layout));
      if (t.line.typeName != null) {
        described.add(name);
        describeStructure(t.line.typeName, layout, described, descriptions);
      }
      p.put("DDOBJTYPE", "TTYP");
    }
    p.put("X030L_WA", x030l);
    p.put("LINES_DESCR", descriptions);
  }

  /**
   * The DFIES rows of a structure: one per field, the fields of a nested structure right after
   * it with its name and "-" in front of theirs, offsets counted from the outermost structure.
   */
  private void flatten(List<Map<String, Object>> rows, String table, Dictionary.Type t, int base, String prefix, int layout) {
    for (Dictionary.Element f : t.fields) {
      int offset = base + (layout == 1 ? f.ucOffset : f.nucOffset);
      Map<String, Object> r = dfies(table, f, offset, layout, compType(f));
      r.put("POSITION", rows.size() + 1);
      r.put("LFIELDNAME", prefix + f.name);
      rows.add(r);
      if (f.type == 'u' || f.type == 'v') {
        flatten(rows, table, dictionary.type(f.typeName), offset, prefix + f.name + "-", layout);
      }
    }
  }

  private Map<String, Object> dfies(String table, Dictionary.Element f, int offset, int layout, String compType) {
    Map<String, Object> r = new LinkedHashMap<String, Object>();
    int chars = f.type == 'P' ? 2 * f.nucLength - 1 : f.nucLength;
    r.put("TABNAME", table);
    r.put("FIELDNAME", f.name);
    r.put("POSITION", 1);
    r.put("OFFSET", offset);
    r.put("ROLLNAME", f.typeName == null ? "" : f.typeName);
    r.put("LENG", chars);
    r.put("INTLEN", layout == 1 ? f.ucLength : f.nucLength);
    r.put("OUTPUTLEN", chars);
    r.put("DECIMALS", f.decimals);
    r.put("DATATYPE", DATATYPES[LETTERS.indexOf(f.type)]);
    r.put("INTTYPE", String.valueOf(f.type));
    r.put("COMPTYPE", compType);
    // Only these columns are filled. Rows from an ABAP system also carry texts such as FIELDTEXT
    // and flags such as KEYFLAG, which stay unset in this stub.
    return r;
  }

  /** The single row describing the line of a table type. */
  private Map<String, Object> lineRow(Dictionary.Type table, int layout) {
    return dfies(table.name, table.line, 0, layout, "T");
  }

  /** LINES_DESCR: each table type the rows refer to (TTYP, its line row) and its line structure (STRU, its rows). */
  private void describe(List<Map<String, Object>> rows, int layout, Set<String> described, List<Object> descriptions) {
    for (Map<String, Object> r : rows) {
      String name = String.valueOf(r.get("ROLLNAME"));
      if ("L".equals(r.get("COMPTYPE")) && described.add(name)) {
        Dictionary.Type table = dictionary.type(name);
        descriptions.add(description(name, "TTYP", Collections.singletonList(lineRow(table, layout))));
        if (table.line.typeName != null) {
          describeStructure(table.line.typeName, layout, described, descriptions);
        }
      }
    }
  }

  private void describeStructure(String name, int layout, Set<String> described, List<Object> descriptions) {
    Dictionary.Type line = dictionary.type(name);
    if (line.line == null && described.add(name)) {
      List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
      flatten(fields, name, line, 0, "", layout);
      descriptions.add(description(name, "STRU", fields));
      describe(fields, layout, described, descriptions);
    }
  }

  private static Map<String, Object> description(String name, String kind, List<Map<String, Object>> fields) {
    Map<String, Object> d = new LinkedHashMap<String, Object>();
    d.put("TYPENAME", name);
    d.put("TYPEKIND", kind);
    d.put("FIELDS", fields);
    return d;
  }

  @SuppressWarnings("unchecked")
  private void metadata(Map<String, Object> p, int layout) {
    List<Object> functions = new ArrayList<Object>();
    List<Object> params = new ArrayList<Object>();
    List<Object> funcErrors = new ArrayList<Object>();
    Map<String, Dictionary.Type> types = new LinkedHashMap<String, Dictionary.Type>();
    for (Map<String, Object> r : (List<Map<String, Object>>) p.get("FUNCTIONNAMES")) {
      String name = String.valueOf(r.get("FUNCTIONNAME"));
      Dictionary.Function f = dictionary.function(name);
      if (f == null) {
        funcErrors.add(error("FUNCNAME", name, null, "FU_NOT_FOUND", "Function module " + name + " not found"));
        continue;
      }
      r.put("BASXML_SUPPORTED", f.basXml ? "X" : "");
      functions.add(r);
      for (Dictionary.Element e : f.parameters) {
        Map<String, Object> row = parameter(e, params.size() + 1, layout);
        row.put("FUNCNAME", name);
        params.add(row);
        if (e.typeName != null) {
          collect(dictionary.type(e.typeName), types);
        }
      }
    }
    List<Object> found = new ArrayList<Object>();
    List<Object> ddErrors = new ArrayList<Object>();
    for (Map<String, Object> r : (List<Map<String, Object>>) p.get("DATATYPES")) {
      String name = String.valueOf(r.get("TABNAME"));
      Dictionary.Type t = dictionary.type(name);
      if (t == null) {
        ddErrors.add(error("TABNAME", name, r.get("FIELDNAME"), "NOT_FOUND", "Type " + name + " not found"));
      } else {
        found.add(r);
        collect(t, types);
      }
    }
    List<Object> contents = new ArrayList<Object>();
    for (Dictionary.Type t : types.values()) {
      if (t.line != null) {
        contents.add(content(t, t.line, "T", t.line));
      } else {
        for (Dictionary.Element f : t.fields) {
          contents.add(content(t, f, compType(f), null));
        }
      }
    }
    p.put("FUNCTIONNAMES", functions);
    p.put("PARAMETERS", params);
    p.put("FUNC_ERRORS", funcErrors);
    p.put("DATATYPES", found);
    p.put("DD_ERRORS", ddErrors);
    p.put("DATATYPESCONT", contents);
    p.put("INDIRECTTYPES", new ArrayList<Object>());
  }

  /** The type and every type it refers to, each once. */
  private void collect(Dictionary.Type t, Map<String, Dictionary.Type> types) {
    if (types.put(t.name, t) != null) {
      return;
    }
    for (Dictionary.Element f : t.line != null ? Collections.singletonList(t.line) : t.fields) {
      if (f.typeName != null) {
        collect(dictionary.type(f.typeName), types);
      }
    }
  }

  /** A row of RFC_METADATA_DDIC; the line of a table type gives the type's lengths. */
  private static Map<String, Object> content(Dictionary.Type t, Dictionary.Element f, String compType, Dictionary.Element line) {
    Map<String, Object> r = new LinkedHashMap<String, Object>();
    r.put("TYPENAME", t.name);
    r.put("FIELDNAME", f.name);
    r.put("COMPTYPE", compType);
    r.put("FIELDTYPE", f.typeName == null ? "" : f.typeName);
    r.put("DATATYPE", DATATYPES[LETTERS.indexOf(f.type)]);
    r.put("TABLENGTH", line != null ? line.nucLength : t.nucLength);
    r.put("TABLENGTH_UC", line != null ? line.ucLength : t.ucLength);
    r.put("DECIMALS", f.decimals);
    r.put("INTTYPE", String.valueOf(f.type));
    r.put("OFFSET", f.nucOffset);
    r.put("OFFSET_UC", f.ucOffset);
    r.put("INTLEN", f.nucLength);
    r.put("INTLEN_UC", f.ucLength);
    return r;
  }

  private static Map<String, Object> error(String nameField, String name, Object field, String key, String text) {
    Map<String, Object> r = new LinkedHashMap<String, Object>();
    r.put(nameField, name);
    r.put("FIELDNAME", field);
    r.put("EXCEPTION", key);
    r.put("EXCEPTION_TEXT", text);
    return r;
  }

  private void classInfo(Map<String, Object> p) throws AbapSystem.AbapException {
    String name = String.valueOf(p.get("CLASS_KEY"));
    Dictionary.ClassDef c = dictionary.classDef(name);
    if (c == null) {
      throw new AbapSystem.AbapException("CLASS_NOT_FOUND", "Class " + name + " not found");
    }
    boolean inherited = "X".equals(p.get("INCLUDE_INHERITED_ELEMENTS"));
    List<Object> attributes = new ArrayList<Object>();
    List<Object> parents = new ArrayList<Object>();
    Set<String> interfaces = new LinkedHashSet<String>();
    for (String n = name; n != null; n = c.parent) {
      boolean own = n.equals(name);
      if (!own) {
        parents.add(Collections.singletonMap("CLSNAME", n));
      }
      c = dictionary.classDef(n);
      if (c == null) {
        break;
      }
      if (!own && !inherited) {
        continue;
      }
      interfaces.addAll(c.interfaces);
      for (Dictionary.Attribute a : c.attributes) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("CLIF_NAME", n);
        r.put("ATTRIBUTE_NAME", a.name);
        r.put("VISIBILITY", a.visibility);
        r.put("ATTRIBUTE_KIND", a.kind);
        r.put("READ_ONLY", a.readOnly ? "X" : "");
        r.put("DATA_TYPE", a.refClass != null ? "r" : String.valueOf(a.element.type));
        r.put("TYPE_NAME", a.refClass != null ? a.refClass : a.element.typeName == null ? "" : a.element.typeName);
        r.put("LENGTH", a.element == null ? 8 : a.element.nucLength);
        r.put("DECIMALS", a.element == null ? 0 : a.element.decimals);
        attributes.add(r);
      }
    }
    List<Object> keys = new ArrayList<Object>();
    for (String i : interfaces) {
      keys.add(Collections.singletonMap("CLSNAME", i));
    }
    p.put("ATTRIBUTES", attributes);
    p.put("IMPLEMENTED_INTERFACES", keys);
    p.put("PARENT_CLASSES", parents);
  }
}
