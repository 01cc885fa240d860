/*
 * Keeps one shared manager that identifies the device to an ad server and tracks ad clicks and
 * conversions. getInstance builds it once and calls init, which loads a stored uuid (or one found
 * in another installed app's preferences), a device description string and a site id from manifest
 * meta-data. Later calls only refresh the context. parseAdLink and parseAdUrl store a pending CPI
 * entry in the app's preferences, keyed by the ad's package id. resendPendingConversions later
 * reports entries whose package is now installed and drops the expired ones. Every network call
 * goes through an HttpTask with a callback object that receives this manager.
 */
package jp.basicinc.gamefeat.android.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.URI;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import jp.basicinc.gamefeat.android.sdk.model.AdType;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatAppActivity;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {
    /**
     * Starts as the text from buildUserAgent and gains the SIM operator, operator name and phone
     * type during init. getDeviceInfo returns it once an instance exists.
     */
    public String deviceInfo = "";

    public HttpTask httpTask = null;

    /**
     * Shared by every sendSampledEvent call and never reset. It advances on each call, whether or
     * not an event is sent.
     */
    private static int counter = 0;

    /**
     * クライアントのデバイス情報の文字列を組み立てます。
     */
    private static String buildUserAgent() {
        return "Andorid; GameFeatSDK; " + Build.MODEL + "; API LEVEL "
                + Build.VERSION.SDK_INT + "; ";
    }

    /**
     * AdManager のインスタンスを生成します。
     */
    public static AdManager getInstance(Context context) {
        // Only the first call creates and initializes the instance, so uuid, deviceInfo and siteId
        // are read once and then kept in the static field.
        if (instance == null) {
            instance = new AdManager();
            instance.init(context);
        }
        // init stored the caller's context; this replaces it with the application context on every
        // call, including the first.
        instance.setContext(context.getApplicationContext());

        // Clearing the cached package list makes the next isAppInstalled call query the
        // PackageManager again, so installs made since the previous getInstance are seen.
        instance.installedApps = null;

        return instance;
    }

    /**
     * Before getInstance has run there are no telephony details, so only the base text is
     * returned.
     */
    public static String getDeviceInfo() {
        if (instance == null) {
            return AdManager.buildUserAgent();
        } else {
            return instance.deviceInfo;
        }
    }

    private static int sampleInterval = 1;

    /**
     * イベント送信の間隔を設定します。
     */
    public static void setSampleInterval(int interval) {
        // Zero and negative values are ignored, which keeps the modulo in sendSampledEvent from
        // dividing by zero.
        if (interval > 0 && interval < Integer.MAX_VALUE) {
            sampleInterval = interval;
        }
    }

    public static void sendSampledEvent(
            Context context, int screen, String tag) {
        // Sends on every interval-th call. With interval 3, calls at counter 0, 3 and 6 send,
        // while 1, 2, 4 and 5 are skipped. The counter is passed as the event's third argument,
        // and tag is not used.
        if (counter % sampleInterval == 0) {
            EventTracker.getInstance(context).sendEvent(context, screen, counter);
        }
        counter++;
    }

    private Context context;
    private AdType adType = AdType.DEFAULT;
    /**
     * Set by loadSiteId or setSiteId and appended to every request URL. If neither has run, string
     * concatenation inserts the text null.
     */
    String siteId;
    private boolean initialized = false;
    private List pendingList = null;
    private Calendar calendarCache = null;
    private static AdManager instance;

    /**
     * CPI 情報を保存する
     */
    private void saveCpiEntry(String id, String ad_id) {
        // getCpiJson returns null when no cpi string has been stored yet, so a fresh object is
        // started.
        JSONObject json = getCpiJson();
        if (json == null) {
            json = new JSONObject();
        }
        try {
            // A repeat entry for the same package replaces the old one, restarting the expiry
            // window and resetting cv_time.
            if (json.has(id)) {
                json.remove(id);
            }
            JSONObject item = new JSONObject();
            item.put("ad_id", ad_id);
            // Expiry is now plus 86,400,000 ms. resendPendingConversions removes the entry once
            // that moment has passed.
            item.put("expire", System.currentTimeMillis() + 24 * 60 * 60 * 1000); // 24時間有効
            // reportConversion sends the current time when cv_time is 0, and retryConversions only
            // resends entries whose cv_time is above zero.
            item.put("cv_time", 0);
            json.put(id, item);
            SharedPreferences pref = getPrefs();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("cpi", json.toString());
            // The write is the last step, so an exception while building the entry leaves the
            // stored map unchanged.
            editor.commit();

        } catch (Exception e) {
            // ignore
        }
    }

    /*
     * コンバージョンを報告する
     */
    private void reportConversion(final String id, final String ad_id,
            final long cv_time) {
        // The callback receives the original cv_time, not the substituted current time.
        final HttpTask task = new HttpTask(new ConversionCallback(this, id,
                cv_time));
        long time = cv_time;
        if (cv_time == 0) {
            time = System.currentTimeMillis();
        }
        // The prefix picks the endpoint and is stripped from ad_id. For example, "ad_popup_12"
        // goes to the popup endpoint as 12, "ad_icon_7" goes to the icon endpoint as 7, and
        // anything else is sent unchanged to the general endpoint.
        if (ad_id.startsWith("ad_popup_")) {
            String ad_id2 = ad_id.replace("ad_popup_", "");
            task.get("https://www.gamefeat.net/api/v1/reportPopupCv/?" + "pid=" + id + "&uuid=" + uuid + "&site_id="
                    + siteId + "&ad_id=" + ad_id2 + "&cv_time=" + time);
        } else if (ad_id.startsWith("ad_icon_")) {
            String ad_id2 = ad_id.replace("ad_icon_", "");
            task.get("https://www.gamefeat.net/api/v1/reportIconCv/?" + "pid=" + id + "&uuid=" + uuid + "&site_id="
                    + siteId + "&ad_id=" + ad_id2 + "&cv_time=" + time);
        } else {
            task.get("https://www.gamefeat.net/api/v1/reportCv/?" + "pid=" + id + "&uuid=" + uuid + "&site_id="
                    + siteId + "&ad_id=" + ad_id + "&cv_time=" + time);

        }
    }

    private List installedApps;

    /**
     * Posts a JSON body with uuid, site_id and packages. putOpt leaves out packages when it is
     * null, and a failure while building the body is ignored, so whatever was already added is
     * still sent.
     */
    void reportInstalledApps(JSONArray packages,
            final ResultListener resultListener) {
        final HttpTask task = new HttpTask(new InstallAppsCallback(this,
                resultListener));
        JSONObject params = new JSONObject();
        try {
            params.put("uuid", uuid);
            params.put("site_id", siteId);
            params.putOpt("packages", packages);
        } catch (Exception e) {
        }

        task.post("https://www.gamefeat.net/api/v1/reportInstallApps", params.toString());
    }

    /**
     * GameFeatAppActivity の呼び出し
     * 
     * @param context
     */
    public static void openGameFeatActivity(final Context context) {
        // No FLAG_ACTIVITY_NEW_TASK is set, so on Android the context passed should be an
        // Activity.
        Intent intent = new Intent(context, GameFeatAppActivity.class);
        context.startActivity(intent);
    }

    public static void reportOrientation(Context context) {
        Configuration c = context.getResources().getConfiguration();
        // Landscape sends screen 1, while portrait and square send 0. Any other value sends
        // nothing and does not advance the sampling counter.
        if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sendSampledEvent(context, 1, null);
        } else if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
            sendSampledEvent(context, 0, null);
        } else if (c.orientation == Configuration.ORIENTATION_SQUARE) {
            sendSampledEvent(context, 0, null);
        }
    }

    /**
     * UUID の読み込み
     */
    private void init(Context context) {
        // The context must be set first, because loadUuid reads preferences through it.
        setContext(context);
        uuid = loadUuid();
        deviceInfo = buildUserAgent();
        // Telephony details are best-effort. If the service is missing or throws, deviceInfo keeps
        // the base text and init continues.
        try {
            TelephonyManager m = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            deviceInfo += "Operator=" + m.getSimOperator() + "; ";
            deviceInfo += "OperatorName=" + m.getSimOperatorName() + "; ";
            deviceInfo += "PhoneType=" + m.getPhoneType() + "; ";
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Other apps are searched only when this app's preferences hold no uuid. The uuid found is
        // not written back to this app's preferences here.
        if (hasUuid() == false) {
            // インストール済みアプリに保存された uuid を探す
            uuid = findUuidFromInstalledApps();
        }
        try {
            loadSiteId();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * アプリリスト取得
     * 
     * @param listener
     */
    private void fetchAppList(final ResultListener listener) {
        HttpTask task = new HttpTask(new AppListCallback(this,
                listener));
        task.get("https://www.gamefeat.net/api/v1/requestAppList.json?uuid=" + uuid
                + "&site_id=" + siteId);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    private SharedPreferences getPackagePrefs(final String pkg) {
        SharedPreferences prefs = null;
        try {
            // Opens the other package's preferences file, named with the same gamefeat_sdk_
            // pattern as getPrefs. It returns null when the package context cannot be created, and
            // callers skip that package.
            Context ctx = context.createPackageContext(pkg,
                    Context.CONTEXT_RESTRICTED);
            prefs = ctx.getSharedPreferences("gamefeat_sdk_" + pkg,
                    Context.MODE_PRIVATE);
        } catch (Exception e) {
            // ignore
        }
        return prefs;
    }

    private String loadUuid() {
        SharedPreferences prefs = getPrefs();
        // プリファレンスから uuid を取得
        return prefs.getString("uuid", "");
    }

    /**
     * Walks installed applications in PackageManager order and returns the first non-empty uuid,
     * or an empty string if none is found.
     */
    private String findUuidFromInstalledApps() {
        String str = "";
        PackageManager pm = context.getPackageManager();
        final List<ApplicationInfo> pkgs = pm
                .getInstalledApplications(PackageManager.GET_META_DATA);
        for (final ApplicationInfo pkg : pkgs) {
            SharedPreferences prefs = getPackagePrefs(pkg.packageName);
            if (prefs == null) {
                continue;
            }
            String temp = prefs.getString("uuid", "");
            if (temp.length() != 0) {
                str = temp;
                break;
            }
        }
        return str;
    }

    /**
     * cpi の json オブジェクトを読み込む
     */
    final JSONObject getCpiJson() {
        SharedPreferences pref = getPrefs();
        JSONObject json = null;
        try {
            // The empty default is not valid JSON, so when nothing has been saved yet this returns
            // null.
            json = new JSONObject(pref.getString("cpi", ""));
        } catch (Exception e) {
            /* 初回起動時のみ例外になる */
            // ignore
        }
        return json;
    }

    /**
     * オーバーレイ広告の URL を組み立てる
     */
    public String buildOverlayUrl(final int width, final int height) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://www.gamefeat.net/api/v1/requestOverlay?");
        sb.append("uuid=").append(uuid);
        sb.append("&site_id=").append(siteId);
        sb.append("&w=").append(width);
        sb.append("&h=").append(height);
        // Appending the current time makes the URL differ on every millisecond.
        sb.append("&time=").append(System.currentTimeMillis());
        return sb.toString();
    }

    /**
     * 商品詳細の画面の表示の為にintent を発行する
     * 
     * @param context
     * @param url
     */
    public void openUrl(Context context, String url) {
        Uri uri = Uri.parse(url); // ad_urlを指定
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets a non-Activity context start the view. Combined with MULTIPLE_TASK, a new
        // task is started even if one already exists for the target.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        context.startActivity(intent);
    }

    /**
     * 広告のクリックを報告し、マーケットを呼び出す
     */
    public void openStore(Context context, AdLink adLink) {
        // The click is reported before the store opens. Any exception from either step is ignored,
        // so the caller gets no signal of failure.
        try {
            reportClick(adLink);
            openUrl(context, "market://details?id=" + adLink.getId().toString());
        } catch (Exception e) {
            // ignore
        }
    }

    public void openAdLink(Context context, AdLink adLink, String adUrl) {
        try {
            reportClick(adLink);
            openUrl(context, adUrl);
        } catch (Exception e) {
            // ignore
        }
    }

    public void reportConversionWithPrefix(final String pid,
            final String adId, String prefix) {
        // Only stores a CPI entry with the prefix joined to the ad id; the report itself is sent
        // later by resendPendingConversions. For example, prefix "ad_icon_" with adId "7" stores
        // "ad_icon_7", which later goes to the icon endpoint.
        saveCpiEntry(pid, prefix + adId);
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    private Calendar calendar = null;

    /**
     * クリック時に報告
     * 
     * @param adLink
     *            広告リンク
     */
    public void reportClick(final AdLink adLink) {
        HttpTask task = new HttpTask(new ClickCallback(this));
        task.get("https://www.gamefeat.net/api/v1/reportClick/?pid=" + adLink.getId() + "&uuid=" + uuid
                + "&site_id=" + siteId + "&ad_id=" + adLink.getAdId());
    }

    final SharedPreferences getPrefs() {
        // One file per host package, holding the uuid and cpi keys.
        return context.getSharedPreferences(
                "gamefeat_sdk_" + context.getPackageName(),
                Context.MODE_PRIVATE);
    }

    /**
     * アプリリスト取得
     * 
     * @param listener
     */
    public void requestAppList(final ResultListener listener) {
        fetchAppList(listener);
    }

    /**
     * 広告タイプをセットする
     */
    public void setAdType(final AdType adType) {
        this.adType = adType;
    }

    public void setInstalledPackages(final JSONArray packages) {
        // Storing the packages also records the current time through setCalendar.
        this.setCalendar(Calendar.getInstance());
        installedPackages = packages;
    }

    public JSONArray getInstalledPackages() {
        return installedPackages;
    }

    private JSONArray installedPackages = null;

    public boolean isNotGameFeatLink(final String url) {
        // Returns false only when the URL starts with the custom scheme; the scheme appearing
        // later in the URL still counts as not a link.
        return url.indexOf("gamefeat://") != 0;
    }

    public String buildIconAdsUrl(final int count) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://www.gamefeat.net/api/v1/requestIconAds.json?");
        sb.append("uuid=").append(uuid);
        sb.append("&site_id=").append(siteId);
        sb.append("&count=").append(count);
        sb.append("&time=").append(System.currentTimeMillis());
        return sb.toString();
    }

    /**
     * Returns the UTF-8-decoded value of the first query parameter named url. It returns an empty
     * string when the parameter is absent or the URL cannot be parsed.
     */
    public String extractUrlParam(final String url) {
        String param = "";
        try {
            URI uri = new URI(url);
            List<NameValuePair> queryParameters = URLEncodedUtils.parse(uri,
                    "UTF-8");
            for (final NameValuePair p : queryParameters) {
                if (p.getName().compareTo("url") == 0) {
                    param = p.getValue();
                    break;
                }
            }
        } catch (Exception e) {
        }
        return param;
    }

    public void launchApp(final Context context, final String pkgName) {
        PackageManager pm = context.getPackageManager();
        // The intent is null when the package is not installed or has no launchable activity, and
        // then nothing is started.
        Intent intent = pm.getLaunchIntentForPackage(pkgName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public void loadAppList(final ResultListener listener) {
        fetchAppList(listener);
    }

    public boolean hasUuid() {
        // An empty string counts as no uuid, matching the default returned by loadUuid.
        return uuid != null && uuid.length() != 0;
    }

    public String buildBaseUrl() {
        // The base address comes from adType, which stays AdType.DEFAULT until setAdType is
        // called.
        return adType.getUrl() + "?uuid=" + uuid + "&site_id=" + siteId;
    }

    public AdLink parseAdLink(final String url) {
        String ad_id = "";
        String id = "";
        if (url.indexOf("gamefeat://") == 0) {
            try {
                URI uri = new URI(url);
                List<NameValuePair> queryParameters = URLEncodedUtils.parse(
                        uri, "UTF-8");
                for (final NameValuePair p : queryParameters) {
                    if (p.getName().compareTo("ad_id") == 0) {
                        ad_id = p.getValue();
                    } else if (p.getName().compareTo("id") == 0) {
                        id = p.getValue();
                    }
                }
                // 成功したら登録する
                saveCpiEntry(id, ad_id);
            } catch (Exception e) {
                // ignore
            }
        }
        return new AdLink(id, ad_id);
    }

    public void requestUuid(final ResultListener listener) {
        final HttpTask task = new HttpTask(new UuidResponseHandler(this,
                listener));
        // UuidResponseHandler puts the returned uuid into this manager and its preferences.
        task.get("https://www.gamefeat.net/api/v1/requestUUID.json");
    }

    /**
     * Same parsing as parseAdLink but without the scheme check, so any parseable URL is saved,
     * even one under an empty id.
     */
    public AdLink parseAdUrl(final String url) {
        List<NameValuePair> queryParameters;
        String ad_id = "";
        String id = "";
        try {
            URI uri = new URI(url);
            queryParameters = URLEncodedUtils.parse(uri, "UTF-8");
            for (final NameValuePair p : queryParameters) {
                if (p.getName().compareTo("ad_id") == 0) {
                    ad_id = p.getValue();
                } else if (p.getName().compareTo("id") == 0) {
                    id = p.getValue();
                }
            }
            // 成功したら登録する
            saveCpiEntry(id, ad_id);
        } catch (Exception e) {
            // ignore
        }
        return new AdLink(id, ad_id);
    }

    /**
     * Empty, so every logDebug call has no effect.
     */
    public void logDebug(final String msg) {
    }

    public void resendPendingConversions() {
        JSONObject json = getCpiJson();
        if (json == null) {
            json = new JSONObject();
        }

        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String pid = iter.next();
            logDebug("JSON_LOOP:" + pid);

            // Entries for packages not yet installed are left as they are, to be checked on a
            // later call.
            if (isAppInstalled(pid)) {
                try {
                    JSONObject object = json.getJSONObject(pid);
                    long expireTime = object.getLong("expire");
                    // Unexpired entries are reported but not removed here. Expired ones are
                    // dropped through the key iterator before the map is written back.
                    if (System.currentTimeMillis() < expireTime) {
                        reportConversion(pid, object.getString("ad_id"),
                                object.getLong("cv_time"));
                    } else {
                        logDebug("TIME_OVER");
                        iter.remove();
                    }
                } catch (Exception e) {
                }
            }
        }
        // The map is written back even when nothing changed.
        SharedPreferences pref = getPrefs();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("cpi", json.toString());
        editor.commit();
    }

    /**
     * Unlike resendPendingConversions, this checks neither install state nor expiry, and writes
     * nothing back.
     */
    public void retryConversions() {
        JSONObject json = getCpiJson();
        if (json == null) {
            json = new JSONObject();
        }

        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            final String pid = iter.next();
            try {
                JSONObject object = json.getJSONObject(pid);
                long cv_time = object.getLong("cv_time");
                // An entry stored with cv_time 0 is never retried here.
                if (cv_time > 0) {
                    // cv_timeが設定されている場合リトライが必要
                    reportConversion(pid, object.getString("ad_id"), cv_time);
                }
            } catch (Exception e) {
            }
        }
    }

    public boolean isAppInstalled(final String packageURI) {
        // Filled lazily on first use and cleared by getInstance, so one list serves a whole resend
        // loop.
        if (installedApps == null) {
            PackageManager pm = context.getPackageManager();
            installedApps = pm
                    .getInstalledApplications(PackageManager.GET_META_DATA);
        }
        boolean appInstalled = false;

        for (final ApplicationInfo ai : (List<ApplicationInfo>) installedApps) {
            // The key must match packageName exactly.
            if (ai.packageName.equals(packageURI)) {
                appInstalled = true;
                break;
            }
        }
        return appInstalled;
    }

    public String buildPopupIconUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("https://www.gamefeat.net/api/v1/requestPopupIconAds.json?");
        sb.append("uuid=" + uuid);
        sb.append("&site_id=" + siteId);
        sb.append("&time=" + System.currentTimeMillis());
        return sb.toString();
    }

    /**
     * Set by init and by UuidResponseHandler, and appended to every request.
     */
    public String uuid;

    public void setSiteId(final String siteId) {
        this.siteId = siteId;
    }

    public void loadSiteId() {
        try {
            final ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            // A missing metaData bundle or key throws, is caught, and leaves siteId unchanged.
            // toString turns a numeric value such as 123 into "123".
            siteId = appInfo.metaData.get("gamefeat_site_id").toString();
        } catch (Exception e) {
        }
    }
}
