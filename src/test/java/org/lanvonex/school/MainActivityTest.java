/*
 * Robolectric tests that drive MainActivity only through its on-screen views. They cover the home
 * screen, the web screens' loaded URLs and WebView teardown, link routing, error toasts and the
 * offline checklist kept in shared preferences. The helpers form one path: all gathers views of a
 * type under a.frame, texts reads their labels in that order, and tap clicks the first TextView
 * whose text matches exactly. Buttons and check boxes are TextViews, so tap reaches them too.
 */
package org.lanvonex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new test-class instance for each test, so every test starts from a freshly
     * created, started and resumed activity.
     */
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = controller.get();

    <T extends View> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(a.frame, type, found);
        return found;
    }
    /**
     * Walks the tree depth-first and adds a parent before its children, so the lists come back in
     * layout order. The order-sensitive assertEquals checks below depend on this.
     */
    static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
    }
    List<String> texts(Class<? extends TextView> type) {
        List<String> t = new ArrayList<>();
        for (TextView v : all(type)) t.add(v.getText().toString());
        return t;
    }
    /**
     * The match is exact, spaces included, so "‹ Home" and "‹  Home" are different targets. When
     * several views share a text, the first in tree order is clicked.
     */
    void tap(String text) {
        for (TextView v : all(TextView.class))
            if (v.getText().toString().equals(text)) { v.performClick(); return; }
        throw new AssertionError("no view reads " + text);
    }
    /**
     * Reads the last URL handed to loadUrl, not the URL the page has navigated to.
     */
    String url() { return shadowOf(a.web).getLastLoadedUrl(); }
    /**
     * Builds a fake request in which only the URL, main-frame flag and gesture flag vary. It is
     * never a redirect, always uses GET and carries no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    // Home

    @Test public void homeShowsPicturesTitleAndFiveButtons() {
        for (ImageView v : all(ImageView.class)) assertNotNull(v.getDrawable());
        // The loop above passes trivially when there are no pictures, so this count makes sure
        // exactly two were checked.
        assertEquals(2, all(ImageView.class).size());
        assertTrue(texts(TextView.class).contains("My classroom"));
        assertEquals(List.of("Student portal", "Teacher portal", "My checklist  ·  Offline",
            "School website", "School administration"), texts(Button.class));
    }

    // Web screens

    @Test public void portalButtonsLoadTheirPaths() {
        // Each case pairs a button label with the path expected after MainActivity.ROOT.
        String[][] cases = {{"Student portal", "/portal.php?role=student"},
            {"Teacher portal", "/portal.php?role=teacher"}, {"School website", "/"},
            {"School administration", "/admin/"}};
        for (String[] c : cases) {
            tap(c[0]);
            assertEquals(MainActivity.ROOT + c[1], url());
            // Going home between cases brings the next portal button back into the view tree.
            tap("‹ Home");
        }
    }

    @Test public void homeButtonDestroysTheWebView() {
        tap("Student portal");
        // The reference is kept because pressing home clears a.web, and the destroyed WebView
        // still has to be inspected.
        WebView web = a.web;
        tap("‹ Home");
        assertNull(a.web);
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(texts(TextView.class).contains("My classroom"));
    }

    @Test public void reopenLoadsTheFirstPathAgain() {
        tap("Teacher portal");
        // Moving to another page shows that Reopen returns to the screen's first path rather than
        // reloading the current page.
        a.web.loadUrl(MainActivity.ROOT + "/timetable");
        tap("Reopen");
        assertEquals(MainActivity.ROOT + "/portal.php?role=teacher", url());
    }

    @Test public void backStepsThroughHistoryThenHomeThenFinishes() {
        tap("School website");
        // With two history entries the WebView can go back. The Back button steps through history
        // once, the next system back leaves the web screen without finishing, and the one after
        // that finishes from home.
        shadowOf(a.web).pushEntryToHistory(MainActivity.ROOT + "/");
        shadowOf(a.web).pushEntryToHistory(MainActivity.ROOT + "/news");
        tap("Back");
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        a.onBackPressed();
        assertNull(a.web);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void progressStripFollowsAndHidesAt100() {
        tap("Student portal");
        ProgressBar bar = all(ProgressBar.class).get(0);
        // Progress is fed through the chrome client the same way a loading page would report it.
        shadowOf(a.web).getWebChromeClient().onProgressChanged(a.web, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(a.web).getWebChromeClient().onProgressChanged(a.web, 100);
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test public void linkRules() {
        tap("Student portal");
        var client = shadowOf(a.web).getWebViewClient();
        // false keeps the load in the WebView. The same host on port 443 stays inside, while port
        // 8443 is sent out through an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://learninghub.example:443/x", true, true)));
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://learninghub.example:8443/", true, true)));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        // tel links open the dialer, and mailto links are sent out as a view intent.
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("tel:5550100", true, true)));
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("mailto:office@school.example", true, true)));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        // Plain http, a missing user gesture and a non-main-frame request to another host are each
        // blocked. The client returns true and, as checked below, starts no activity.
        for (WebResourceRequest r : List.of(request("http://other.example/", true, true),
                request("https://other.example/", true, false), request("https://other.example/", false, true)))
            assertTrue(client.shouldOverrideUrlLoading(a.web, r));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void onlyMainFrameErrorsShowTheToast() {
        tap("Student portal");
        var client = shadowOf(a.web).getWebViewClient();
        // A failed subresource such as an image stays silent, even with a null error. Only a
        // main-frame failure shows the toast.
        client.onReceivedError(a.web, request(MainActivity.ROOT + "/logo.png", false, false), null);
        assertEquals(0, ShadowToast.shownToastCount());
        client.onReceivedError(a.web, request(MainActivity.ROOT + "/", true, false), null);
        assertEquals("Check your connection, then tap Reopen.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void onDestroyTearsDownTheWebView() {
        tap("Student portal");
        WebView web = a.web;
        // Destroying through the controller runs the activity's onDestroy, which must release the
        // WebView just as the home button does.
        controller.destroy();
        assertNull(a.web);
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    // Offline checklist

    void add(String task) {
        // The first EditText in the tree is the new-task input.
        all(EditText.class).get(0).setText(task);
        tap("Add task");
    }

    @Test public void addedTasksShowTrimmedInOrderAndClearTheInput() {
        tap("My checklist  ·  Offline");
        add("  Maths homework ");
        add("Pack gym kit");
        assertEquals(List.of("Maths homework", "Pack gym kit"), texts(CheckBox.class));
        // A successful add empties the input so the next task starts blank.
        assertEquals("", all(EditText.class).get(0).getText().toString());
    }

    @Test public void blankEntryAddsAndSavesNothing() {
        tap("My checklist  ·  Offline");
        add("   ");
        assertTrue(all(CheckBox.class).isEmpty());
        // Input that trims to nothing adds no row and never writes the "list" key.
        assertFalse(a.getSharedPreferences("tasks", 0).contains("list"));
    }

    @Test public void inputTakesAtMost200Characters() {
        tap("My checklist  ·  Offline");
        EditText input = all(EditText.class).get(0);
        input.setText("x".repeat(250));
        // The input truncates 250 typed characters to 200.
        assertEquals(200, input.length());
    }

    @Test public void tickingRemovesOnlyThatTask() {
        tap("My checklist  ·  Offline");
        add("one");
        add("two");
        add("three");
        // Index 1 is "two". Ticking removes the task instead of leaving it checked.
        all(CheckBox.class).get(1).performClick();
        assertEquals(List.of("one", "three"), texts(CheckBox.class));
    }

    @Test public void tasksSurviveRecreateAsJsonArray() {
        tap("My checklist  ·  Offline");
        add("Return library book");
        // recreate returns a new activity instance, so a is reassigned to make the helpers walk
        // the new frame.
        a = controller.recreate().get();
        tap("My checklist  ·  Offline");
        assertEquals(List.of("Return library book"), texts(CheckBox.class));
        assertEquals("[\"Return library book\"]", a.getSharedPreferences("tasks", 0).getString("list", null));
    }

    @Test public void unreadableStoredListShowsEmptyAndIsReplaced() {
        // commit writes synchronously, so the malformed value is in place before the checklist
        // reads it. It is shown as an empty list and overwritten by the next add.
        a.getSharedPreferences("tasks", 0).edit().putString("list", "{broken").commit();
        tap("My checklist  ·  Offline");
        assertTrue(all(CheckBox.class).isEmpty());
        add("Bring calculator");
        assertEquals("[\"Bring calculator\"]", a.getSharedPreferences("tasks", 0).getString("list", null));
    }

    @Test public void checklistHomeButtonReturnsHome() {
        tap("My checklist  ·  Offline");
        // The checklist's home label has two spaces after the arrow. An empty current marks the
        // home screen, which again shows five buttons.
        tap("‹  Home");
        assertEquals("", a.current);
        assertEquals(5, all(Button.class).size());
    }
}
