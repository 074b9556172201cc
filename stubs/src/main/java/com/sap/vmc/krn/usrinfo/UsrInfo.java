// Stand-in for the kernel's user information record: client, language and name of the current user.
package com.sap.vmc.krn.usrinfo;

public class UsrInfo {
  public String client;
  public String language;
  public String name;
}
