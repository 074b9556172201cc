// Stand-in for the kernel's profile parameters: a parameter's value is the setting "standin.param.<name>".
package com.sap.vmc.krn.param;

import standin.Settings;

public class SapParam {

  private SapParam() {
  }

  /** The value of the profile parameter, or null when it is not set. */
  public static String getValue(String name) {
    return Settings.get("standin.param." + name, null);
  }
}
