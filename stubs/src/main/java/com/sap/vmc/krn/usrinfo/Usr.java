// Stand-in for the kernel's user API: the logged-on user of the work process, from the settings standin.user.*.
package com.sap.vmc.krn.usrinfo;

import standin.Settings;

public class Usr {

  private Usr() {
  }

  /**
   * Fills target from the settings standin.user.client (default "000"), standin.user.language
   * (default "EN") and standin.user.name (default the operating system user, upper case), and
   * returns it.
   */
  public static UsrInfo getMyUsrInfo(UsrInfo target) {
    target.client = Settings.get("standin.user.client", "000");
    target.language = Settings.get("standin.user.language", "EN");
    target.name = Settings.get("standin.user.name", System.getProperty("user.name", "").toUpperCase());
    return target;
  }
}
