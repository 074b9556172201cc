// Stand-in for the VM host's description of an application server instance: host name and instance number.
package com.sap.vmc.runtime.info;

public class ApplicationServerInstance {

  private final String hostname;
  private final String instanceNumber;

  public ApplicationServerInstance(String hostname, String instanceNumber) {
    this.hostname = hostname;
    this.instanceNumber = instanceNumber;
  }

  public String getHostname() {
    return hostname;
  }

  public String getInstanceNumber() {
    return instanceNumber;
  }
}
