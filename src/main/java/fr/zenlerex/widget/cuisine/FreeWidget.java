/*
 * Free widget; its empty variant adds no query parameter and uses cache key "json_".
 */
package fr.zenlerex.widget.cuisine;

public class FreeWidget extends BaseWidget {
  @Override
  String variant() {
    return "";
  }
}
