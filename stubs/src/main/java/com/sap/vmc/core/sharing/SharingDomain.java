// Stand-in for the VM host's sharing domain: named shared closures and locks, kept in memory per domain name.
package com.sap.vmc.core.sharing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A domain holds shared closures by name. Creating a closure stores a deep copy of the value
 * (made by serialization), so later changes to the caller's object do not reach it; copy() hands
 * out another deep copy, map() the shared value itself.
 */
public class SharingDomain {

  private static final Map<String, SharingDomain> domains = new HashMap<String, SharingDomain>();

  private final Map<String, Object> closures = new HashMap<String, Object>();
  private final Map<String, SharedLock> locks = new HashMap<String, SharedLock>();

  private SharingDomain() {
  }

  public static SharingDomain getSharingDomainByFullName(String name) {
    synchronized (domains) {
      SharingDomain domain = domains.get(name);
      if (domain == null) {
        domain = new SharingDomain();
        domains.put(name, domain);
      }
      return domain;
    }
  }

  public CopyOnlySharedClosure getCopyOnlySharedClosure(String name) {
    return new CopyOnlySharedClosure(this, name);
  }

  public MappableSharedClosure getMappableSharedClosure(String name) {
    return new MappableSharedClosure(this, name);
  }

  public synchronized SharedLock getSharedLock(String name) {
    SharedLock lock = locks.get(name);
    if (lock == null) {
      lock = new SharedLock();
      locks.put(name, lock);
    }
    return lock;
  }

  synchronized Object map(String name) {
    return closures.get(name);
  }

  Object copy(String name) {
    Object value = map(name);
    return value == null ? null : deepCopy(value);
  }

  void create(String name, Object value) {
    Object shared = deepCopy(value);
    synchronized (this) {
      closures.put(name, shared);
    }
  }

  synchronized void delete(String name) {
    closures.remove(name);
  }

  private static Object deepCopy(Object value) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(value);
      out.close();
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
      return in.readObject();
    } catch (IOException ex) {
      throw new IllegalArgumentException("value cannot be shared: " + ex, ex);
    } catch (ClassNotFoundException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
