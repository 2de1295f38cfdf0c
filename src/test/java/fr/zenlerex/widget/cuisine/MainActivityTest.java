/*
 * The settings screen as the launcher starts it: its texts, saving the token (which refreshes the
 * subscriber widgets from the test's hub), its three links, and the free refresh on resume.
 */
package fr.zenlerex.widget.cuisine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  TestHub hub;
  Activity activity;
  final List<TextView> views = new ArrayList<TextView>();

  @Before
  public void setUp() throws Exception {
    hub = new TestHub();
  }

  @After
  public void tearDown() {
    hub.stop();
  }

  void open() throws Exception {
    TestHub.await(() -> activity = Robolectric.buildActivity(MainActivity.class).setup().get());
    collect(activity.getWindow().getDecorView());
  }

  // Gathers the screen's text views, buttons and the token field in screen order.
  void collect(View view) {
    if (view instanceof TextView) views.add((TextView) view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i));
    }
  }

  List<Button> buttons() {
    final List<Button> found = new ArrayList<Button>();
    for (TextView view : views) if (view instanceof Button) found.add((Button) view);
    return found;
  }

  EditText field() {
    for (TextView view : views) if (view instanceof EditText) return (EditText) view;
    throw new AssertionError("no token field");
  }

  @Test
  public void opensWithNamesAndSavedToken() throws Exception {
    BaseWidget.prefs(RuntimeEnvironment.getApplication()).edit().putString("token", "w1.saved.one").commit();
    open();
    assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    final StringBuilder all = new StringBuilder();
    for (TextView view : views) all.append(view.getText()).append('\n');
    assertTrue(all.toString(), all.toString().contains("«" + activity.getString(R.string.widget_free) + "»"));
    assertTrue(all.toString(), all.toString().contains("«" + activity.getString(R.string.widget_second) + "»"));
    assertEquals("w1.saved.one", field().getText().toString());
    assertEquals(4, buttons().size());
  }

  @Test
  public void saveChecksTokenDropsSubscriberCacheAndRefetches() throws Exception {
    open();
    final SharedPreferences prefs = BaseWidget.prefs(activity);
    prefs.edit().putString("token", "w1.old.one").putString("json_subscriber", "{\"ok\":true}").commit();
    final int fetches = hub.requests.size();

    field().setText("w1.ab");
    buttons().get(0).performClick();
    assertEquals("Неверный токен", ShadowToast.getTextOfLatestToast());
    assertEquals("w1.old.one", prefs.getString("token", null));
    assertEquals(fetches, hub.requests.size());

    field().setText(" w1.ab.c-d ");
    TestHub.await(() -> buttons().get(0).performClick());
    assertEquals("Сохранено", ShadowToast.getTextOfLatestToast());
    assertEquals("w1.ab.c-d", prefs.getString("token", null));
    assertNull(prefs.getString("json_subscriber", null));
    assertTrue(hub.requests.toString(), hub.requests.get(fetches).endsWith("&t=w1.ab.c-d"));

    field().setText("");
    TestHub.await(() -> buttons().get(0).performClick());
    assertEquals("", prefs.getString("token", null));
    assertTrue(hub.requests.toString(), hub.requests.get(fetches + 1).endsWith("&v=subscriber"));
  }

  @Test
  public void linksOpenTheirPages() throws Exception {
    open();
    final String[] urls = {Cfg.HUB + "cuisine/#token", Cfg.URL, Cfg.HUB + "cuisine/"};
    for (int i = 0; i < urls.length; i++) {
      buttons().get(i + 1).performClick();
      final Intent started = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, started.getAction());
      assertEquals(urls[i], started.getDataString());
    }
  }

  @Test
  public void resumeFetchesFreeDocument() throws Exception {
    hub.body = "{\"ok\":true,\"mode\":\"free\",\"tip\":\"Tip\"}";
    open();
    assertEquals(1, hub.requests.size());
    assertFalse(hub.requests.get(0), hub.requests.get(0).contains("v="));
    assertEquals(hub.body, BaseWidget.prefs(activity).getString("json_", null));
  }
}
