/*
 * Keeps app settings in a private SharedPreferences store, plus debug options read once at
 * construction from a JSON file in external storage. Setters store the value and then
 * synchronously notify each registered listener on the caller's thread. Debug getters read fields
 * of the parsed DebugParams, which keep their initializer defaults when the file is missing or
 * cannot be parsed. Reading the config also hands live-stream server overrides to YouTubeManager
 * and PeriscopeManager, keeping only addresses whose host is this phone.
 */
package com.brivodor.klik;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.brivodor.livestreaming.PeriscopeManager;
import com.brivodor.livestreaming.YouTubeManager;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Settings {
    /**
     * Gson fills these from the config JSON by field name, except live, which is read from
     * "live_streaming"; keys the JSON leaves out keep the values set here, so every dump flag
     * starts as false.
     */
    static class DebugParams {
        static class LiveStreamConfig {
            static final String FACEBOOK_SERVICE = "facebook";
            static final String YOUTUBE_SERVICE = "youtube";
            static final String PERISCOPE_SERVICE = "periscope";

            /**
             * Used when the config gives no list: Facebook and YouTube are on and Periscope is
             * off.
             */
            List<String> services = Arrays.asList(FACEBOOK_SERVICE, YOUTUBE_SERVICE);

            /**
             * Servers standing in for the services' own (e.g. test servers), by the address they
             * replace: "youtube" and "youtube_live_stats", "periscope" and "periscope_chat".
             * Addresses not named, and those not on this phone, stay the real ones.
             */
            Map<String, String> servers = new HashMap<>();
        }

        boolean dumpClearSightSourceImages;
        boolean dumpPortraitPreviewInputs;
        boolean dumpPortraitPreviewOutput;
        boolean dumpPortraitRawImages;
        boolean dumpPreviewFrame;
        boolean dumpHdrInputs;
        boolean enableYuvDump;
        boolean isDebugStatsOn;


        @SerializedName("live_streaming")
        public LiveStreamConfig live = new LiveStreamConfig();
    }

    private static final String CLEARSIGHT_DEBUG_FILENAME = "enable_clearsight_debugging";
    private static final String DEBUG_CONFIG_FILENAME = "klik.conf";
    private static final String PREFS_NAME = "MainPrefs";

    private SharedPreferences mPreferences;
    private final String mIsBayerPortraitKey;

    private DebugParams mDebugParams = new DebugParams();

    private final List<SettingsListener> mListeners = new ArrayList<>();

    public Settings(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mIsBayerPortraitKey = context.getString(R.string.settings_key_bayer_portrait);
        // The config is read only here, so debug flags and server overrides stay fixed for the
        // life of this object and later edits to the file are not seen.
        readDebugConfig();
    }

    /**
     * Only the file's presence matters; its contents are ignored and the check is repeated on
     * every call.
     */
    public static boolean isClearsightDebuggingEnabled() {
        File confFile = new File(Environment.getExternalStorageDirectory(), CLEARSIGHT_DEBUG_FILENAME);
        return confFile.exists();
    }

    private void readDebugConfig() {
        RandomAccessFile file;
        try {
            file = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(),
                    DEBUG_CONFIG_FILENAME), "r");
            StringBuilder sBuf = new StringBuilder();
            // readLine strips line terminators and the lines are appended as they are, so the text
            // handed to Gson has no newlines.
            for (; ; ) {
                String s = file.readLine();
                if (s != null) {
                    sBuf.append(s);
                } else {
                    break;
                }
            }
            file.close();
            DebugParams params = new Gson().fromJson(sBuf.toString(), DebugParams.class);
            // An empty config file yields null; keep the defaults then
            if (params != null) {
                mDebugParams = params;
            }
            // A config that sets "live_streaming" to null would leave live null, so it is replaced
            // here; the live getters and the server lookup below depend on it.
            if (mDebugParams.live == null) {
                mDebugParams.live = new DebugParams.LiveStreamConfig();
            }
        } catch (IOException | JsonParseException e) {
            // It's very likely control is transferred to here if there's no config file present
        }
        // This runs whether or not the file was read; with no overrides every lookup is null, and
        // each manager receives null for both of its addresses.
        Map<String, String> servers = mDebugParams.live.servers;
        YouTubeManager.setServers(onThisPhone(servers.get("youtube")),
                onThisPhone(servers.get("youtube_live_stats")));
        PeriscopeManager.setServers(onThisPhone(servers.get("periscope")),
                onThisPhone(servers.get("periscope_chat")));
    }

    /**
     * Any app that may write shared storage can write the config, so it may only point the live
     * services at servers on this phone. Returns the url if its host is this phone, else null.
     */
    private static String onThisPhone(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return "127.0.0.1".equals(host) || "localhost".equals(host) ? url : null;
    }

    /**
     * All four overloads call each listener while holding the mListeners lock, so addListener and
     * removeListener on other threads wait until the notification loop ends.
     */
    private void updateListeners(String key, int value) {
        synchronized (mListeners) {
            for (SettingsListener listener : mListeners) {
                listener.onChange(key, value);
            }
        }
    }

    private void updateListeners(String key, long value) {
        synchronized (mListeners) {
            for (SettingsListener listener : mListeners) {
                listener.onChange(key, value);
            }
        }
    }

    private void updateListeners(String key, String value) {
        synchronized (mListeners) {
            for (SettingsListener listener : mListeners) {
                listener.onChange(key, value);
            }
        }
    }

    private void updateListeners(String key, boolean value) {
        synchronized (mListeners) {
            for (SettingsListener listener : mListeners) {
                listener.onChange(key, value);
            }
        }
    }

    /**
     * Adding a listener that is already registered does nothing, so each listener gets at most one
     * call per change.
     */
    public void addListener(SettingsListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }



    /**
     * Bayer portrait counts as on until the key has been stored.
     */
    public boolean isBayerPortrait() {
        return getBoolean(mIsBayerPortraitKey, true);
    }


    public boolean isClearSightSourceImagesDumpOn() {
        return mDebugParams.dumpClearSightSourceImages;
    }

    public boolean isDebugStatsOn() {
        return mDebugParams.isDebugStatsOn;
    }

    /**
     * The check is an exact, case-sensitive match against the service names in the config list;
     * the same holds for Periscope and YouTube.
     */
    public boolean isFacebookLiveEnabled() {
        return mDebugParams.live.services.contains(DebugParams.LiveStreamConfig.FACEBOOK_SERVICE);
    }

    public boolean isHdrInputsDumpOn() {
        return mDebugParams.dumpHdrInputs;
    }

    public boolean isPeriscopeEnabled() {
        return mDebugParams.live.services.contains(DebugParams.LiveStreamConfig.PERISCOPE_SERVICE);
    }

    public boolean isPortraitPreviewInputsDumpOn() {
        return mDebugParams.dumpPortraitPreviewInputs;
    }

    public boolean isPortraitPreviewOutputDumpOn() {
        return mDebugParams.dumpPortraitPreviewOutput;
    }

    public boolean isPortraitRawImagesDumpOn() {
        return mDebugParams.dumpPortraitRawImages;
    }

    public boolean isPreviewFrameDumpOn() {
        return mDebugParams.dumpPreviewFrame;
    }

    public boolean isYouTubeEnabled() {
        return mDebugParams.live.services.contains(DebugParams.LiveStreamConfig.YOUTUBE_SERVICE);
    }

    public boolean isYuvDumpOn() {
        return mDebugParams.enableYuvDump;
    }

    public void removeListener(SettingsListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * apply writes to disk in the background but updates the in-memory values before returning, so
     * a listener that reads the value back through getBoolean already sees the new one.
     */
    public void setBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
        updateListeners(key, value);
    }

    public void setInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
        updateListeners(key, value);
    }

    public void setLong(String key, long value) {
        mPreferences.edit().putLong(key, value).apply();
        updateListeners(key, value);
    }

    public void setString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
        updateListeners(key, value);
    }

    /**
     * Each setter calls the overload for its value type, passing the same preference key it was
     * given.
     */
    interface SettingsListener {
        void onChange(String key, int value);

        void onChange(String key, long value);

        void onChange(String key, String value);

        void onChange(String key, boolean value);
    }
}
