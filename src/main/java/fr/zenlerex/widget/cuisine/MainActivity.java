/*
 * Settings screen built in code. It explains how to add the widgets, stores the subscriber token,
 * and offers buttons that open web pages. Saving an accepted token clears the subscriber cache and
 * starts a refresh of the subscriber widgets. Each resume refreshes the free widgets. Colours
 * follow the system night mode.
 */
package fr.zenlerex.widget.cuisine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Uses the same French-or-Russian choice as the widgets.
    final boolean fr = BaseWidget.lang().equals("fr");
    final boolean dark = (getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    final int bg = Color.parseColor(dark ? "#0f1516" : "#f7f4ee");
    final int text = Color.parseColor(dark ? "#e5efee" : "#13201f");
    final int muted = Color.parseColor(dark ? "#9fb3b0" : "#55635f");
    // 20 dp converted to pixels; at density 2.75 it becomes 55 px.
    final int pad = (int) (20 * getResources().getDisplayMetrics().density);

    final ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(bg);
    scroll.setFitsSystemWindows(true);
    final LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(pad, pad, pad, pad);
    scroll.addView(box);

    final TextView title = new TextView(this);
    title.setText(Cfg.NAME + (fr ? " — widget" : " — виджет"));
    title.setTextSize(24);
    title.setTextColor(text);
    box.addView(title);

    final TextView about = new TextView(this);
    about.setTextColor(muted);
    about.setTextSize(15);
    about.setPadding(0, pad / 2, 0, pad / 2);
    about.setText(fr ? "Appui long sur l'écran d'accueil → Widgets → " + Cfg.NAME + ". Deux widgets : « " + getString(R.string.widget_free) + " » et « " + getString(R.string.widget_second) + " »."
      : "Долгое нажатие на главном экране → Виджеты → " + Cfg.NAME + ". Виджеты: «" + getString(R.string.widget_free) + "» и «" + getString(R.string.widget_second) + "».");
    box.addView(about);

    final TextView tokenLabel = new TextView(this);
    tokenLabel.setTextColor(text);
    tokenLabel.setTextSize(16);
    tokenLabel.setText(fr ? "Jeton d'abonné (w1.…) — reste uniquement sur ce téléphone :" : "Токен абонента (w1.…) — хранится только на этом телефоне:");
    box.addView(tokenLabel);

    final EditText token = new EditText(this);
    token.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    token.setSingleLine(false);
    token.setTextColor(text);
    token.setHintTextColor(muted);
    token.setHint("w1.…");
    // Prefilled with the saved token, or empty when none is stored.
    token.setText(BaseWidget.prefs(this).getString("token", ""));
    box.addView(token);

    final Button save = new Button(this);
    save.setText(fr ? "Enregistrer" : "Сохранить");
    box.addView(save);
    save.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final String value = token.getText().toString().trim();
        // An empty value is accepted and clears the token. A non-empty one must be "w1." followed
        // by two dot-separated runs of letters, digits, "_" or "-". For example, "w1.ab.c-d"
        // passes and "w1.ab" is rejected.
        if (value.length() > 0 && !value.matches("^w1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$")) {
          Toast.makeText(MainActivity.this, fr ? "Jeton invalide" : "Неверный токен", Toast.LENGTH_LONG).show();
          return;
        }
        // Removing the cached subscriber JSON makes those widgets show the loading state, not the
        // previous account's data, until the new fetch lands.
        BaseWidget.prefs(MainActivity.this).edit().putString("token", value).remove("json_" + Cfg.SECOND).apply();
        // The PendingResult is null because this call is not inside a broadcast.
        BaseWidget.refresh(getApplicationContext(), SecondWidget.class, Cfg.SECOND, null);
        Toast.makeText(MainActivity.this, fr ? "Enregistré" : "Сохранено", Toast.LENGTH_SHORT).show();
      }
    });

    addLink(box, fr ? "Obtenir mon jeton" : "Получить токен", Cfg.HUB + Cfg.APP + "/#token");
    addLink(box, fr ? "Ouvrir " + Cfg.NAME : "Открыть " + Cfg.NAME, Cfg.URL);
    addLink(box, fr ? "Aide et iPhone" : "Помощь и iPhone", Cfg.HUB + Cfg.APP + "/");
    setContentView(scroll);
  }

  void addLink(LinearLayout box, String label, final String url) {
    final Button btn = new Button(this);
    btn.setText(label);
    btn.setAllCaps(false);
    box.addView(btn);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the URL in whichever app handles ACTION_VIEW for it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Only the free variant is refreshed here; its empty key matches FreeWidget's cache entry.
    BaseWidget.refresh(getApplicationContext(), FreeWidget.class, "", null);
  }
}
