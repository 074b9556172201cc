// Stand-in for the VM host's mappable shared closure: a named value of a sharing domain, mapped read-only or copied.
package com.sap.vmc.core.sharing;

public class MappableSharedClosure {

  private final SharingDomain domain;
  private final String name;

  MappableSharedClosure(SharingDomain domain, String name) {
    this.domain = domain;
    this.name = name;
  }

  /** The shared value itself (not to be changed), or null when the closure does not exist. */
  public Object map() {
    return domain.map(name);
  }

  public Object copy() {
    return domain.copy(name);
  }

  public void delete() {
    domain.delete(name);
  }

  public void create(Object value) {
    domain.create(name, value);
  }
}
