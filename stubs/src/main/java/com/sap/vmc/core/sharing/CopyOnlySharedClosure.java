// Stand-in for the VM host's copy-only shared closure: a named value of a sharing domain, read by copying.
package com.sap.vmc.core.sharing;

public class CopyOnlySharedClosure {

  private final SharingDomain domain;
  private final String name;

  CopyOnlySharedClosure(SharingDomain domain, String name) {
    this.domain = domain;
    this.name = name;
  }

  /** A private deep copy of the shared value, or null when the closure does not exist. */
  public Object copy() {
    return domain.copy(name);
  }

  /** Creates the closure, or replaces its content, with a deep copy of value. */
  public void create(Object value) {
    domain.create(name, value);
  }
}
