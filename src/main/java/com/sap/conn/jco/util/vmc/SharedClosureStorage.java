package com.sap.conn.jco.util.vmc;

import com.sap.conn.jco.util.Codecs;
import com.sap.conn.jco.util.FastStringBuffer;
import com.sap.conn.jco.util.SharedStorage;
import com.sap.vmc.core.sharing.CopyOnlySharedClosure;
import com.sap.vmc.core.sharing.MappableSharedClosure;
import com.sap.vmc.core.sharing.SharedLock;
import com.sap.vmc.core.sharing.SharingDomain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SharedClosureStorage<V extends Serializable> implements SharedStorage<String, V> {

	// name of the shared closure holding the entries list
	private final String ENTRIES_LIST = "%%ENTRIES_LIST";
	// Used for locking operations that update this map
	private final String LOCK_UPDATE = "%%LOCK_UPDATE";
	// global lock, used to execute code for this storage "atomically"
	private final String LOCK_GLOBAL = "%%LOCK_GLOBAL";
	
	protected SharingDomain domain;
	private String storageName;


	public SharedClosureStorage(String name) {
	  storageName = name;
	  domain = SharingDomain.getSharingDomainByFullName(name);
	}
	
	public String getName() {
	  return storageName;
	}
	
	/**
	 * Keys in ENTRIES_LIST are stored escaped; getAllKeys unescapes them for callers.
	 */
	private List<String> getAllEscapedKeys() {
		CopyOnlySharedClosure closure = domain.getCopyOnlySharedClosure(ENTRIES_LIST);
		return (List<String>) closure.copy();
	}
	
	/**
	 * The count is obtained by copying the whole entries list.
	 */
	public int size() {
	  // NOTE: can be improved by keeping a separate shared closure with number of actual elements
		List<String> storedNames = getAllEscapedKeys();
		return storedNames == null ? 0 : storedNames.size();
	}
	
	public Collection<String> getAllKeys() {
		List<String> storedNames = getAllEscapedKeys();
		
		List<String> toReturn;
		
		if (storedNames != null) {
			toReturn = new ArrayList<String>(storedNames.size());
			for (Iterator<String> it = storedNames.iterator(); it.hasNext();) {
				String toAdd = it.next();
				toReturn.add(unescape(toAdd));
			}
		} else {
			toReturn = new ArrayList<String>();
		}
		
		return toReturn;
	}

	public boolean contains(String key) {
	  String escapedName = escape(key);
		List<String> escapedKeys = getAllEscapedKeys();
		return (escapedKeys != null) && escapedKeys.contains(escapedName);
	}

	public V get(String key) {
		String name = escape(key);
		MappableSharedClosure closure = domain.getMappableSharedClosure(name);
		return (V) closure.map();
	}
	
  public V getMutableValue(String key) {
    String name = escape(key);
    MappableSharedClosure closure = domain.getMappableSharedClosure(name);
    // Unlike get, which maps the shared closure, this returns a copy.
    return (V) closure.copy();
  }	

	public V remove(String key) {
	  V removed = null;
	  try {
      String name = escape(key);
        SharedLock lock = domain.getSharedLock(LOCK_UPDATE);
        // LOCK_UPDATE serializes the read-modify-write of ENTRIES_LIST between remove, store and
        // clear.
        removed = (V) lock.executeLockedWithException(new RemoveAction(new Object[] { domain, name }));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return removed;
	}

	public void clear() {
		List<String> storedNames = getAllEscapedKeys();

		if (storedNames == null) {
			return;
		}
		Iterator<String> it = storedNames.iterator();
		SharedLock lock = domain.getSharedLock(LOCK_UPDATE);
		while (it.hasNext()) {
			try {
				String name = it.next();
        // Stored names are already escaped, so they go to RemoveAction without escape(). Each
        // entry is removed under its own lock call, and failures are skipped so the rest are still
        // removed.
        lock.executeLockedWithException(new RemoveAction(new Object[] { domain, name }));
      } catch (Exception e) {
        // ignored
      }
    }
	}

	public V store(String key, V obj) {
	  V removed = null;
		try {
			String escapedName = escape(key);
      SharedLock lock = domain.getSharedLock(LOCK_UPDATE);
      removed = (V)lock.executeLockedWithException(new StoreAction(new Object[] { domain, escapedName, obj }));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return removed;
	}

  public void executeLocked(Runnable toRun) {
    // This lock is separate from LOCK_UPDATE; store and remove called inside toRun still take
    // LOCK_UPDATE on their own.
    SharedLock lock = domain.getSharedLock(LOCK_GLOBAL);
    lock.executeLocked(toRun);
  }


  private static final char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };


  /**
   * Output uses only letters, '_', '-', digits and '.', with no digit or '.' first. '/' becomes
   * "_-", and any other char becomes "_--" plus two hex digits, or above 255 "_---" plus four.
   * For example, "a/b" becomes "a_-b", "1x" becomes "_--31x", " " becomes "_--20" and U+20AC
   * becomes "_---20AC".
   */
  private String escape(String key) {
 
    int length = key.length();
    FastStringBuffer buf = new FastStringBuffer(length * 2);
    for (int i = 0; i < length; ++i) {
      char c = key.charAt(i);
      if (   ( c >= 'A' && c <= 'Z' )
          || ( c >= 'a' && c <= 'z' )
          || ( c == '_' )            )

      {
        buf.append(c);
      } else if ( i > 0 && ( (c >= '0' && c <= '9') || c == '.' )) {
          // allow digits as well as '.', but not as first character
        buf.append(c);
      
      } else if (c == '/') {
        // translate '/' into the character pair '_'/'-'
        buf.append('_');
        buf.append('-');
      } else {
                // translate any other character to _--xx where xx are the hex
                // bits of the character, or to _---xxxx above 255
        buf.append('_');
        buf.append('-');
        buf.append('-');
        if (c > 0xFF) {
          buf.append('-');
          buf.append(hex[(c >> 12) & 0xF]);
          buf.append(hex[(c >> 8) & 0xF]);
        }
        buf.append(hex[(c >> 4) & 0xF]);
        buf.append(hex[c & 0xF]);
      }
    }
    return buf.toString();
  }

  /**
   * Inverse of escape: "_-" gives '/', "_--" plus two hex digits or "_---" plus four gives that
   * char, and a lone '_' stays as is.
   */
  private String unescape(String name) {

    int length = name.length();
    FastStringBuffer buf = new FastStringBuffer( length);
    for (int i = 0; i < length; ++i) {
      char c = name.charAt(i);
      if (c == '_') {
        char c1 = i + 1 < length ? name.charAt(i + 1) : 0;
        if (c1 == '-') {
          // found '_-'
          char c2 = i + 2 < length ? name.charAt(i + 2) : 0;
          if (c2 == '-' && i + 3 < length && name.charAt(i + 3) == '-') {
            // found '_---', interpret next 4 chars as hex
            buf.append((char) (Codecs.Hex.decode(name.charAt(i + 4), name.charAt(i + 5)) << 8
                | Codecs.Hex.decode(name.charAt(i + 6), name.charAt(i + 7))));
            i += 7;
          } else if (c2 == '-') {
            // found '_--', interpret next 2 chars as hex
            buf.append((char) Codecs.Hex.decode(name.charAt(i + 3), name
                .charAt(i + 4)));
            // Skips "--" and the two hex digits; the loop increment skips the '_'.
            i += 4;
          } else {
            // translate '_-' to '/'
            buf.append( '/');
            // 1 = '_'-'
            i += 1;
            // (i is incremented by loop control)
          }
        } else {
          // isolated '_' -> keep literally
          buf.append('_');
        }
      } else {
        buf.append(c);
      }
    }
    return buf.toString();
  }

  private class RemoveAction extends SharedLock.RunnableWithException {
    RemoveAction(Object[] arguments) {
      super(arguments);
    }

    public Object run(Object[] args) throws Exception {
      Object removedObj = null;

      SharingDomain sharingDomain = (SharingDomain) args[0];
      CopyOnlySharedClosure elClosure = sharingDomain.getCopyOnlySharedClosure(ENTRIES_LIST);
      List<String> entriesList = (List<String>) elClosure.copy();
      if (entriesList != null) {
        boolean removed = entriesList.remove(args[1]);
        if (removed) {
          // The list is a copy, so it is written back by re-creating the closure. The value is
          // mapped before delete so it can be returned.
          elClosure.create(entriesList);
          MappableSharedClosure closure = sharingDomain.getMappableSharedClosure((String) args[1]);
          removedObj = closure.map();
          closure.delete();
        }
      }
      return removedObj;
     }
  }
  
  private class StoreAction extends SharedLock.RunnableWithException {
    StoreAction(Object[] arguments) {
      super(arguments);
    }

    public Object run(Object[] args) throws Exception {
      Object removed = null;
      
      SharingDomain sharingDomain = (SharingDomain) args[0];
      CopyOnlySharedClosure elCl = sharingDomain.getCopyOnlySharedClosure(ENTRIES_LIST);
      List<Object> entriesList = (List<Object>) elCl.copy(); 
      if (entriesList == null) {
        entriesList = new ArrayList<Object>();
        elCl.create(entriesList);
      }
      // Names are added at most once. The list closure is re-created only when it changed, or once
      // when first created above.
      if (entriesList.contains(args[1]) == false) {
        entriesList.add(args[1]);
        elCl.create(entriesList);
      }
      MappableSharedClosure closure = sharingDomain.getMappableSharedClosure((String) args[1]);
      // Maps the previous value before create() replaces it, so the caller receives what was
      // stored before.
      removed = closure.map();
      closure.create(args[2]);
      
      return removed;
    }
  }

  /* (non-Javadoc)
   * @see com.sap.conn.jco.util.SharedStorage#supportsSharedLocking()
   */
  public boolean supportsSharedLocking() {
    return true;
  }
}
