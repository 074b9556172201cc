// Stand-in for the VM host's logging category: severity-filtered log lines about a subject area, with the location that wrote them.
package com.sap.vmc.logging;

/** Categories are named like paths ("/System/Server"); settings as for {@link Location}. */
public class Category {

  private final String name;

  private Category(String name) {
    this.name = name;
  }

  public static Category getCategory(String name) {
    return new Category(name);
  }

  public static Category getCategory(Category parent, String name) {
    return getCategory(parent.name + "/" + name);
  }

  public void error(Location location, String message) {
    Location.write(Location.ERROR, name, location.getName() + ": " + message);
  }
}
