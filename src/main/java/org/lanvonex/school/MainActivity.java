/*
 * Builds every screen in code inside one FrameLayout: a home menu, an offline checklist kept in
 * SharedPreferences as a JSON array, and a WebView screen for paths under ROOT. Each screen method
 * clears the frame and rebuilds it from scratch. The field current records which screen is
 * showing, and back() uses it: empty means home, "planner" means the checklist, and any other
 * value is the path opened in the WebView. page() destroys any live WebView before the native
 * screens are drawn.
 */
package org.lanvonex.school;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
    /**
     * open() and Reopen prefix every path with this, and shouldOverrideUrlLoading repeats the same
     * host as a literal, so changing the host means changing both.
     */
    static final String ROOT = "https://learninghub.example";
    static final int GREEN = 0xFF16483E, PAPER = 0xFFF5F6EF;
    /**
     * Empty on home, "planner" on the checklist, otherwise the path passed to open(). back()
     * treats any non-empty value as a screen that is not home.
     */
    String current = "";
    FrameLayout frame;
    WebView web;

    /**
     * Converts density-independent units to pixels with rounding. For example, at density 2.75,
     * dp(16) = round(44.0) = 44.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    LinearLayout stack(int orientation) {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(orientation);
        return v;
    }
    TextView label(String text, int size, boolean bold) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(size);
        t.setTextColor(GREEN);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(8), 0, dp(8));
        return t;
    }
    Button button(String text, int background, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(16);
        b.setAllCaps(false);
        // Text is white only when the background exactly equals GREEN. Every other background gets
        // green text.
        b.setTextColor(background == GREEN ? 0xFFFFFFFF : GREEN);
        b.setPadding(dp(13), dp(13), dp(13), dp(13));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(background);
        shape.setCornerRadius(dp(15));
        b.setBackground(shape);
        b.setOnClickListener(click);
        // Buttons span the page.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.setMargins(0, dp(6), 0, dp(6));
        b.setLayoutParams(p);
        return b;
    }
    /**
     * Detaches and destroys the WebView before clearing the frame, so leaving the web screen frees
     * it. Setting web to null makes back() and onDestroy skip it afterwards.
     */
    LinearLayout page() {
        if (web != null) {
            ((ViewGroup) web.getParent()).removeView(web);
            web.destroy();
            web = null;
        }
        frame.removeAllViews();
        ScrollView scroll = new ScrollView(this);
        frame.addView(scroll);
        LinearLayout page = stack(LinearLayout.VERTICAL);
        page.setPadding(dp(22), dp(16), dp(22), dp(26));
        scroll.addView(page);
        return page;
    }
    ImageView image(String resource, int height) {
        ImageView view = new ImageView(this);
        int id = getResources().getIdentifier(resource, "drawable", getPackageName());
        view.setImageResource(id);
        view.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(height)));
        return view;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(PAPER);
        // Pad the content by the system window insets.
        frame.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            // Returning consumed insets stops them reaching child views, so nested layouts do not
            // add the same padding a second time.
            return insets.consumeSystemWindowInsets();
        });
        setContentView(frame);
        home();
    }

    void home() {
        current = "";
        LinearLayout p = page();
        ImageView logo = image("logo", 88);
        logo.setContentDescription("Maplewood Academy");
        p.addView(logo);
        p.addView(label("My classroom", 31, true));
        ImageView classroom = image("classroom", 144);
        classroom.setScaleType(ImageView.ScaleType.CENTER_CROP);
        p.addView(classroom);
        p.addView(label("Choose a portal to sign in", 16, false));
        p.addView(button("Student portal", 0xFFD5E9DF, v -> open("/portal.php?role=student")));
        p.addView(button("Teacher portal", 0xFFFFE8B7, v -> open("/portal.php?role=teacher")));
        p.addView(button("My checklist  ·  Offline", GREEN, v -> planner()));
        p.addView(button("School website", 0xFFFFFFFF, v -> open("/")));
        p.addView(button("School administration", 0xFFFFFFFF, v -> open("/admin/")));
    }

    void planner() {
        current = "planner";
        LinearLayout p = page();
        p.addView(button("‹  Home", GREEN, v -> home()));
        p.addView(label("My checklist", 28, true));
        p.addView(label("Saved on this device. Anyone using it can see these reminders.", 15, false));
        SharedPreferences prefs = getSharedPreferences("tasks", MODE_PRIVATE);
        JSONArray tasks;
        // A missing key reads as "[]". Unparseable stored text falls back to an empty list instead
        // of crashing, and the bad value stays until the next save overwrites it.
        try { tasks = new JSONArray(prefs.getString("list", "[]")); }
        catch (Exception e) { tasks = new JSONArray(); }
        EditText input = new EditText(this);
        input.setHint("Add a task");
        input.setSingleLine(true);
        // Caps typed entries at 200 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        p.addView(input);
        // tasks is assigned in both the try and the catch, so it is not effectively final. This
        // copy lets the lambdas capture it.
        JSONArray list = tasks;
        p.addView(button("Add task", 0xFFD5E9DF, v -> {
            String value = input.getText().toString().trim();
            // Input that is empty or only whitespace after trimming is ignored and nothing is
            // saved.
            if (value.isEmpty()) return;
            list.put(value);
            prefs.edit().putString("list", list.toString()).apply();
            // Saves the whole array as one string, then redraws so the new row appears and the
            // input clears.
            planner();
        }));
        for (int i = 0; i < tasks.length(); i++) {
            CheckBox row = new CheckBox(this);
            row.setText(tasks.optString(i));
            row.setTextSize(18);
            row.setMinHeight(dp(50));
            // index is the row's position at the time it was drawn.
            int index = i;
            // Ticking a task removes it and redraws the list.
            row.setOnClickListener(v -> {
                // Later rows shift down by one after a removal. planner() redraws immediately, so
                // every row's captured index matches the array again.
                list.remove(index);
                prefs.edit().putString("list", list.toString()).apply();
                planner();
            });
            p.addView(row);
        }
        p.addView(label("Tick a completed task to remove it.", 14, false));
    }

    void open(String path) {
        current = path;
        frame.removeAllViews();
        LinearLayout p = stack(LinearLayout.VERTICAL);
        frame.addView(p);
        LinearLayout nav = stack(LinearLayout.HORIZONTAL);
        p.addView(nav);
        // Each of the three buttons has weight 1 and width 0, so they share the bar's width
        // equally.
        nav.addView(button("‹ Home", 0xFFD5E9DF, v -> home()), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        nav.addView(button("Back", 0xFFFFFFFF, v -> back()), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Reloads the path first passed to open(), not whichever page the user has navigated to
        // since.
        nav.addView(button("Reopen", 0xFFFFE8B7, v -> web.loadUrl(ROOT + current)), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        p.addView(progress, MATCH_PARENT, dp(4));
        web = new WebView(this);
        // Height 0 with weight 1 makes the WebView fill whatever height is left below the bar and
        // the progress strip.
        p.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        WebSettings s = web.getSettings();
        // Blocks file and content URLs, skips the cache, and refuses http subresources on https
        // pages.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) {
                progress.setProgress(value);
                // INVISIBLE rather than GONE keeps the 4dp strip's space, so the WebView does not
                // jump when loading finishes.
                progress.setVisibility(value == 100 ? View.INVISIBLE : View.VISIBLE);
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri u = request.getUrl();
                String scheme = u.getScheme();
                // Only the school's own https host stays inside the WebView.
                if ("https".equals(scheme) && "learninghub.example".equals(u.getHost())
                        && (u.getPort() == -1 || u.getPort() == 443)) return false;
                // Anything off the school host is only handed to another app when it is a
                // main-frame navigation the user tapped and uses tel, mailto or https. tel opens
                // the dialer without placing a call.
                if (request.isForMainFrame() && request.hasGesture() &&
                    ("tel".equals(scheme) || "mailto".equals(scheme) || "https".equals(scheme))) {
                    try { startActivity(new Intent("tel".equals(scheme)
                        ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, u)); }
                    catch (ActivityNotFoundException ignored) { }
                }
                return true;
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                // Subresource failures stay silent. The view == web check ignores callbacks from a
                // WebView that has already been replaced.
                if (request.isForMainFrame() && view == web)
                    Toast.makeText(MainActivity.this, "Check your connection, then tap Reopen.", Toast.LENGTH_LONG).show();
            }
        });
        web.loadUrl(ROOT + path);
    }
    void back() {
        // Steps back through WebView history first, then returns home from the checklist or web
        // screen, and finishes only when already on home.
        if (web != null && web.canGoBack()) web.goBack();
        else if (!current.isEmpty()) home(); else finish();
    }
    @Override public void onBackPressed() { back(); }
    @Override protected void onDestroy() {
        // Same teardown as page(): the WebView is detached from its parent before being destroyed.
        if (web != null) { ((ViewGroup) web.getParent()).removeView(web); web.destroy(); web = null; }
        super.onDestroy();
    }
}
