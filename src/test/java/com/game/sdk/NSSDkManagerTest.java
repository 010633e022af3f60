/*
 * Checks NSSDkManager end to end under Robolectric. Each test launches the game's activity, points
 * requests at a local StatisticsServer, and drives the manager through its public calls. It then
 * checks both what the server received and what was left in SharedPreferences. The manager is one
 * shared instance with static state, so setUp resets three static fields and tearDown stops its
 * timer; this keeps a test from seeing values or ticks left by an earlier one. PluginHost.settle
 * must follow each call that makes a request, or the callbacks that write preferences will not yet
 * have run.
 */
package com.game.sdk;

import static com.game.sdk.NSSDkManager.ADTYPE_INTERSTITIAL;
import static com.game.sdk.NSSDkManager.ADTYPE_STIMULATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.game.sdk.util.SpUtil;
import com.game.server.StatisticsServer;
import com.ralmenex.main.PluginHost;
import com.ralmenex.main.UnityMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NSSDkManagerTest {
    /**
     * Path prefix of most reporting calls. The install report is checked at /game-1001/api/regUser
     * instead.
     */
    private static final String API = "/game-YOUR_APP_ID/api/";
    private static final String STRATEGY = "/game-management/api/adStrategy/userStrateg";
    private static final String ALL_HOURS = "[\"0\",\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\",\"9\",\"10\",\"11\","
            + "\"12\",\"13\",\"14\",\"15\",\"16\",\"17\",\"18\",\"19\",\"20\",\"21\",\"22\",\"23\"]";
    /**
     * NOW covers every hour of all seven days and NEVER covers none, so a test decides whether a
     * strategy applies without depending on the clock.
     */
    private static final String NOW = period(ALL_HOURS);
    private static final String NEVER = period("[]");
    /**
     * Interstitial config mapping ad codes to spaces, each with its own switches and counts.
     * excitationCount is itself a JSON string inside the JSON, hence the escaped quotes.
     */
    private static final String CONFIG = "{\"time\":3,\"spaceCodeMap\":{\"c-home\":\"home\",\"c-off\":\"off\",\"c-always\":\"always\"},"
            + "\"spaceNameMap\":{\"home\":{\"enable\":true,\"always\":false,\"levelNum\":2,\"noExcitation\":2,"
            + "\"excitationCount\":\"{\\\"count\\\":2,\\\"level\\\":1,\\\"time\\\":1}\"},"
            + "\"off\":{\"enable\":false},\"always\":{\"enable\":true,\"always\":true}}}";

    private StatisticsServer server;
    private UnityMainActivity activity;
    private final NSSDkManager sdk = NSSDkManager.getInstance();

    /**
     * Builds a week map with keys "1" to "7". For example, period("[]") gives
     * {"1":[],"2":[],...,"7":[]}.
     */
    private static String period(String hours) {
        StringBuilder period = new StringBuilder("{");
        for (int day = 1; day <= 7; day++) {
            period.append(day > 1 ? "," : "").append('"').append(day).append("\":").append(hours);
        }
        return period.append('}').toString();
    }

    /**
     * One strategy whose playNum caps all plays of the ad type, with two rules for ad-1: admob at
     * limitValue 250 and unity at 150. Each rule is capped at 2 plays and always in period.
     */
    private static String strategy(String period, String limitType, int playNum) {
        return "[{\"playNum\":" + playNum + ",\"period\":" + period + ",\"limitType\":\"" + limitType + "\",\"map\":{\"ad-1\":{\"rules\":["
                + "{\"period\":" + NOW + ",\"platformName\":\"admob\",\"playNum\":2,\"limitValue\":250},"
                + "{\"period\":" + NOW + ",\"platformName\":\"unity\",\"playNum\":2,\"limitValue\":150}]}}}]";
    }

    @Before
    public void setUp() throws Exception {
        // Started before launch, so the request target is set before the activity or any request
        // uses it.
        server = PluginHost.startServer();
        server.setData("/game-management/api/adScreen/queryByAppId", CONFIG);
        activity = PluginHost.launch();
        // Static state of the shared manager, reset so that a block or interval set by one test
        // does not leak into the next.
        setStatic("tdgaEnabled", false);
        setStatic("interstitialBlockUntil", 0L);
        setStatic("uploadIntervalSeconds", 60);
    }

    @After
    public void tearDown() throws Exception {
        // stopTimer is private, so it is called by reflection, keeping a running timer from
        // ticking into the next test.
        Method stopTimer = NSSDkManager.class.getDeclaredMethod("stopTimer");
        stopTimer.setAccessible(true);
        stopTimer.invoke(sdk);
        server.stop();
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = NSSDkManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private Object sp(String key, Object defaultValue) {
        // The default's type picks the getter, so 0L reads a long and "" reads a string.
        return SpUtil.get(activity, key, defaultValue);
    }

    private void init() {
        sdk.initStatistics(activity, "1001");
        PluginHost.settle();
    }

    private void fetchStrategy(String json) {
        server.setData(STRATEGY, json);
        sdk.fetchAdStrategy(activity, "1001");
        PluginHost.settle();
    }

    private List<String> platforms(String adCode, String time) {
        // Always asks for the stimulate type. The time argument keys the per-platform play counts.
        return sdk.getAvailablePlatforms(activity, ADTYPE_STIMULATE, adCode, time);
    }

    private void reportLevel(String level) {
        // Type "4" is the report that carries a level, which is what moves a space's level count.
        sdk.reportUserStat(activity, "4", level, "role", "1");
        PluginHost.settle();
    }

    private String homeLevel(String key) {
        Map<String, Map<String, String>> levels = SpUtil.getMap(activity, "sp_level_num_map");
        return levels.get("home").get(key);
    }

    @Test
    public void initStatisticsReportsInstallThenRestoresAReturningUser() {
        init();
        String deviceId = (String) sp("sp_device_id", "");
        long firstTime = (Long) sp("sp_first_time", 0L);
        assertTrue(firstTime > 0);
        List<String> installs = server.bodies("/game-1001/api/regUser");
        assertEquals(1, installs.size());
        assertTrue(installs.get(0).contains("\"type\":\"install\"") && installs.get(0).contains(deviceId));
        assertEquals(CONFIG.replace(" ", ""), ((String) sp("sp_ad_interstitial_config", "")).replace(" ", ""));
        // The saved count starts at "0", not at the config's levelNum of 2.
        assertEquals("0", homeLevel("levelNum"));

        // A reinstall: the preferences are gone, the marker files in external storage are not.
        activity.getSharedPreferences("ns_sdk_preferences", 0).edit().clear().commit();
        init();
        // Both values come back from external storage rather than being regenerated, so the
        // reinstall counts as a returning user.
        assertEquals(firstTime, sp("sp_first_time", 0L));
        assertEquals(deviceId, sp("sp_device_id", ""));
        // Still one install report; the second init sends a startup to gameTrackingio instead.
        assertEquals(1, server.bodies("/game-1001/api/regUser").size());
        List<String> startups = server.bodies(API + "gameTrackingio");
        assertEquals(1, startups.size());
        assertTrue(startups.get(0).contains("\"type\":\"startup\"") && startups.get(0).contains(deviceId));
        assertEquals("0", homeLevel("levelNum"));
    }

    @Test
    public void initStatisticsClearsThePlayCountsOnANewDay() {
        sdk.recordAdPlay(activity, ADTYPE_STIMULATE, "admob", "home", "t");
        init();
        assertEquals(1, sp("sp_ad_stimulate_play_all_counts", 0));
        // A stored date that is not today's makes the next init treat the run as a new day.
        SpUtil.put(activity, "sp_ad_success_date", "an earlier day");
        init();
        assertEquals(0, sp("sp_ad_stimulate_play_all_counts", 0));
        assertTrue(SpUtil.getMap(activity, "sp_ad_play_platforms").isEmpty());
    }

    @Test
    public void fetchAdStrategyCachesOnlyAnOkReply() {
        // limitType "0" gives the fixed order unity, then admob.
        fetchStrategy(strategy(NOW, "0", 5));
        assertEquals(Arrays.asList("unity", "admob"), platforms("ad-1", "t"));
        server.setCode(STRATEGY, "500");
        fetchStrategy(strategy(NEVER, "0", 5));
        // Both fetches reached the server. The NEVER strategy in the failed reply was not cached,
        // so ad-1 still offers both platforms.
        assertEquals(2, server.bodies(STRATEGY).size());
        assertEquals(Arrays.asList("unity", "admob"), platforms("ad-1", "t"));
    }

    @Test
    public void getAvailablePlatformsFollowsTheStrategy() {
        // With no strategy cached yet, there is nothing to offer.
        assertNull(platforms("ad-1", "t"));
        fetchStrategy(strategy(NOW, "1", 2));
        assertEquals(new HashSet<>(Arrays.asList("admob", "unity")), new HashSet<>(platforms("ad-1", "t")));
        assertEquals(2, platforms("ad-1", "t").size());
        Set<String> firsts = new HashSet<>();
        // If the first pick is weighted by limitValue, unity leads with chance 150/400 = 0.375.
        // Missing it in all 100 draws then has chance 0.625^100, below 1e-20.
        for (int i = 0; i < 100; i++) {
            firsts.add(platforms("ad-1", "t").get(0));
        }
        assertEquals(2, firsts.size());
        assertNull(platforms("ad-unknown", "t"));
        // Two plays of a platform outside the rules still reach the strategy's playNum of 2, which
        // closes ad-1.
        sdk.recordAdPlay(activity, ADTYPE_STIMULATE, "other", "home", "t");
        sdk.recordAdPlay(activity, ADTYPE_STIMULATE, "other", "home", "t");
        assertNull(platforms("ad-1", "t"));
        // Two plays are under the new cap of 5, so only the NEVER period closes it.
        fetchStrategy(strategy(NEVER, "0", 5));
        assertNull(platforms("ad-1", "t"));
    }

    @Test
    public void weightedDrawTakesOnePlatformADrawAndLeavesOutZeroWeights() throws Exception {
        String third = ",{\"period\":" + NOW + ",\"platformName\":\"vungle\",\"playNum\":2,\"limitValue\":250}]}}}]";
        fetchStrategy(strategy(NOW, "1", 2).replace("]}}}]", third));
        Set<List<String>> orders = new HashSet<>();
        // If each pick is drawn by limitValue among the remaining platforms, the order admob,
        // vungle, unity comes up with chance 250/650 × 250/400 ≈ 0.24. So 200 draws miss it with
        // chance about 0.76^200, below 1e-23.
        for (int i = 0; i < 200; i++) {
            orders.add(platforms("ad-1", "t"));
        }
        assertTrue(orders.contains(Arrays.asList("admob", "vungle", "unity")));
        // Only admob's limitValue reads 250 in this string, so its weight becomes 0.
        fetchStrategy(strategy(NOW, "1", 2).replace("250", "0"));
        AtomicReference<List<String>> zeroWeight = new AtomicReference<>();
        // The draw runs in a daemon thread with a 10 s join, so a draw that never ends fails the
        // assertion instead of hanging the run.
        Thread draw = new Thread(() -> zeroWeight.set(platforms("ad-1", "t")));
        draw.setDaemon(true);
        draw.start();
        draw.join(10000);
        // A zero-weight platform is left out entirely, not placed last.
        assertEquals(Arrays.asList("unity"), zeroWeight.get());
    }

    @Test
    public void recordAdPlayCapsAPlatformAndResetsTheSpaceLevelCount() {
        init();
        fetchStrategy(strategy(NOW, "0", 10));
        sdk.recordAdPlay(activity, ADTYPE_STIMULATE, "admob", "home", "t1");
        assertEquals(Arrays.asList("unity", "admob"), platforms("ad-1", "t1"));
        sdk.recordAdPlay(activity, ADTYPE_STIMULATE, "admob", "home", "t1");
        // The second play at t1 reaches admob's rule cap of 2.
        assertEquals(Arrays.asList("unity"), platforms("ad-1", "t1"));
        // Counts are kept per time value, so t2 still offers both platforms.
        assertEquals(Arrays.asList("unity", "admob"), platforms("ad-1", "t2"));

        reportLevel("7");
        assertEquals("1", homeLevel("levelNum"));
        sdk.recordAdPlay(activity, ADTYPE_INTERSTITIAL, "admob", "home", "t1");
        // An interstitial play in the space resets its level count to "0".
        assertEquals("0", homeLevel("levelNum"));
        assertEquals(1, sp("sp_ad_interstitial_play_all_counts", 0));
    }

    @Test
    public void reportAdEventPostsOrQueuesTheEvent() throws Exception {
        init();
        sdk.reportAdEvent(activity, "ShowInterstitialAd", "home", "c-home", "3");
        PluginHost.settle();
        assertTrue(server.bodies(API + "logEvent").get(0).contains("\"adCode\":\"c-home\""));
        // The event also stamps the home space's time in milliseconds; the 5 s margin allows for a
        // slow run.
        assertTrue(Long.parseLong(homeLevel("time")) > System.currentTimeMillis() - 5000);

        // With the server down, the next event cannot be posted and is kept in sp_ad_event.
        server.stop();
        sdk.reportAdEvent(activity, "ClickRewardAd", "home", "c-home", "3");
        PluginHost.settle();
        assertTrue(((String) sp("sp_ad_event", "")).contains("ClickRewardAd"));

        server = PluginHost.startServer();
        server.setData("/game-management/api/timingDurtion/YOUR_APP_ID", "60");
        // A type "0" report flushes the queued events to logEvent/saveList and empties the queue.
        sdk.reportUserStat(activity, "0", "3", "role", "1");
        PluginHost.settle();
        assertTrue(server.bodies(API + "logEvent/saveList").get(0).contains("ClickRewardAd"));
        assertEquals("", sp("sp_ad_event", ""));
    }

    @Test
    public void reportUserStatCountsLevelsAndAsksTheUserStatusUntilEnabled() {
        init();
        server.setData(API + "regUser/queryUserStatus", "true");
        for (String level : new String[]{"5", "5", "6"}) {
            reportLevel(level);
        }
        // A repeated level adds nothing, so 5, 5, 6 counts as two changes.
        assertEquals("2", homeLevel("levelNum"));
        // Once the status has come back true, it is not asked again.
        assertEquals(1, server.bodies(API + "regUser/queryUserStatus").size());
        assertEquals(3, server.bodies(API + "statistics").size());
    }

    @Test
    public void reportUserStatQueuesThenFlushesAndTimesPlay() throws Exception {
        init();
        // A type "1" report sent before any type "0" is queued rather than posted.
        sdk.reportUserStat(activity, "1", "5", "role", "1");
        PluginHost.settle();
        assertTrue(server.bodies(API + "statistics").isEmpty());
        assertTrue(((String) sp("sp_statistic_messages", "")).contains("\"type\":\"1\""));

        // A one-second tick interval, with gameTime failing so that each tick must be kept.
        server.setData("/game-management/api/timingDurtion/YOUR_APP_ID", "1");
        server.setCode(API + "gameTime", "500");
        sdk.reportUserStat(activity, "0", "5", "role", "2");
        PluginHost.settle();
        assertTrue(NSSDkManager.timerStarted);
        assertTrue(server.bodies(API + "statistics").get(0).contains("\"type\":\"0\""));
        assertTrue(server.bodies(API + "statistics/saveList").get(0).contains("\"type\":\"1\""));
        assertEquals("", sp("sp_statistic_messages", ""));

        // Waits up to 50 × 100 ms = 5 s for the timer's first post.
        for (int i = 0; i < 50 && server.bodies(API + "gameTime").isEmpty(); i++) {
            Thread.sleep(100);
        }
        PluginHost.settle();
        assertTrue(server.bodies(API + "gameTime").get(0).contains("\"onlineTime\":\"1000\""));
        // The failed upload left the tick in sp_game_time.
        assertTrue(((String) sp("sp_game_time", "")).contains("onlineTime"));

        // Type "2" stops the timer at once, with no request to wait for.
        sdk.reportUserStat(activity, "2", "5", "role", "3");
        assertFalse(NSSDkManager.timerStarted);
        // Type "3" starts the timer again and uploads the saved ticks to gameTime/saveList.
        sdk.reportUserStat(activity, "3", "5", "role", "4");
        PluginHost.settle();
        assertTrue(NSSDkManager.timerStarted);
        assertTrue(server.bodies(API + "gameTime/saveList").get(0).contains("onlineTime"));
    }

    @Test
    public void getInterstitialTimeBlocksInterstitials() {
        init();
        assertTrue(sdk.canShowAd(activity, "c-always", 1));
        // Returns the config's time of 3 and starts a block, which the next line shows.
        assertEquals(3, sdk.getInterstitialTime(activity));
        assertFalse(sdk.canShowAd(activity, "c-always", 1));
    }

    @Test
    public void canShowAdFollowsTheSpaceStrategy() {
        // Before init there is no cached config, so nothing may show.
        assertFalse(sdk.canShowAd(activity, "c-always", 1));
        init();
        assertFalse(sdk.canShowAd(activity, "c-off", 9));
        assertFalse(sdk.canShowAd(activity, "c-unknown", 9));
        assertTrue(sdk.canShowAd(activity, "c-always", 0));
        assertFalse(sdk.canShowAd(activity, "c-home", 2));

        // No rewarded play today: noExcitation (2) level changes are needed.
        reportLevel("5");
        assertFalse(sdk.canShowAd(activity, "c-home", 3));
        reportLevel("6");
        assertTrue(sdk.canShowAd(activity, "c-home", 3));

        // After a rewarded play: 1 level change and 1 minute since the last interstitial.
        sdk.recordAdPlay(activity, ADTYPE_STIMULATE, "admob", "home", "t");
        assertFalse(sdk.canShowAd(activity, "c-home", 3));
        Map<String, Map<String, String>> levels = SpUtil.getMap(activity, "sp_level_num_map");
        // Moves the last interstitial time back 61 000 ms, just past the rule's 1 minute.
        levels.get("home").put("time", String.valueOf(System.currentTimeMillis() - 61000));
        SpUtil.put(activity, "sp_level_num_map", levels);
        assertTrue(sdk.canShowAd(activity, "c-home", 3));
        sdk.recordAdPlay(activity, ADTYPE_INTERSTITIAL, "admob", "home", "t");
        // The interstitial play reset the level count, so showing again needs a level change
        // first.
        assertFalse(sdk.canShowAd(activity, "c-home", 3));
        reportLevel("7");
        // One level change meets the rule's level of 1.
        assertTrue(sdk.canShowAd(activity, "c-home", 3));
        sdk.recordAdPlay(activity, ADTYPE_STIMULATE, "admob", "home", "t");
        assertFalse(sdk.canShowAd(activity, "c-home", 3));
    }
}
