package com.game.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.game.sdk.domain.NotProguard;
import com.game.sdk.domain.nsbean.NSGameTimeData;
import com.game.sdk.domain.nsbean.NSGameTimeDuration;
import com.game.sdk.domain.nsbean.NSReYunBean;
import com.game.sdk.domain.nsbean.NSStatisticData;
import com.game.sdk.domain.nsbean.NSStatisticsBean;
import com.game.sdk.log.NSLog;
import com.game.sdk.util.DeviceUtil;
import com.game.sdk.util.DeviceIdUtil;
import com.game.sdk.util.DisplayUtil;
import com.game.sdk.util.FileUtil;
import com.game.sdk.util.GsonUtil;
import com.game.sdk.util.NetworkUtil;
import com.game.sdk.util.SpUtil;
import com.kymjs.rxvolley.RxVolley;
import com.kymjs.rxvolley.client.HttpCallback;
import com.kymjs.rxvolley.client.HttpParams;
import com.kymjs.rxvolley.http.VolleyError;
import com.tendcloud.tenddata.TDGAAccount;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields below hold process-wide state for every caller of getInstance. The timer is
 * the only instance field, and the holder class is the only place that calls the private
 * constructor.
 */
public class NSSDkManager {

    /**
     * These are the showType values. getAvailablePlatforms and recordAdPlay treat this one as
     * interstitial, and they treat any other string, whether it is this constant or not, as a
     * stimulate ad.
     */
    @NotProguard
    public static final String ADTYPE_INTERSTITIAL = "ad_type_interstitial";

    @NotProguard
    public static final String ADTYPE_STIMULATE = "ad_type_stimulate";

    @NotProguard
    private NSSDkManager() {

    }

    private static long lastSyncTime = 0;

    private static long lastPlayTime = 0;

    private Timer timer = null;

    /**
     * Becomes true once the user-status endpoint in setTdgaAccount answers with data "true". From
     * then on, level reports set the TDGAAccount directly without asking the server again.
     */
    private static boolean tdgaEnabled = false;

    /**
     * Holds the seconds between play-time ticks. It is 60 until the timing endpoint in
     * dispatchTimerAction returns another value. startTimer reads it once as the schedule period,
     * but recordGameTime reads it at every tick as the reported online time. A change made while
     * the timer runs therefore alters what is reported but not how often.
     */
    private static int uploadIntervalSeconds = 60;

    /**
     * Stops startTimer from scheduling a second task on the same timer; stopTimer clears it.
     */
    public static boolean timerStarted;

    @NotProguard
    public static NSSDkManager getInstance() {
        // The holder class is loaded on the first call, so the instance is built lazily. JVM class
        // initialization makes that happen once, even across threads.
        return NSSDKManagerHolder.INSTANCE;
    }

