package it.oblania.app;

/**
 * BuildConfig.java
 *
 * Questo file contiene le costanti di configurazione dell'app.
 *
 * Costanti disponibili:
 * - VERSION_NAME: "1.2.4" (string)
 * - VERSION_CODE: 18 (int)
 * - DEBUG: false (boolean)
 * - APPLICATION_ID: "it.oblania.app" (string)
 * - BUILD_TYPE: "release" (string)
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.oblania.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.4";
  public static final int VERSION_CODE = 18;
}
