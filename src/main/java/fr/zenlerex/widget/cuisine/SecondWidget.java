/*
 * Subscriber widget; its variant sends the stored token or v=subscriber.
 */
package fr.zenlerex.widget.cuisine;

public class SecondWidget extends BaseWidget {
  @Override
  String variant() {
    return Cfg.SECOND;
  }
}