    /**
     * Posts the first-launch time and ids to the ad-strategy endpoint and saves the strategy it
     * returns for getAvailablePlatforms.
     */
    public void fetchAdStrategy(final Context context, String appId) {
        // The URL string is also the SharedPreferences key the reply is saved under.
        // getAvailablePlatforms reads the same literal, so the two must stay identical.
        String url = "https://statistics.example/game-management/api/adStrategy/userStrateg";
        HttpParams httpParams = new HttpParams();
        Map<String, Object> postData = new HashMap<>();
        // regTime comes from sp_first_time, which initStatistics writes. If this runs before that,
        // the default 0 is sent.
        String firstTime = String.valueOf(SpUtil.get(context, "sp_first_time", 0L));
        postData.put("appId", "YOUR_APP_ID");
        // The appId argument goes out as agentId, while the appId field carries a fixed value.
        postData.put("agentId", appId);
        postData.put("regTime", firstTime);
        // 设置JSON Body
        String json = GsonUtil.getGson().toJson(postData);
        httpParams.putJsonParams(json);

        RxVolley.jsonPost(url, httpParams, new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                NSLog.log("请求成功===", t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    String code = jsonObject.getString("code");
                    String msg = jsonObject.getString("msg");
                    // The strategy is stored only when code is "200" and msg is "OK". Any other
                    // reply leaves the previously stored strategy in place.
                    if (!TextUtils.isEmpty(code) && "200".equals(code) && "OK".equals(msg)) {
                        String jsonData = jsonObject.getString("data");
                        NSLog.log("jsonData ==  ", jsonData);
                        // The data is stored as raw text; getAvailablePlatforms later parses it as
                        // a JSON array of strategies.
                        SpUtil.put(context, url, jsonData);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(VolleyError error) {
                super.onFailure(error);
                NSLog.log("Sdk == ", error.getMessage());
            }
        });
    }

    /**
     * 1. 策略没有设置 为{}, 没有返回 空
     * 2. 播放次数没有达到 策略中的次数
     * 3. 当前时间在播放时间段时 才返回
     */
    public List<String> getAvailablePlatforms(Context context, String showType, String adCode, String time) {
        // Walks the strategies in server order and returns the platform order of the first one
        // that passes three checks: its daily cap is not reached, its period covers the current
        // hour, and it still has playable rules for adCode. If none passes, null is returned.
        // Example: a strategy with playNum 3 passes when 2 interstitials were shown today and is
        // skipped at 3.
        String jsonAdStrategies = (String) SpUtil.get(context, "https://statistics.example/game-management/api/adStrategy/userStrateg", "");
        if (!TextUtils.isEmpty(jsonAdStrategies)) {
            try {
                JSONArray strategies = new JSONArray(jsonAdStrategies);
                for (int i = 0; i < strategies.length(); i++) {
                    JSONObject strategy = strategies.getJSONObject(i);
                    // The cap is compared with one daily total per ad kind, not a count per
                    // strategy. Every strategy shares the interstitial or stimulate counter that
                    // recordAdPlay raises and initStatistics clears on a new day.
                    int playNum = strategy.getInt("playNum");
                    int platformPlayNum;
                    if (ADTYPE_INTERSTITIAL.equals(showType)) {
                        platformPlayNum = (Integer) SpUtil.get(context, "sp_ad_interstitial_play_all_counts", 0);
                    } else {
                        platformPlayNum = (Integer) SpUtil.get(context, "sp_ad_stimulate_play_all_counts", 0);
                    }
                    if (platformPlayNum < playNum) {
                        String period = strategy.getString("period");
                        if (isInPlayPeriod(new JSONObject(period))) {
                            String limitType = strategy.getString("limitType"); // 0 排序 1 权重
                            JSONObject adCodeMap = strategy.getJSONObject("map");
                            // A strategy whose map lacks adCode throws here. The catch below then
                            // ends the whole search and returns null, so later strategies are not
                            // tried.
                            JSONObject platformMap = adCodeMap.getJSONObject(adCode);
                            // time becomes part of the per-platform counter key, so it must match
                            // the value passed to recordAdPlay.
                            JSONArray rules = filterPlayableRules(context, platformMap.getJSONArray("rules"), time);
                            if (rules.length() > 0) {
                                // limitType "0" gives a fixed order by ascending limitValue; any
                                // other value gives a weighted random order.
                                if (limitType.equals("0")) {
                                    return sortPlatformsByLimit(rules);
                                } else {
                                    return pickWeightedPlatforms(rules);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // 筛选当前时段内且未达到播放次数的规则
    private JSONArray filterPlayableRules(Context context, JSONArray rules, String time) throws JSONException {
        // Keeps each rule whose own period covers the current hour and whose play count is below
        // the rule's playNum. The count is read from sp_ad_play_platforms under platformName +
        // time, and a missing key counts as 0. Example: for platform A with playNum 2 and time
        // "1", key "A1" at 1 keeps the rule and at 2 drops it.
        JSONArray finalArray = new JSONArray();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            String period = rule.getString("period");
            if (isInPlayPeriod(new JSONObject(period))) {
                String platformName = rule.getString("platformName");
                int playNum = rule.getInt("playNum");
                String platformKey = platformName + time;
                Map<String, Object> platformMap = SpUtil.getMap(context, "sp_ad_play_platforms");
                int played = 0;
                if (platformMap.size() > 0 && platformMap.get(platformKey) != null) {
                    // The stored count is cast to Double and truncated to int.
                    played = ((Double) platformMap.get(platformKey)).intValue();
                }
                if (played < playNum) {
                    finalArray.put(rule);
                }
            }
        }
        return finalArray;
    }

    /**
     * Returns platform names in weighted random order. Example: weights 30 and 70 sum to 100, and
     * a draw of 45 lands in [30,100), picking the second rule. weightSum then drops to 30, so the
     * first rule spans 30*100/30 = 100 and is picked on the next draw, giving [second, first].
     */
    private List<String> pickWeightedPlatforms(JSONArray array) throws JSONException {
        List<String> finalPlatforms = new ArrayList<>();
        //选权重
        int weightSum = 0; //权重值总和
        // weightSum is the sum of limitValue over every rule, including rules of weight 0.
        for (int i = 0; i < array.length(); i++) {
            JSONObject rule = array.getJSONObject(i);
            int limitValue = rule.getInt("limitValue");
            weightSum = weightSum + limitValue;
        }
        // Draws repeat until every rule with a weight has been picked once; a rule of weight 0 is
        // left out. The list order is the draw order, so higher weights tend to come first.
        while (finalPlatforms.size() < array.length() && weightSum > 0) {
            // draw is a percent in 0..99. Each rule takes a slice of limitValue * 100 / weightSum.
            // For example, weights 30 and 70 give slices [0,30) and [30,100).
            int draw = (int) (Math.random() * 100);
            // sliceStart and sliceEnd restart at 0 for each draw and walk upward over the unpicked
            // rules in array order.
            int sliceEnd = 0;
            int sliceStart = 0;
            for (int i = 0; i < array.length(); i++) {
                JSONObject rule = array.getJSONObject(i);
                if (weightSum <= 0) {
                    break;
                }
                // A picked rule takes no slice, so the remaining ones share 0..99.
                if (finalPlatforms.contains(rule.getString("platformName"))) continue;
                int limitValue = rule.getInt("limitValue");
                // Integer division can leave the slices short of 100. Weights 1, 1 and 1 each give
                // a slice of 33, ending at 99, so a draw of 99 matches no rule and the outer loop
                // draws again.
                int slice = limitValue * 100 / weightSum;
                sliceEnd = sliceEnd + slice;
                if (draw >= sliceStart && draw < sliceEnd) {
                    if (weightSum > 0) {
                        String platformName = rule.getString("platformName");
                        if (!finalPlatforms.contains(platformName)) {
                            // Removing a picked weight from weightSum rescales the remaining
                            // slices to fill 0..99 on the next draw.
                            weightSum = weightSum - limitValue;
                            finalPlatforms.add(platformName);
                        }
                    }
                    // One draw picks one platform.
                    break;
                } else {
                    sliceStart = sliceEnd;
                }
            }
        }

        return finalPlatforms;
    }


    /**
     * Orders rules by ascending limitValue and returns their platform names. An empty array
     * returns null, which getAvailablePlatforms never passes because it checks the length first.
     */
    private List<String> sortPlatformsByLimit(JSONArray array) throws JSONException {
        if (array.length() <= 0) return null;
        // 转换为List进行排序
        List<JSONObject> objectList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            objectList.add(array.optJSONObject(i));
        }

        // 冒泡排序（根据limitValue升序）
        if (objectList.size() > 1) {
            boolean flag = true;
            // Each pass moves the smallest remaining limitValue from the end toward index i, and
            // flag stops the passes once one makes no swap. Swaps happen only on a strict
            // less-than, so rules with equal limitValue keep server order. Example: values 5, 1, 3
            // become 1, 5, 3 after the first pass and 1, 3, 5 after the second.
            for (int i = 0; i < objectList.size() && flag; i++) {
                flag = false;
                for (int j = objectList.size() - 1; j > i; j--) {
                    if (objectList.get(j).getInt("limitValue") < objectList.get(j - 1).getInt("limitValue")) {
                        Collections.swap(objectList, j, j - 1);
                        flag = true;
                    }
                }
            }
        }

        // 提取platformName组装结果
        List<String> result = new ArrayList<>();
        for (int i = 0; i < objectList.size(); i++) {
            result.add(objectList.get(i).getString("platformName"));
        }
        return result;
    }

    /**
     * Checks whether the current hour on the device clock is listed for today in period. period
     * maps day keys "1" (Monday) to "7" (Sunday) to arrays of hours, which are compared as text
     * with the "H" format: 0 to 23, with no leading zero.
     */
    private boolean isInPlayPeriod(JSONObject period) throws JSONException {
        boolean inPeriod = false;
        Date date = new Date();

        Calendar calendar = Calendar.getInstance();
        String currentHour = new SimpleDateFormat("H").format(date);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers the days Sunday 1 through Saturday 7. Subtracting 1 and mapping 0 to 7
        // gives Monday 1 through Sunday 7. Example: Sunday at 14:20 looks up key "7" for "14".
        dayOfWeek--;
        if (dayOfWeek == 0) {
            dayOfWeek = 7;
        }
        String currentDay = String.valueOf(dayOfWeek);
        // If period has no key for today, this throws JSONException to the caller instead of
        // returning false.
        JSONArray hours = period.getJSONArray(currentDay);
        for (int i = 0; i < hours.length(); i++) {
            String hour = hours.getString(i);
            if (currentHour.equals(hour)) {
                inPeriod = true;
                break;
            }
        }

        return inPeriod;
    }


    public void initStatistics(final Context context, String appId) {
        // First run is detected in two layers: the sp_game_first preference, then a marker file
        // named .NsFirstUser plus the package name, read through FileUtil. Only when both are
        // empty is the user treated as new. Whichever branch runs, the interstitial config is
        // fetched afterwards on every init.
        String gameFirst = (String) SpUtil.get(context, "sp_game_first", "");
        if (TextUtils.isEmpty(gameFirst)) {
            String packageName = context.getPackageName();
            String first_user = FileUtil.read(".NsFirstUser" + packageName);
            if (TextUtils.isEmpty(first_user)) {
                // 没保存过
                SpUtil.put(context, "sp_device_id", DeviceIdUtil.createDeviceId(context));
                // For a new user, the device id just saved, the first-launch time and the marker
                // go to both the file and the preferences before the install report. This order
                // matters because buildReYunJson reads sp_device_id.
                long currentTimeMillis = System.currentTimeMillis();
                FileUtil.write(String.valueOf(currentTimeMillis), ".NsFirstTime" + packageName);
                SpUtil.put(context, "sp_first_time", currentTimeMillis);
                FileUtil.write(packageName + currentTimeMillis, ".NsFirstUser" + packageName);
                SpUtil.put(context, "sp_game_first", packageName + currentTimeMillis);
                // 新用户信息上传
                String requestJson = buildReYunJson(context, appId, "install");
                HttpParams httpParams = new HttpParams();
                httpParams.putJsonParams(requestJson);
                HttpCallback httpCallback = new HttpCallback() {
                    @Override
                    public void onSuccess(String t) {
                        super.onSuccess(t);
                        NSLog.log("ns == 新用户信息上传成功：", t);

                    }
                };
                // Only the install registration builds its path from the appId argument; the other
                // endpoints use a fixed id.
                RxVolley.jsonPost("https://statistics.example/game-{gameId}/api/regUser".replace("{gameId}", appId),
                        httpParams, httpCallback);
            } else {
                // 保存过
                String firstTime = FileUtil.read(".NsFirstTime" + packageName);
                // Here the preferences lack the marker but the file has it. The first time, device
                // id and marker are copied back into the preferences, and the launch is reported
                // as a startup, not an install.
                if (!TextUtils.isEmpty(firstTime)) {
                    SpUtil.put(context, "sp_first_time", Long.parseLong(firstTime));
                }
                String deviceId = DeviceIdUtil.getSavedDeviceId(context);
                if (!TextUtils.isEmpty(deviceId)) {
                    SpUtil.put(context, "sp_device_id", deviceId);
                }
                SpUtil.put(context, "sp_game_first", first_user);
                reportStartup(context);
            }
        } else {
            reportStartup(context);
        }
        // 插屏策略获取
        fetchAdScreenConfig(context);


        // 初始化插屏播放次数 和 激励播放次数
        String thisDate = SimpleDateFormat.getDateInstance().format(System.currentTimeMillis());
        // recordAdPlay stamps sp_ad_success_date in this same default-locale date format. A
        // different string means no ad was recorded today, so the daily totals and per-platform
        // counts are cleared. The stamp itself is not rewritten here.
        String keepDate = (String) SpUtil.get(context, "sp_ad_success_date", "");
        if (!thisDate.equals(keepDate)) {
            //跨天，清除播放次数
            SpUtil.remove(context, "sp_ad_interstitial_play_all_counts");
            SpUtil.remove(context, "sp_ad_stimulate_play_all_counts");
            SpUtil.remove(context, "sp_ad_play_platforms");
        }
    }


    /**
     * Downloads the interstitial config that canShowAd and getInterstitialTime read, and rebuilds
     * sp_level_num_map from it.
     */
    private void fetchAdScreenConfig(final Context context) {
        String adCodeUrl = "https://statistics.example/game-management/api/adScreen/queryByAppId?appId=YOUR_APP_ID";
        HttpParams httpParams = new HttpParams();
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                NSLog.log("ns == 插屏策略获取成功：", t);

                try {
                    JSONObject jsonObject = new JSONObject(t);
                    String code = jsonObject.getString("code");
                    String msg = jsonObject.getString("msg");
                    if (code.equals("200") && msg.equals("OK")) {
                        // The whole data object is kept as text under sp_ad_interstitial_config.
                        // canShowAd needs it to contain spaceCodeMap and spaceNameMap.
                        String data = jsonObject.getString("data");     //插屏策略
                        // 保存插屏策略
                        SpUtil.put(context, "sp_ad_interstitial_config", data);
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        JSONObject spaceNameMap = dataObject.getJSONObject("spaceNameMap");
                        Iterator<String> keys = spaceNameMap.keys();
                        // A new map replaces the stored one outright. Each space named in
                        // spaceNameMap starts with level "0", levelNum "0" and time set to now,
                        // and spaces no longer listed disappear. The time gap checked in canShowAd
                        // therefore counts from this fetch until reportAdEvent stamps a show.
                        Map<String, Map<String, String>> levelNumsMap = new HashMap<>();
                        while (keys.hasNext()) {
                            String spaceName = keys.next();
                            Map<String, String> levelNums = new HashMap<>();
                            levelNums.put("level", "0");
                            levelNums.put("time", String.valueOf(System.currentTimeMillis()));
                            levelNums.put("levelNum", "0");
                            levelNumsMap.put(spaceName, levelNums);
                        }
                        SpUtil.put(context, "sp_level_num_map", levelNumsMap);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        RxVolley.jsonPost(adCodeUrl, httpParams, httpCallback);
    }

    /**
     * Posts a startup report under the fixed id, not the appId given to initStatistics.
     */
    private void reportStartup(final Context context) {
        String requestJson = buildReYunJson(context, "YOUR_APP_ID", "startup");
        HttpParams httpParams = new HttpParams();
        httpParams.putJsonParams(requestJson);
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                NSLog.log("ns == 热云-starup-成功：", t);
            }
        };
        RxVolley.jsonPost("https://statistics.example/game-{gameId}/api/gameTrackingio".replace("{gameId}", "YOUR_APP_ID"),
                httpParams, httpCallback);
    }

    /**
     * Serializes one report for the given type. "install" adds campaign, OS, model, network,
     * operator and resolution fields and uses the saved sp_device_id as deviceId; any other type
     * takes deviceId from DeviceUtil.getDeviceID. userDeviceId always carries the saved id, so for
     * an install it must be written before this runs.
     */
    private String buildReYunJson(Context context, String appId, String type) {
        NSReYunBean reYunBean = new NSReYunBean();
        String deviceId = (String) SpUtil.get(context, "sp_device_id", "");
        if (type.equals("install")) {
            reYunBean.setCampaignid("_default_");
            reYunBean.setRyos("Android");
            reYunBean.setManufacturer(DeviceUtil.getPhoneModel());
            reYunBean.setNetwork(NetworkUtil.getNetworkType(context));
            reYunBean.setOp(DeviceUtil.getOperators(context));
            reYunBean.setRydevicetype(DeviceUtil.getPhoneModel());
            reYunBean.setResolution(DisplayUtil.getScreenWidth(context) + "*" + DisplayUtil.getScreenHeight(context));
            reYunBean.setDeviceId(deviceId);
        } else {
            reYunBean.setDeviceId(DeviceUtil.getDeviceID(context));
        }
        reYunBean.setType(type);
        reYunBean.setUserDeviceId(deviceId);
        reYunBean.setGameId(appId);
        reYunBean.setAppId(appId);
        reYunBean.setIdfa(DeviceUtil.getDeviceID(context));
        reYunBean.setIdfv(DeviceUtil.getDeviceID(context));
        reYunBean.setImei(DeviceUtil.getDeviceID(context));
        reYunBean.setAndroidid(DeviceUtil.getAndroidId(context));
        // The time zone is sent as a fixed "+8", whatever the device setting.
        reYunBean.setTz("+8");
        reYunBean.setIp(DeviceUtil.getHostIP());
        reYunBean.setRyosversion(Build.VERSION.RELEASE);
        reYunBean.setAppVersion(String.valueOf(DeviceUtil.getAppVersionCode(context)));
        reYunBean.setLibVersion("1.0.0");
        reYunBean.setTimestamp(String.valueOf(System.currentTimeMillis()));

        return GsonUtil.getGson().toJson(reYunBean);
    }

    /**
     * 用户信息上传
     */
    public void reportUserStat(Context context, String type, String levelNum, String roleName, String currentTime) {
        // The type code drives both the timer and the data path. "4" updates the level counters
        // and the account and posts at once; "1" and "2" only queue the record; "0" and "3" post
        // it and then flush all three queues. Other types still reach dispatchTimerAction but send
        // nothing.
        NSLog.log("sdk == statUserInfo : ", type);
        String deviceId = (String) SpUtil.get(context, "sp_device_id", "");
        NSStatisticsBean userStatBean = new NSStatisticsBean();
        userStatBean.setDeviceId(deviceId);
        userStatBean.setAppId("YOUR_APP_ID");
        // The timestamp is the caller's currentTime, while ad events use the device clock.
        userStatBean.setTimestamp(currentTime);
        userStatBean.setIp(DeviceUtil.getHostIP());
        userStatBean.setLevel(levelNum);
        userStatBean.setType(type);
        userStatBean.setUserName(roleName);

        // Timer handling runs before the data handling, so a "1" or "2" report stops play-time
        // ticks even though its record is only queued.
        dispatchTimerAction(type, context);
        if (type.equals("4")) {
            updateLevelNum(context, levelNum);
            setTdgaAccount(deviceId, levelNum);
            uploadStatistic(context, userStatBean);
        } else if (type.equals("1") || type.equals("2")) {
            cacheStatistic(context, userStatBean, "sp_statistic_messages");
        } else if (type.equals("0") || type.equals("3")) {
            // The flushes are posted right after this upload without waiting for it. If this
            // upload then fails, its record is appended after the flush has read the queue, so it
            // waits for the next flush.
            uploadStatistic(context, userStatBean);     //上传一次，在上传缓存中的数据
            uploadStatisticMessages(context);   //上传用户信息
            uploadAdEvents(context);    //上传广告
            uploadGameTime(context);    //上传游戏时长
        }
    }

    /**
     * Counts, for each ad space, how many distinct levels have been reported since that space's
     * counter was last zeroed; a report equal to the stored level changes nothing. Example: with
     * level "0" and levelNum "0" stored, reporting "5" gives levelNum "1" and level "5". Reporting
     * "5" again leaves it, and "6" then gives "2". recordAdPlay zeroes levelNum after an
     * interstitial.
     */
    private void updateLevelNum(Context context, String levelNum) {
        Map<String, Map<String, String>> levelConfigsMap = SpUtil.getMap(context, "sp_level_num_map");
        // The inner maps are changed in place, and the whole outer map is then written back.
        for (Map<String, String> levelConfigs : levelConfigsMap.values()) {
            String level = levelConfigs.get("level");
            if (!levelNum.equals(level)) {
                levelConfigs.put("levelNum", String.valueOf(Integer.parseInt(levelConfigs.get("levelNum")) + 1));
                levelConfigs.put("level", levelNum);
            }
        }
        SpUtil.put(context, "sp_level_num_map", levelConfigsMap);
    }

    /**
     * Sends the queued play-time entries in one request, using the stored {"data": [...]} text
     * unchanged as the body.
     */
    private void uploadGameTime(final Context context) {
        String gameTimeJsons = (String) SpUtil.get(context, "sp_game_time", "");
        if (!TextUtils.isEmpty(gameTimeJsons)) {
            HttpParams httpParams = new HttpParams();
            httpParams.putJsonParams(gameTimeJsons);
            String url = "https://statistics.example/game-{gameId}/api/gameTime/saveList".replace("{gameId}", "YOUR_APP_ID");
            HttpCallback httpCallback = new HttpCallback() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    NSLog.log("ns== 用户使用时长信息上传成功：", t);
                    try {
                        JSONObject jsonObject = new JSONObject(t);
                        String code = jsonObject.getString("code");
                        // The sent batch is removed only on code 200. Otherwise it stays for the
                        // next flush.
                        if (!TextUtils.isEmpty(code) && code.equals("200")) {
                            //上传成功后清除上传时长
                            removeUploaded(context, "sp_game_time", gameTimeJsons);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            RxVolley.jsonPost(url, httpParams, httpCallback);
        }
    }

    // 获取上传时长
    private void dispatchTimerAction(String type, final Context context) {
        // For "0", the server is first asked for the tick interval, and the timer starts once it
        // answers, whether the reply succeeds, fails at transport level or carries another code.
        // "1" and "2" stop the timer, and "3" restarts it with the current interval.
        switch (type) {
            case "0":
                //获取游戏时间等
                String api = "https://statistics.example/game-management/api/timingDurtion/{gameId}".replace("{gameId}", "YOUR_APP_ID");
                HttpParams httpParams = new HttpParams();
                JSONObject body = new JSONObject();
                try {
                    body.put("appId", "YOUR_APP_ID");
                    httpParams.putJsonParams(body.toString());
                    HttpCallback httpCallback = new HttpCallback() {
                        @Override
                        public void onSuccess(String t) {
                            super.onSuccess(t);
                            try {
                                JSONObject jsonObject = new JSONObject(t);
                                String code = jsonObject.getString("code");
                                if (!TextUtils.isEmpty(code) && code.equals("200")) {
                                    // data is the interval in seconds. A non-200 reply keeps the
                                    // previous value, which is 60 before any success.
                                    uploadIntervalSeconds = Integer.parseInt(jsonObject.getString("data"));
                                }
                                // startTimer does nothing while a timer is running, so a repeated
                                // "0" report does not reschedule with the new interval.
                                startTimer(context);
                            } catch (JSONException e) {
                                // If the reply is not JSON or lacks code, the exception skips
                                // startTimer, and this report starts no timer.
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int errorNo, String strMsg, String videoName) {
                            super.onFailure(errorNo, strMsg, videoName);
                            startTimer(context);
                        }
                    };
                    RxVolley.jsonPost(api, httpParams, httpCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "1":
                stopTimer();
                break;
            case "2":
                stopTimer();
                break;
            case "3":
                startTimer(context);
                break;
            default:

                break;
        }
    }

    // 定时器启动
    private void startTimer(final Context context) {

        // A Timer that stopTimer cancelled was set to null, so a fresh one is made here.
        if (!timerStarted) {
            // The device id is read once here, and every tick of this timer uses it.
            final String deviceId = (String) SpUtil.get(context, "sp_device_id", "");
            // 定时器启动
            if (timer == null) {
                timer = new Timer();
            }
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    recordGameTime(context, deviceId);
                }
            };
            if (timer != null) {
                NSLog.log("sdk == 定时器启动");
                timerStarted = true;
                // Delay and period are both the interval, so the first tick comes one full
                // interval after the start. Example: 60 seconds gives 60000 ms for both, computed
                // in int arithmetic.
                timer.schedule(task, uploadIntervalSeconds * 1000, uploadIntervalSeconds * 1000);
            }
        }
    }

    // 定时器停止
    private void stopTimer() {
        // A cancelled java.util.Timer cannot schedule again, so the reference is dropped and
        // startTimer creates a new one. purge clears cancelled tasks from its queue.
        if (timer != null && timerStarted) {
            NSLog.log("sdk == 定时器关闭");
            timerStarted = false;
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    //存游戏时长
    private void recordGameTime(final Context context, final String deviceId) {
        // Each tick posts one entry that reports the interval in milliseconds as online time, not
        // a measured duration. A reply with a non-200 code appends the entry to the sp_game_time
        // queue. A transport failure has no handler here, so that entry is not queued.
        NSGameTimeDuration gameTimeDuration = new NSGameTimeDuration();
        gameTimeDuration.setOnlineTime(String.valueOf(uploadIntervalSeconds * 1000));
        gameTimeDuration.setDeviceId(deviceId);
        gameTimeDuration.setTimestamp(String.valueOf(System.currentTimeMillis()));
        gameTimeDuration.setAppId("YOUR_APP_ID");
        String uploadJson = GsonUtil.getGson().toJson(gameTimeDuration);
        String api = "https://statistics.example/game-{gameId}/api/gameTime".replace("{gameId}", "YOUR_APP_ID");
        HttpParams httpParams = new HttpParams();
        httpParams.putJsonParams(uploadJson);
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    String code = jsonObject.getString("code");
                    // An empty code also differs from "200" and queues the entry. uploadStatistic,
                    // by contrast, queues only on a non-empty code.
                    if (!code.equals("200")) {
                        String gameTimeJsons = (String) SpUtil.get(context, "sp_game_time", "");
                        if (TextUtils.isEmpty(gameTimeJsons)) {
                            List<NSGameTimeDuration> gameTime = new ArrayList<>();
                            gameTime.add(gameTimeDuration);
                            NSGameTimeData gameTimeData = new NSGameTimeData();
                            gameTimeData.setData(gameTime);
                            String dataJsons = GsonUtil.getGson().toJson(gameTimeData);
                            if (!TextUtils.isEmpty(dataJsons)) {
                                SpUtil.put(context, "sp_game_time", dataJsons);
                            }
                        } else {
                            // Appending at the end matters: after a batch of N is accepted,
                            // removeUploaded drops the first N entries, so anything appended
                            // meanwhile survives.
                            NSGameTimeData gameTimeData = GsonUtil.getGson().fromJson(gameTimeJsons, NSGameTimeData.class);
                            gameTimeData.getData().add(gameTimeDuration);
                            String dataJsons = GsonUtil.getGson().toJson(gameTimeData);
                            if (!TextUtils.isEmpty(dataJsons)) {
                                SpUtil.put(context, "sp_game_time", dataJsons);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        RxVolley.jsonPost(api, httpParams, httpCallback);
    }

    /**
     * Flushes the ad events queued by reportAdEvent in one request. Once code 200 comes back, only
     * the sent entries are cleared.
     */
    private void uploadAdEvents(final Context context) {
        String gameObjectJsons = (String) SpUtil.get(context, "sp_ad_event", "");
        if (!TextUtils.isEmpty(gameObjectJsons)) {
            HttpParams httpParams = new HttpParams();
            httpParams.putJsonParams(gameObjectJsons);
            String url = "https://statistics.example/game-{gameId}/api/logEvent/saveList".replace("{gameId}", "YOUR_APP_ID");
            HttpCallback httpCallback = new HttpCallback() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    NSLog.log("ns==广告事件信息上传成功：", t);

                    try {
                        JSONObject jsonObject = new JSONObject(t);
                        String code = jsonObject.getString("code");
                        if (!TextUtils.isEmpty(code) && code.equals("200")) {
                            //上传成功后清除广告事件
                            removeUploaded(context, "sp_ad_event", gameObjectJsons);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            RxVolley.jsonPost(url, httpParams, httpCallback);
        }
    }


    /**
     * Flushes the sp_statistic_messages queue, which reportUserStat types "1" and "2" and failed
     * uploadStatistic calls fill.
     */
    private void uploadStatisticMessages(final Context context) {
        String gameObjectJsons = (String) SpUtil.get(context, "sp_statistic_messages", "");
        if (!TextUtils.isEmpty(gameObjectJsons)) {
            HttpParams httpParams = new HttpParams();
            httpParams.putJsonParams(gameObjectJsons);
            String url = "https://statistics.example/game-{gameId}/api/statistics/saveList".replace("{gameId}", "YOUR_APP_ID");
            HttpCallback httpCallback = new HttpCallback() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    NSLog.log("ns==用户信息上传成功：", t);

                    try {
                        JSONObject jsonObject = new JSONObject(t);
                        String code = jsonObject.getString("code");
                        if (!TextUtils.isEmpty(code) && code.equals("200")) {
                            //上传成功后清除之前活动信息
                            removeUploaded(context, "sp_statistic_messages", gameObjectJsons);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            RxVolley.jsonPost(url, httpParams, httpCallback);
        }
    }


    /**
     * Posts one record. A non-empty non-200 code or a transport failure queues it in
     * sp_statistic_messages for the next flush. A reply with an empty code leaves it unqueued.
     */
    private void uploadStatistic(final Context context, final NSStatisticsBean userStatBean) {
        String json = GsonUtil.getGson().toJson(userStatBean);
        HttpParams httpParams = new HttpParams();
        httpParams.putJsonParams(json);
        String url = "https://statistics.example/game-{gameId}/api/statistics".replace("{gameId}", "YOUR_APP_ID");

        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    String code = jsonObject.getString("code");
                    if (!TextUtils.isEmpty(code) && !code.equals("200")) {
                        //没成功，存在本地
                        cacheStatistic(context, userStatBean, "sp_statistic_messages");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg, String videoName) {
                super.onFailure(errorNo, strMsg, videoName);
                //失败，存入本地
                cacheStatistic(context, userStatBean, "sp_statistic_messages");
            }
        };

        RxVolley.jsonPost(url, httpParams, httpCallback);
    }

    /**
     * Removes the sent batch from the queue under key, keeping what was queued after it was read.
     */
    private void removeUploaded(Context context, String key, String sentJson) throws JSONException {
        // If the key is gone, the sent text is read as the queue, which leaves nothing to keep,
        // and the key is removed.
        JSONArray queued = new JSONObject((String) SpUtil.get(context, key, sentJson)).getJSONArray("data");
        JSONArray left = new JSONArray();
        // The loop skips as many entries as were sent, because every writer appends at the end.
        // Example: if 3 were sent and 5 are queued now, entries 3 and 4 are kept and written back
        // as {"data": [...]}.
        for (int i = new JSONObject(sentJson).getJSONArray("data").length(); i < queued.length(); i++) {
            left.put(queued.get(i));
        }
        if (left.length() == 0) {
            SpUtil.remove(context, key);
        } else {
            SpUtil.put(context, key, new JSONObject().put("data", left).toString());
        }
    }

    /**
     * 缓存统计数据到本地
     */
    private void cacheStatistic(Context context, NSStatisticsBean userStatBean, String key) {
        // Appends one record to the {"data": [...]} queue under key, creating the wrapper on the
        // first record. Both sp_statistic_messages and sp_ad_event use this.
        String gameObjectJsons = (String) SpUtil.get(context, key, "");
        if (TextUtils.isEmpty(gameObjectJsons)) {
            List<NSStatisticsBean> statisticBeenList = new ArrayList<>();
            statisticBeenList.add(userStatBean);
            NSStatisticData statisticsBean = new NSStatisticData();
            statisticsBean.setData(statisticBeenList);
            SpUtil.put(context, key, GsonUtil.getGson().toJson(statisticsBean));
        } else {
            NSStatisticData statisticsBean = GsonUtil.getGson().fromJson(gameObjectJsons, NSStatisticData.class);
            statisticsBean.getData().add(userStatBean);
            SpUtil.put(context, key, GsonUtil.getGson().toJson(statisticsBean));
        }
    }

    /**
     * Until the account feature is enabled, asks the server whether this device may use it. It is
     * enabled only for code "200" with data "true", and until then each level report sends the
     * query again. levelNum must parse as an int.
     */
    private void setTdgaAccount(final String deviceId, final String levelNum) {
        if (tdgaEnabled) {
            TDGAAccount account = TDGAAccount.setAccount(deviceId);
            account.setAccountType(TDGAAccount.AccountType.ANONYMOUS);
            int lv = Integer.parseInt(levelNum);
            account.setLevel(lv);
        } else {
            HttpParams httpParams = new HttpParams();
            String api = "https://statistics.example/game-{gameId}/api/regUser/queryUserStatus".replace("{gameId}", "YOUR_APP_ID")
                    + "?deviceId=" + deviceId;
            HttpCallback httpCallback = new HttpCallback() {
                @Override
                public void onSuccess(String t) {
                    super.onSuccess(t);
                    try {
                        JSONObject jsonObject = new JSONObject(t);
                        if (jsonObject.getString("code").equals("200")) {
                            if (jsonObject.getString("data").equals("true")) {
                                tdgaEnabled = true;
                                TDGAAccount account = TDGAAccount.setAccount(deviceId);
                                account.setAccountType(TDGAAccount.AccountType.ANONYMOUS);
                                int lv = Integer.parseInt(levelNum);
                                account.setLevel(lv);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            RxVolley.jsonPost(api, httpParams, httpCallback);
        }
    }

    /**
     * 广告事件上传
     */
    public void reportAdEvent(final Context context, String eventtype, String spaceName, String adCode, String roleLevel) {
        // For an interstitial, spaceName must be a space already present in sp_level_num_map,
        // which fetchAdScreenConfig fills. This stamp starts the time gap that canShowAd checks.
        if (eventtype.contains("ShowInterstitialAd")) {
            //刷新上次播放插屏时间
            Map<String, Map<String, String>> levelConfigsMap = SpUtil.getMap(context, "sp_level_num_map");
            Map<String, String> levelConfigs = levelConfigsMap.get(spaceName);
            levelConfigs.put("time", String.valueOf(System.currentTimeMillis()));
            SpUtil.put(context, "sp_level_num_map", levelConfigsMap);
        }
        // The event is posted right away. A non-empty non-200 code or a transport failure appends
        // it to the sp_ad_event queue that uploadAdEvents flushes.
        String deviceId = (String) SpUtil.get(context, "sp_device_id", "");
        NSStatisticsBean userStatBean = new NSStatisticsBean();
        userStatBean.setDeviceId(deviceId);
        userStatBean.setAppId("YOUR_APP_ID");
        userStatBean.setTimestamp(String.valueOf(System.currentTimeMillis()));
        userStatBean.setIp(DeviceUtil.getHostIP());
        userStatBean.setType(eventtype);    //事件类型
        userStatBean.setAdCode(adCode);
        String json = GsonUtil.getGson().toJson(userStatBean);
        HttpParams httpParams = new HttpParams();
        httpParams.putJsonParams(json);
        String url = "https://statistics.example/game-{gameId}/api/logEvent".replace("{gameId}", "YOUR_APP_ID");
        HttpCallback httpCallback = new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);

                try {
                    JSONObject jsonObject = new JSONObject(t);
                    String code = jsonObject.getString("code");
                    if (!TextUtils.isEmpty(code) && !code.equals("200")) {
                        //没成功，存在本地
                        cacheStatistic(context, userStatBean, "sp_ad_event");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorNo, String strMsg, String videoName) {
                super.onFailure(errorNo, strMsg, videoName);
                //失败，存入本地
                cacheStatistic(context, userStatBean, "sp_ad_event");
            }
        };

        RxVolley.jsonPost(url, httpParams, httpCallback);
    }

    /**
     * Records one shown ad in four steps. It raises the daily total for its kind, and for an
     * interstitial zeroes that space's level counter. It stamps today's date for the daily reset
     * in initStatistics. It raises the per-platform count under platformName + time that
     * filterPlayableRules checks. Example: platform "A" with time "1" and a stored 2 leaves "A1"
     * at 3.
     */
    public void recordAdPlay(final Context context, String showType, String platformName, String spaceName, String time) {
        int platformPlayNum;
        if (ADTYPE_INTERSTITIAL.equals(showType)) {
            platformPlayNum = (Integer) SpUtil.get(context, "sp_ad_interstitial_play_all_counts", 0);
            SpUtil.put(context, "sp_ad_interstitial_play_all_counts", platformPlayNum + 1);
            //刷新通关数等于0
            Map<String, Map<String, String>> levelConfigsMap = SpUtil.getMap(context, "sp_level_num_map");
            // spaceName must already be a key in sp_level_num_map, which fetchAdScreenConfig
            // fills.
            Map<String, String> levelConfigs = levelConfigsMap.get(spaceName);
            levelConfigs.put("levelNum", "0");
            SpUtil.put(context, "sp_level_num_map", levelConfigsMap);
        } else {
            platformPlayNum = (Integer) SpUtil.get(context, "sp_ad_stimulate_play_all_counts", 0);
            SpUtil.put(context, "sp_ad_stimulate_play_all_counts", platformPlayNum + 1);
        }
        //存储平台播放日期
        SpUtil.put(context, "sp_ad_success_date", SimpleDateFormat.getDateInstance().format(System.currentTimeMillis()));
        //存储平台播放次数
        String platformKey = platformName + time;
        int playNum;
        Map<String, Object> platformMap = SpUtil.getMap(context, "sp_ad_play_platforms");
        if (platformMap.size() > 0 && platformMap.get(platformKey) != null) {
            playNum = ((Double) platformMap.get(platformKey)).intValue();
        } else {
            playNum = 0;
        }
        playNum++;
        platformMap.put(platformKey, playNum);
        SpUtil.put(context, "sp_ad_play_platforms", platformMap);

    }

    /**
     * Device-clock time in milliseconds until which canShowAd refuses every interstitial.
     * getInterstitialTime moves it, and it lasts only as long as the process.
     */
    private static long interstitialBlockUntil = 0;

    /**
     * 获取插屏间隔
     */
    public int getInterstitialTime(Context context) {
        // Reads time, in minutes, from the stored interstitial config and pushes the block window
        // forward. On the first call or after expiry, the window ends at now + time; while still
        // blocked, time is added to the current end. Example: time 2 called at T gives T+120000
        // ms, and a second call 30 s later gives T+240000 ms. If the config cannot be parsed or
        // lacks time, 0 is returned and the window stays unchanged.
        String interstitialJson = (String) SpUtil.get(context, "sp_ad_interstitial_config", "");
        int time = 0;
        try {
            JSONObject config = new JSONObject(interstitialJson);
            time = config.getInt("time");
            if (interstitialBlockUntil == 0) {
                interstitialBlockUntil = System.currentTimeMillis() + time * 60 * 1000;
            } else if (interstitialBlockUntil >= System.currentTimeMillis()) {
                interstitialBlockUntil += time * 60 * 1000;
            } else {
                interstitialBlockUntil = System.currentTimeMillis() + time * 60 * 1000;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * 插屏广告策略
     */
    public boolean canShowAd(Context context, String adCode, int gameLevel) {
        // The checks run in order and the first decisive one wins: block window, stored config,
        // adCode mapped to a space, space enabled, always, game level above the threshold. Last
        // comes a branch on whether any stimulate ad was shown today. Any missing key throws and
        // ends in false.
        if (System.currentTimeMillis() <= interstitialBlockUntil) return false;
        String interstitialJson = (String) SpUtil.get(context, "sp_ad_interstitial_config", "");
        if (TextUtils.isEmpty(interstitialJson)) return false;
        try {
            JSONObject cfg = new JSONObject(interstitialJson);
            JSONObject codeMap = cfg.getJSONObject("spaceCodeMap");
            JSONObject nameMap = cfg.getJSONObject("spaceNameMap");
            String spaceName = codeMap.getString(adCode);
            if (TextUtils.isEmpty(spaceName)) return false;
            JSONObject strategy = nameMap.getJSONObject(spaceName);
            if (!strategy.getBoolean("enable")) return false;
            if (strategy.getBoolean("always")) return true;
            // Here levelNum is the config's minimum game level, and the ad needs gameLevel
            // strictly above it. It is not the per-space counter of the same name in
            // sp_level_num_map used below.
            if (gameLevel <= strategy.getInt("levelNum")) return false;
            String excitationCount = strategy.getString("excitationCount");
            // excitationCount holds a JSON object as text, with count, level and time fields.
            JSONObject excitationConfig = new JSONObject(excitationCount);
            int  playNum = (Integer) SpUtil.get(context, "sp_ad_stimulate_play_all_counts", 0);
            // With at least one stimulate ad today, three checks apply: the daily total must be
            // below count, the space counter must reach level, and time minutes must have passed
            // since the last interstitial stamp. Example: count 5, 2 played, level 2, counter 2,
            // time 3 and a stamp 4 minutes old give true.
            if (playNum > 0){
                if (playNum >= excitationConfig.getInt("count")) return false;
                int excitationLevel = excitationConfig.getInt("level");
                Map<String, Map<String, String>> levelConfigsMap = SpUtil.getMap(context, "sp_level_num_map");
                Map<String, String> levelConfigs = levelConfigsMap.get(spaceName);
                int levelNum = Integer.parseInt (levelConfigs.get("levelNum"));
                if (levelNum <excitationLevel)return false;
                int excitationTime = excitationConfig.getInt("time");
                 long lastInterTime = Long.parseLong(levelConfigs.get("time"));
                if (System.currentTimeMillis() - lastInterTime<excitationTime*60*1000L)return false;
                return true;
            }else {
                // With no stimulate ad today, the space counter alone decides and must reach
                // noExcitation. Example: noExcitation 3 with counter 2 falls through to false; one
                // more distinct level report makes it 3 and returns true.
                int noExcitation = strategy.getInt("noExcitation");
                Map<String, Map<String, String>> levelConfigsMap = SpUtil.getMap(context, "sp_level_num_map");
                Map<String, String> levelConfigs = levelConfigsMap.get(spaceName);
                int levelNum = Integer.parseInt (levelConfigs.get("levelNum"));
                if (levelNum>=noExcitation) return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @NotProguard
    private static class NSSDKManagerHolder {
        private final static NSSDkManager INSTANCE = new NSSDkManager();
    }

}
