/*
 * The widgets as Android drives them: placed (onUpdate), fetching from the test's hub, drawing
 * each mode from the cache, resized, and keeping the cache when the hub fails.
 */
package fr.zenlerex.widget.cuisine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  static final String FREE = "{\"ok\":true,\"mode\":\"free\",\"url\":\"https://site.test/\",\"label\":\"Free\","
    + "\"cta\":\"Subscribe\",\"ctaUrl\":\"https://site.test/sub\",\"tip\":\"Tip A\",\"upgrade\":\"Go further\"}";

  Application app;
  ShadowAppWidgetManager widgets;
  TestHub hub;
  int sdk;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    widgets = shadowOf(AppWidgetManager.getInstance(app));
    hub = new TestHub();
    sdk = Build.VERSION.SDK_INT;
    // Before API 31 the app picks one layout itself, so the wide layout's views can be read.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
  }

  @After
  public void tearDown() {
    hub.stop();
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
  }

  void cache(String variant, String json) {
    BaseWidget.prefs(app).edit().putString("json_" + variant, json).commit();
  }

  int place(final Class<? extends AppWidgetProvider> provider) throws Exception {
    final int[] id = new int[1];
    TestHub.await(() -> id[0] = widgets.createWidget(provider, R.layout.widget_wide));
    return id[0];
  }

  <T extends View> T view(int widget, int id) {
    return widgets.getViewFor(widget).findViewById(id);
  }

  String text(int widget, int id) {
    return this.<TextView>view(widget, id).getText().toString();
  }

  // Taps the view and returns the activity that the tap starts.
  Intent tap(int widget, int id) {
    view(widget, id).performClick();
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void freeWidgetFetchesCachesAndDrawsEveryInstance() throws Exception {
    hub.body = FREE;
    final int first = place(FreeWidget.class);
    final int second = place(FreeWidget.class);
    assertEquals(2, hub.requests.size());
    for (String request : hub.requests) {
      assertTrue(request, request.startsWith("/api/widget/cuisine?lang=ru"));
      assertFalse(request, request.contains("v="));
    }
    assertEquals(FREE, BaseWidget.prefs(app).getString("json_", null));
    for (int widget : new int[] {first, second}) {
      assertEquals("Tip A", text(widget, R.id.title));
      assertEquals("Go further", text(widget, R.id.line));
      assertEquals("Free", text(widget, R.id.badge));
      assertEquals("→ Subscribe", text(widget, R.id.cta));
    }
    assertEquals("https://site.test/", tap(first, R.id.root).getDataString());
    assertEquals("https://site.test/sub", tap(first, R.id.cta).getDataString());
  }

  @Test
  public void nothingCachedShowsLoading() throws Exception {
    final int widget = place(FreeWidget.class);
    assertEquals("Загрузка…", text(widget, R.id.title));
    assertEquals(View.GONE, view(widget, R.id.line).getVisibility());
    assertEquals(View.GONE, view(widget, R.id.cta).getVisibility());
  }

  @Test
  public void subscriberWidgetSendsVariantOrTokenAndCachesAnswer() throws Exception {
    final String answer = "{\"ok\":true,\"mode\":\"subscriber\",\"sub\":{\"state\":\"no-token\"}}";
    hub.body = answer;
    place(SecondWidget.class);
    BaseWidget.prefs(app).edit().putString("token", "w1.a/b.c").commit();
    place(SecondWidget.class);
    assertTrue(hub.requests.get(0), hub.requests.get(0).endsWith("&v=subscriber"));
    assertTrue(hub.requests.get(1), hub.requests.get(1).endsWith("&t=w1.a%2Fb.c"));
    assertEquals(answer, BaseWidget.prefs(app).getString("json_subscriber", null));
  }

  @Test
  public void subscriberStatesPickTapTargetAndColour() throws Exception {
    cache(Cfg.SECOND, "{\"ok\":true,\"mode\":\"subscriber\",\"tip\":\"T\",\"tipLabel\":\"Tip\","
      + "\"sub\":{\"state\":\"no-token\",\"title\":\"No token\",\"line\":\"Paste it\"}}");
    int widget = place(SecondWidget.class);
    assertEquals("No token", text(widget, R.id.title));
    assertEquals("Paste it\nTip: T", text(widget, R.id.line));
    assertEquals("→ Вставить токен", text(widget, R.id.cta));
    assertEquals(MainActivity.class.getName(), tap(widget, R.id.root).getComponent().getClassName());
    assertEquals(MainActivity.class.getName(), tap(widget, R.id.cta).getComponent().getClassName());

    cache(Cfg.SECOND, "{\"ok\":true,\"mode\":\"subscriber\",\"sub\":{\"state\":\"active\",\"title\":\"Active\","
      + "\"actionUrl\":\"https://site.test/me\"}}");
    widget = place(SecondWidget.class);
    assertEquals(app.getColor(R.color.w_acc), this.<TextView>view(widget, R.id.title).getCurrentTextColor());
    assertEquals("https://site.test/me", tap(widget, R.id.root).getDataString());
  }

  @Test
  public void clientModeShowsCurrentOrTipAndNextClosedDay() throws Exception {
    cache(Cfg.SECOND, "{\"ok\":true,\"mode\":\"client\",\"tip\":\"T\",\"client\":{\"current\":\"Pea foam\","
      + "\"nextClosed\":{\"text\":\"Closed on Monday\"},\"accountUrl\":\"https://site.test/account\"}}");
    int widget = place(SecondWidget.class);
    assertEquals("Pea foam", text(widget, R.id.title));
    assertEquals("Closed on Monday", text(widget, R.id.line));
    assertEquals("https://site.test/account", tap(widget, R.id.root).getDataString());

    cache(Cfg.SECOND, "{\"ok\":true,\"mode\":\"client\",\"tip\":\"T\",\"client\":{\"current\":null}}");
    widget = place(SecondWidget.class);
    assertEquals("T", text(widget, R.id.title));
  }

  @Test
  public void resizeRedrawsFromCacheInLayoutForWidth() throws Exception {
    final int widget = place(FreeWidget.class);
    final int fetches = hub.requests.size();
    cache("", FREE);
    for (int width : new int[] {180, 200}) {
      final Bundle options = new Bundle();
      options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
      AppWidgetManager.getInstance(app).updateAppWidgetOptions(widget, options);
      widgets.getAppWidgetProviderFor(widget).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
      assertEquals("Tip A", text(widget, R.id.title));
      if (width < 200) assertNull(view(widget, R.id.badge));
      else assertNotNull(view(widget, R.id.badge));
    }
    assertEquals(fetches, hub.requests.size());
  }

  @Test
  public void hubFailuresKeepCacheAndStillRedraw() throws Exception {
    final int widget = place(FreeWidget.class);
    final StringBuilder huge = new StringBuilder("{\"ok\":true,\"tip\":\"");
    while (huge.length() < 300000) huge.append("x");
    final Object[][] failures = {
      {200, "{\"ok\":false,\"tip\":\"Refused\"}"}, {500, FREE}, {200, "<html>"}, {200, huge + "\"}"},
    };
    for (Object[] failure : failures) {
      final String cached = "{\"ok\":true,\"tip\":\"Kept " + failure[0] + "\"}";
      cache("", cached);
      hub.status = (Integer) failure[0];
      hub.body = (String) failure[1];
      // Resuming the settings screen refreshes without drawing first, so the drawn tip comes from
      // the redraw after the failed fetch.
      TestHub.await(() -> Robolectric.buildActivity(MainActivity.class).setup());
      assertEquals(cached, BaseWidget.prefs(app).getString("json_", null));
      assertEquals("Kept " + failure[0], text(widget, R.id.title));
    }
  }
}
