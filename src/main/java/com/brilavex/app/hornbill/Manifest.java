/*
 * Holds one permission name as a constant string for other code.
 */
package com.brilavex.app.hornbill;

public final class Manifest {

  public static final class permission {
    public static final String VCAST_APPS_LICENSE_SERVICE = "com.pelvatix.vcast.apps.VCAST_APPS_LICENSE_SERVICE";
  }
}
