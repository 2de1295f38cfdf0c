/*
 * Fetches a JSON status document from a web API for one widget variant, caches it in shared
 * preferences, and draws it into home-screen widgets with RemoteViews. onUpdate draws from the
 * cache at once. It then calls refresh, which downloads on a background thread, stores only
 * responses whose "ok" is true, redraws every instance of the calling provider class and finishes
 * the broadcast. render chooses the layout by widget size, and build fills text, colours and tap
 * targets according to the "mode" field the server returns. Subclasses only supply the variant
 * key, which picks the query parameters and the "json_"/"at_" cache keys.
 */
package fr.zenlerex.widget.cuisine;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public abstract class BaseWidget extends AppWidgetProvider {
  @Override
  public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
    // Draw from the cache first so each widget shows something, the loading text when nothing is
    // cached, before the network call ends.
    renderAll(ctx, getClass(), variant());
    // goAsync keeps the broadcast alive after onUpdate returns, and the thread finishes it. The
    // application context is passed because the thread outlives this receiver.
    refresh(ctx.getApplicationContext(), getClass(), variant(), goAsync());
  }

  @Override
  public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle options) {
    // Only redraws from the cache, with no fetch. Before API 31 the layout depends on the minimum
    // width, so a resize must redraw.
    render(ctx, mgr, id, variant());
  }

  abstract String variant();

  static String lang() {
    // Any device language other than French falls back to Russian.
    return Locale.getDefault().getLanguage().startsWith("fr") ? "fr" : "ru";
  }

  static SharedPreferences prefs(Context ctx) {
    // One preferences file is shared with MainActivity; it holds "token" and, per variant,
    // "json_<variant>" and "at_<variant>".
    return ctx.getSharedPreferences("hub_widget", Context.MODE_PRIVATE);
  }

  static String apiUrl(Context ctx, String variant) throws Exception {
    final String url = Cfg.HUB + "api/widget/" + Cfg.APP + "?lang=" + lang();
    // For the subscriber variant, a saved token is sent URL-encoded as t, and an empty one sends
    // v=subscriber instead. "client" adds v=client, and any other variant, including "", adds
    // nothing.
    if (Cfg.SECOND.equals(variant)) {
      final String token = prefs(ctx).getString("token", "");
      return url + (token.length() > 0 ? "&t=" + URLEncoder.encode(token, "UTF-8") : "&v=subscriber");
    }
    if ("client".equals(variant)) return url + "&v=client";
    return url;
  }

  static void refresh(final Context ctx, final Class<?> cls, final String variant, final BroadcastReceiver.PendingResult done) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Throwable is caught so that a network, HTTP or parse failure still reaches the redraw
        // and finish below.
        try {
          final String json = fetch(apiUrl(ctx, variant));
          final JSONObject parsed = new JSONObject(json);
          // Only a response with "ok" true replaces the cache, so a failed or refused fetch leaves
          // the previous JSON in place.
          if (parsed.optBoolean("ok")) {
            prefs(ctx).edit()
              .putString("json_" + variant, json)
              .putLong("at_" + variant, System.currentTimeMillis())
              .apply();
          }
        } catch (Throwable ignored) {
          // Keep the last known state.
        }
        try { renderAll(ctx, cls, variant); } catch (Throwable ignored) {}
        // done is null when called from MainActivity, which is outside any broadcast.
        if (done != null) done.finish();
      }
    }).start();
  }

  static String fetch(String url) throws Exception {
    final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // Connect and read are each limited to 8000 ms.
    c.setConnectTimeout(8000);
    c.setReadTimeout(8000);
    c.setRequestProperty("Accept", "application/json");
    c.setRequestProperty("User-Agent", "HubWidget-Android/1.0 (" + Cfg.APP + ")");
    try {
      // Any status other than 200 throws, so refresh keeps the cached state.
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("HTTP " + c.getResponseCode());
      final InputStream in = c.getInputStream();
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
        // Stops once more than 262144 bytes are buffered, at most one 8192-byte chunk past that. A
        // body cut short this way fails JSON parsing in refresh, so the cache is kept.
        if (out.size() > 262144) break;
      }
      return out.toString("UTF-8");
    } finally {
      c.disconnect();
    }
  }

  static void renderAll(Context ctx, Class<?> cls, String variant) {
    final AppWidgetManager m = AppWidgetManager.getInstance(ctx);
    // Redraws every placed instance of the given provider class with the same variant.
    for (int id : m.getAppWidgetIds(new ComponentName(ctx, cls))) render(ctx, m, id, variant);
  }

  static void render(Context ctx, AppWidgetManager mgr, int appWidgetId, String variant) {
    JSONObject data = null;
    try {
      // A missing or unparsable cache leaves data null, which build shows as the loading state.
      final String json = prefs(ctx).getString("json_" + variant, null);
      if (json != null) data = new JSONObject(json);
    } catch (Throwable ignored) {
    }

    final RemoteViews rv;
    // On API 31 and later both layouts are supplied, and the host picks one by the widget's
    // current size.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      final Map<SizeF, RemoteViews> sizes = new HashMap<SizeF, RemoteViews>();
      sizes.put(new SizeF(110, 110), build(ctx, R.layout.widget_small, data, variant, appWidgetId, true));
      sizes.put(new SizeF(220, 100), build(ctx, R.layout.widget_wide, data, variant, appWidgetId, false));
      rv = new RemoteViews(sizes);
    } else {
      final Bundle options = mgr.getAppWidgetOptions(appWidgetId);
      // Without options the width counts as 250, which is wide. For example, a minWidth of 180
      // gives the small layout, and 200 gives the wide one.
      final int minWidth = options == null ? 250 : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
      final boolean small = minWidth < 200;
      rv = build(ctx, small ? R.layout.widget_small : R.layout.widget_wide, data, variant, appWidgetId, small);
    }

    mgr.updateAppWidget(appWidgetId, rv);
  }

  static PendingIntent open(Context ctx, String url, int rc) {
    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // FLAG_UPDATE_CURRENT makes a PendingIntent with the same request code take the new URL, so
    // callers pass distinct codes per target.
    return PendingIntent.getActivity(ctx, rc, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static PendingIntent settings(Context ctx, int rc) {
    final Intent intent = new Intent(ctx, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(ctx, rc, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static RemoteViews build(Context ctx, int layout, JSONObject data, String variant, int id, boolean small) {
    final RemoteViews rv = new RemoteViews(ctx.getPackageName(), layout);
    final boolean fr = lang().equals("fr");
    // Request code per widget and layout: id 7 gives 71 small or 72 wide, and the cta adds 5,
    // giving 76 or 77. Codes from different ids never collide.
    final int rc = id * 10 + (small ? 1 : 2);
    rv.setTextViewText(R.id.name, Cfg.NAME);

    // With no data, the widget shows loading text, a tap opens the main site, and the wide layout
    // hides the badge and cta.
    if (data == null) {
      rv.setTextViewText(R.id.title, fr ? "Chargement…" : "Загрузка…");
      rv.setViewVisibility(R.id.line, View.GONE);
      rv.setOnClickPendingIntent(R.id.root, open(ctx, Cfg.URL, rc));
      if (!small) {
        rv.setViewVisibility(R.id.badge, View.GONE);
        rv.setViewVisibility(R.id.cta, View.GONE);
      }
      return rv;
    }

    final String mode = data.optString("mode");
    final String appUrl = data.optString("url", Cfg.URL);
    String title;
    String line;
    String cta = data.optString("cta");
    String url;

    if (!small) {
      rv.setTextViewText(R.id.badge, data.optString("label"));
      rv.setViewVisibility(R.id.badge, View.VISIBLE);
    }

    final JSONObject sub = data.optJSONObject("sub");
    final JSONObject client = data.optJSONObject("client");
    url = data.optString("ctaUrl", appUrl);

    // The branch follows the server's "mode", not this widget's variant, and it needs the matching
    // sub-object. Otherwise the code falls to the default branch.
    if (Cfg.SECOND.equals(mode) && sub != null) {
      title = sub.optString("title");
      line = sub.optString("line");
      // The wide layout appends the tip. For example, line "A", tipLabel "T" and tip "B" give
      // "A\nT: B", and an empty line gives just "B".
      if (!small) line = line.length() > 0 ? line + "\n" + data.optString("tipLabel") + ": " + data.optString("tip") : data.optString("tip");
      final String state = sub.optString("state");
      // A missing or rejected token sends taps to MainActivity and overrides the cta text with a
      // prompt to paste the token.
      if ("no-token".equals(state) || "invalid".equals(state)) {
        rv.setOnClickPendingIntent(R.id.root, settings(ctx, rc));
        cta = fr ? "Coller le jeton" : "Вставить токен";
      } else {
        rv.setOnClickPendingIntent(R.id.root, open(ctx, sub.optString("actionUrl", appUrl), rc));
      }
      // The accent colour is used only when the state is "active".
      rv.setTextColor(R.id.title, ctx.getResources().getColor("active".equals(state) ? R.color.w_acc : R.color.w_text));
    } else if ("client".equals(mode) && client != null) {
      title = client.optString("current", "");
      // optString returns the text "null" for a JSON null, so that case is treated as empty as
      // well and falls back to the tip.
      if (title.length() == 0 || "null".equals(title)) title = data.optString("tip");
      final JSONObject next = client.optJSONObject("nextClosed");
      line = next != null ? next.optString("text") : "";
      rv.setOnClickPendingIntent(R.id.root, open(ctx, client.optString("accountUrl", appUrl), rc));
      rv.setTextColor(R.id.title, ctx.getResources().getColor(R.color.w_text));
    } else {
      title = data.optString("tip");
      // The small layout never shows the second line in this branch.
      line = small ? "" : data.optString("upgrade", "");
      if (line.length() == 0 || "null".equals(line)) line = "";
      rv.setOnClickPendingIntent(R.id.root, open(ctx, appUrl, rc));
      rv.setTextColor(R.id.title, ctx.getResources().getColor(R.color.w_text));
    }

    rv.setTextViewText(R.id.title, title);
    rv.setTextViewText(R.id.line, line);
    // The line row collapses whenever its text is empty.
    rv.setViewVisibility(R.id.line, line.length() > 0 ? View.VISIBLE : View.GONE);
    if (!small) {
      rv.setTextViewText(R.id.cta, "→ " + cta);
      rv.setViewVisibility(R.id.cta, View.VISIBLE);
      // Unlike the root tap, this also sends subscriber mode with no "sub" object to MainActivity.
      if (Cfg.SECOND.equals(mode) && (sub == null || "no-token".equals(sub.optString("state")) || "invalid".equals(sub.optString("state")))) {
        rv.setOnClickPendingIntent(R.id.cta, settings(ctx, rc + 5));
      } else {
        rv.setOnClickPendingIntent(R.id.cta, open(ctx, url, rc + 5));
      }
    }
    return rv;
  }
}
