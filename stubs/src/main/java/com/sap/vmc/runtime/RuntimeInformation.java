// Stand-in for the VM host's runtime information: the application server instance the VM runs in, from the settings standin.server.*.
package com.sap.vmc.runtime;

import com.sap.vmc.runtime.info.ApplicationServerInstance;

import standin.Settings;

public class RuntimeInformation {

  private static final RuntimeInformation instance = new RuntimeInformation();

  private RuntimeInformation() {
  }

  public static RuntimeInformation getInstance() {
    return instance;
  }

  /**
   * The instance named by the settings standin.server.host and standin.server.sysnr (default
   * "00"), or null when no host is set: then the VM does not run inside a work process.
   */
  public ApplicationServerInstance getServerInfo() {
    String host = Settings.get("standin.server.host", null);
    if (host == null) {
      return null;
    }
    return new ApplicationServerInstance(host, Settings.get("standin.server.sysnr", "00"));
  }
}
