/*
 * Robolectric tests of AdManager. Each test clears its singleton, then drives uuid requests,
 * ad-link parsing, store opening, conversion reports, installed-app narrowing, the ad wall and
 * event sampling. Network effects are checked through StandIn.log(), a text of request lines that
 * the helpers count or poll. waitFor keeps idling the main looper so that callbacks posted from
 * background work get delivered.
 */
package jp.basicinc.gamefeat.android.sdk.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import jp.basicinc.gamefeat.android.sdk.view.GameFeatAppActivity;
import jp.co.evneren.game.stamps.StandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private Application app;
    private boolean finished;
    /**
     * Only onFinish records anything, so the waits in withUuid and appListIsNarrowedToInstalled
     * end on any outcome, error included.
     */
    private final ResultListener listener = new ResultListener() {
        public void onSuccess() {}
        public void onError() {}
        public void onCancel() {}
        public void onFinish() { finished = true; }
    };

    /** A fresh process: the singleton is made again from this test's context. */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // Without clearing, a singleton built in an earlier test would keep that test's context
        // and loaded state.
        newProcess();
    }

    private static void newProcess() throws Exception {
        // Reflection nulls the static field instance, so the next getInstance builds a new object
        // and reads preferences again, as a restarted process would.
        Field f = AdManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void waitFor(BooleanSupplier done) throws Exception {
        // Polls every 20 ms for up to 10 s and fails as soon as the deadline passes with the
        // condition still false.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitLog(String line) throws Exception {
        waitFor(() -> count(line) > 0);
    }

    private static int count(String line) {
        try {
            // Limit -1 keeps trailing empty pieces, so pieces minus one equals the number of
            // occurrences even at the end of the log: "a|b|" split on "|" gives 3 pieces, count 2.
            // Pattern.quote makes ? and & literal. A failed read gives -1, so waitLog simply keeps
            // polling.
            return StandIn.log().split(java.util.regex.Pattern.quote(line), -1).length - 1;
        } catch (Exception e) {
            return -1;
        }
    }

    private AdManager withUuid() throws Exception {
        AdManager m = AdManager.getInstance(app);
        // Reset before the request so that an onFinish left from an earlier call cannot end this
        // wait.
        finished = false;
        m.requestUuid(listener);
        waitFor(() -> finished);
        return m;
    }

    private void install(String... pkgs) {
        for (String pkg : pkgs) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    @Test
    public void uuidIsStoredAndKept() throws Exception {
        app.getApplicationInfo().targetSdkVersion = 24; // world-readable preferences throw from here on
        // The uuid must sit in the preferences file named gamefeat_sdk_ plus the package name, and
        // a new instance must find it there.
        String uuid = withUuid().uuid;
        assertTrue(uuid.matches("[0-9a-f-]{36}"));
        assertEquals(uuid, app.getSharedPreferences("gamefeat_sdk_" + app.getPackageName(), 0).getString("uuid", ""));
        newProcess();
        AdManager m = AdManager.getInstance(app);
        assertTrue(m.hasUuid());
        assertEquals(uuid, m.uuid);
    }

    @Test
    public void adLinkIsStoredAndClickOpensStore() throws Exception {
        AdManager m = withUuid();
        // Parsing stores the package in the cpi JSON with its ad_id; cv_time stays 0 until a
        // conversion is recorded, as pendingConversions shows.
        AdLink link = m.parseAdLink("gamefeat://open?id=com.example.g2&ad_id=7");
        JSONObject entry = m.getCpiJson().getJSONObject("com.example.g2");
        assertEquals("7", entry.getString("ad_id"));
        assertEquals(0, entry.getLong("cv_time"));
        m.openStore(app, link);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.g2", store.getDataString());
        // The click report goes out in the background, hence the wait; site_id appears as the
        // literal text null.
        waitLog("reportClick/?pid=com.example.g2&uuid=" + m.uuid + "&site_id=null&ad_id=7");
        m.launchApp(app, "com.example.g2"); // not installed: nothing starts
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pendingConversions() throws Exception {
        // old and cv are installed but none is not, giving three cases: an expired entry, an
        // installed one and a missing one.
        install("com.example.old", "com.example.cv");
        AdManager m = AdManager.getInstance(app);
        assertFalse(m.hasUuid());
        m.parseAdLink("gamefeat://open?id=com.example.old&ad_id=1");
        JSONObject cpi = m.getCpiJson();
        cpi.getJSONObject("com.example.old").put("expire", System.currentTimeMillis() - 1); // saved over 24 h ago
        // Written back under the cpi key so the manager sees the changed expire.
        m.getPrefs().edit().putString("cpi", cpi.toString()).commit();
        m.parseAdLink("gamefeat://open?id=com.example.cv&ad_id=2");
        m.parseAdLink("gamefeat://open?id=com.example.none&ad_id=3");
        // no uuid yet: the server refuses the conversion, which is kept with its time
        m.resendPendingConversions();
        // The expired entry is dropped at once, while the installed entry gets its cv_time later,
        // from the refused send; the uninstalled entry keeps 0.
        assertFalse(m.getCpiJson().has("com.example.old"));
        waitFor(() -> m.getCpiJson().optJSONObject("com.example.cv").optLong("cv_time") > 0);
        long cvTime = m.getCpiJson().getJSONObject("com.example.cv").getLong("cv_time");
        assertEquals(0, m.getCpiJson().getJSONObject("com.example.none").getLong("cv_time"));

        // With a uuid, retryConversions resends using the recorded cv_time and drops the entry
        // once accepted. The trailing space in the log check ends the number, so a longer cv_time
        // cannot match.
        withUuid().retryConversions();
        waitFor(() -> !m.getCpiJson().has("com.example.cv"));
        assertTrue(StandIn.log().contains("reportCv/?pid=com.example.cv&uuid=" + m.uuid
                + "&site_id=null&ad_id=2&cv_time=" + cvTime + " "));
        assertTrue(m.getCpiJson().has("com.example.none"));
    }

    @Test
    public void appListIsNarrowedToInstalled() throws Exception {
        install("com.example.g4in");
        AdManager m = withUuid();
        m.reportClick(new AdLink("com.example.g4in", "1"));
        m.reportClick(new AdLink("com.example.g4out", "2"));
        // Waiting for the second click's report line makes both packages known before the list is
        // requested.
        waitLog("pid=com.example.g4out&uuid=" + m.uuid);
        finished = false;
        m.requestAppList(listener);
        waitFor(() -> finished);
        assertEquals("[\"com.example.g4in\"]", m.getInstalledPackages().toString());
        assertTrue(StandIn.log().contains("POST /api/v1/reportInstallApps {\"uuid\":\"" + m.uuid
                + "\",\"packages\":[\"com.example.g4in\"]}"));
    }

    @Test
    public void adWallRoutesGameFeatLinks() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.openGameFeatActivity(game);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(GameFeatAppActivity.class.getName(), intent.getComponent().getClassName());
        Activity wall = Robolectric.buildActivity(GameFeatAppActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
        // The ad wall's content view holds the WebView as its first child, loaded with
        // buildBaseUrl().
        assertEquals(AdManager.getInstance(wall).buildBaseUrl(), shadowOf(web).getLastLoadedUrl());

        // https links stay in the WebView (false). gamefeat links are taken over (true) and open
        // the store page for id, or the decoded url parameter when one is present.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.gamefeat.net/x"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "gamefeat://open?id=com.example.g5&ad_id=1"));
        assertEquals("market://details?id=com.example.g5", shadowOf(wall).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "gamefeat://open?id=com.example.g5&ad_id=2&url=https%3A%2F%2Fad.example%2F%3Fa%3D1"));
        assertEquals("https://ad.example/?a=1", shadowOf(wall).getNextStartedActivity().getDataString());
    }

    @Test
    public void everyThirdSampledEventIsSent() throws Exception {
        String events = "GET /api/v1/reportEvent?uuid=" + withUuid().uuid + "&";
        // With interval 3, six calls send two events; the 300 ms sleep then checks that no late
        // extra event arrives.
        AdManager.setSampleInterval(3);
        for (int i = 0; i < 6; i++) {
            AdManager.sendSampledEvent(app, 0, null);
        }
        waitFor(() -> count(events) == 2);
        Thread.sleep(300);
        assertEquals(2, count(events));
    }

    @Test
    public void malformedUrls() throws Exception {
        AdManager m = AdManager.getInstance(app);
        // A space makes the link unparsable and the result empty. The url value is decoded once,
        // so %25zz gives %zz, which is not decoded again.
        assertEquals("", m.extractUrlParam("gamefeat://open?id=a b"));
        assertEquals("%zz", m.extractUrlParam("gamefeat://open?id=a&url=%25zz"));
        assertEquals("", m.extractUrlParam("gamefeat://open?id=a"));
        AdLink link = m.parseAdUrl("http://x/?id=a b&ad_id=1");
        assertEquals("", link.getId());
        assertEquals("", link.getAdId());
        // Nothing was ever saved in this fresh instance, so the cpi JSON is still null.
        assertNull(m.getCpiJson());
    }
}
