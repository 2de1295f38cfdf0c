/*
 * Fixed app identity, subscriber variant key, and base URLs used by widgets and settings.
 */
package fr.zenlerex.widget.cuisine;

final class Cfg {
  static final String APP = "cuisine";
  static final String NAME = "Cuisine moléculaire";
  static final String URL = "https://recipes.example/";
  static final String HUB = System.getProperty("hub.url", "https://hub.example/");
  static final String SECOND = "subscriber";
}
