/*
 * Learns a game id for a package from the server and, once that package is installed, saves
 * channel details for the id to a config file. fetchChannelAsync runs command 60 on a background
 * executor. If the answer is not -1, GameIdCallback registers an install listener once and leaves
 * an empty marker file, named after the game id, under the app's files directory. When that
 * package is added, the listener sets baseDir from external storage, reads the id back from the
 * marker's name and calls saveChannelInfo, which merges and writes the JSON config and then
 * deletes the marker directory. ninegameDir is filled lazily and shared by the marker helpers, and
 * saveChannelInfo relies on baseDir being set first.
 */
package com.pp.sdk.config;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.util.Base64;
import android.util.Log;

import com.pp.sdk.response.CountResponse;
import com.pp.sdk.foundation.codec.PacketCodec;
import com.pp.sdk.foundation.http.HttpFacade;
import com.pp.sdk.foundation.http.HttpRequest;
import com.pp.sdk.foundation.http.HttpTaskManager;
import com.pp.sdk.foundation.http.data.HttpError;
import com.pp.sdk.foundation.http.data.HttpResponse;
import com.google.gson.Gson;
import com.pp.sdk.foundation.pm.PPPackageReceiver;
import com.pp.sdk.foundation.system.PackageUtils;
import com.pp.sdk.foundation.d.ExecutorProvider;
import com.pp.sdk.foundation.e.FileUtils;
import com.pp.sdk.foundation.e.StorageUtils;
import com.pp.sdk.main.AppRuntime;
import com.pp.sdk.task.SdkConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChannelTools {

    /**
     * Marker root path ending in "/ninegame/", or null until ensureBaseDir finds the files
     * directory.
     */
    private static String ninegameDir;
    /**
     * External storage root for config files, set by the install listener before saveChannelInfo
     * is called; config paths would begin with "null" if it were still unset.
     */
    public static String baseDir;
    /**
     * Guards registerPackageListener so that later server answers do not add more install
     * listeners.
     */
    private static boolean isRegistered = false;


    public static void fetchChannelAsync(final int appId, final String packageName) {
        ExecutorProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // requestChannel makes a synchronous request, so it must run on this executor
                // thread rather than on the caller's.
                requestChannel(appId, packageName);
            }
        });

    }

    private static void requestChannel(final int appId, final String packageName) {
        HttpRequest request = new HttpRequest();
        request.command = 60;
        request.putParam("appId", appId);

        // The callback keeps the package name because the server answer carries only the game id.
        HttpTaskManager.ResultListener listener = new GameIdCallback(packageName);

        HttpFacade.getInstance().executeSync(request, listener);
    }


    public static void saveChannelInfo(int gameId, String packageName) {
        File file = getChannelConfigFile(gameId);

        // Reads the SDK tag and the install time now, so the new values describe the package that
        // was just installed.
        ChannelInfo newConfig = buildChannelInfo(packageName);

        // One line is enough because JSONObject.toString() writes the config without line breaks.
        String json_save = FileUtils.readFirstLine(file);

        // Null when no file exists or its content does not parse, and then the new info is written
        // as it is.
        ChannelInfo oldConfig = parseChannelInfo(json_save);

        if (oldConfig != null) {
            // 合并变动值
            oldConfig.merge(newConfig);
            writeConfigFile(file, oldConfig.toJson());
        } else {
            writeConfigFile(file, newConfig.toJson());
        }

        // Removing the marker makes readGameId return -1 for this package afterwards, so a later
        // install does not save again until a new marker is created.
        deleteGameDir(packageName);
    }

    private static void deleteGameDir(String packageName) {
        ensureBaseDir();

        // Without a files directory there is no marker to delete.
        if (ninegameDir == null) {
            return;
        }

        FileUtils.deleteRecursively(ninegameDir + packageName + "/");

    }


    private static void ensureBaseDir() {
        if (ninegameDir == null) {
            File file = AppRuntime.getAppContext().getFilesDir();

            // If getFilesDir returns null, the field stays null and the next call tries again;
            // each caller checks for null afterwards.
            if (file != null) {
                ninegameDir = file.getAbsolutePath() + "/ninegame/";
            }
        }
    }


    private static void createGameMarker(int gameId, String packageName) {
        ensureBaseDir();

        if (ninegameDir == null) {
            return;
        }


        // The marker is an empty file whose name is the id; for example, files dir /data/x/files,
        // package com.example.game and id 42 give /data/x/files/ninegame/com.example.game/42.
        File file = new File(ninegameDir);
        if (!file.exists()) {
            file.mkdirs();
        }

        file = new File(ninegameDir + packageName + "/");
        if (!file.exists()) {
            file.mkdirs();
        }


        file = new File(ninegameDir + packageName + "/" + gameId);
        if (!file.exists()) {
            try {
                // A failure is only logged, so readGameId later finds no id and returns -1.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param packageName 游戏的包名
     * @return 记录的 gameId，没有时为 -1
     */
    public static int readGameId(String packageName) {
        ensureBaseDir();

        int gameId = -1;

        if (ninegameDir == null) {
            return gameId;
        }

        try {
            String gameDirPath = ninegameDir + packageName + "/";

            File file = new File(gameDirPath);


            // list() returns null when the package directory does not exist, which leaves gameId
            // at -1.
            String[] array = file.list();

            if (array != null) {
                // Takes the first entry. An empty directory throws ArrayIndexOutOfBoundsException
                // and a non-numeric name throws NumberFormatException; both are caught below, so
                // -1 is returned. With several entries the result depends on list order, which
                // File.list does not define.
                gameId = Integer.parseInt(array[0]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return gameId;
    }


    // 所有配置信息都保存在文件里
    private static File getChannelConfigFile(int gameId) {
        // For example, baseDir /storage/emulated/0 and gameId 42 give
        // /storage/emulated/0/ucgamesdk/42/config.
        String configPath = baseDir + "/ucgamesdk/" + gameId + "/config";

        return new File(configPath);
    }

    private static void writeConfigFile(File file, String content_write) {
        // Parent directories are created only when the config file is missing, since an existing
        // file already has them.
        if (!file.exists()) {
            File dir = file.getParentFile();

            if (!dir.exists()) {
                dir.mkdirs();
            }
        }


        writeText(file, content_write);
    }


    private static ChannelInfo buildChannelInfo(String packageName) {
        String id = SdkConfig.tag;
        // The encoded form is the tag passed through PacketCodec.encodeText and then Base64
        // without line wraps; a null tag leaves both values null.
        String id_encrypt = id == null ? null : Base64.encodeToString(PacketCodec.encodeText(id), Base64.NO_WRAP);
        long installTime = getInstallTime(packageName);
        return new ChannelInfo(id, id_encrypt, installTime);
    }


    @SuppressLint("NewApi")
    private static long getInstallTime(String packageName) {
        PackageInfo sysPackageInfo = PackageUtils.getPackageInfo(AppRuntime.getAppContext(), packageName);

        // The current time is the fallback when no package info is found for the name.
        long time = System.currentTimeMillis();

        if (sysPackageInfo != null) {
            time = sysPackageInfo.firstInstallTime;
        }

        return time;
    }

    private static ChannelInfo parseChannelInfo(String json) {
        try {
            if (json != null) {
                return new Gson().fromJson(json, ChannelInfo.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    public static String getExternalStoragePath() {

        return StorageUtils.getExternalStoragePath();
    }

    private static void writeText(File file, String content_write) {
        FileWriter fileWriter = null;

        try {
            // Passing false opens the file for overwrite, so each save replaces the whole config.
            fileWriter = new FileWriter(file, false);
            fileWriter.write(content_write);
            fileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the file even when the write or the flush failed.
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 注册一个监听来向文件中写入或修改 gameId
     */
    private static void registerPackageListener() {
        // Skipped after the first registration, so the first valid game id adds the listener and
        // later ones reuse it.
        if (!isRegistered) {
            PPPackageReceiver.addListener(AppRuntime.getAppContext(), new PPPackageReceiver.PackageListener() {
                @Override
                public void onPackageRemoved(String packageName, boolean replacing) {
                }

                @Override
                public void onPackageChanged(String packageName) {
                }

                @Override
                public void onPackageAdded(final String packageName, boolean replaced) {
                    // Install events are handed to the executor because the work reads and writes
                    // files.
                    ExecutorProvider.getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            // 获取到存储目录之后，进行渠道信息的保存
                            baseDir = ChannelTools.getExternalStoragePath();

                            // Without external storage there is nowhere to write the config, so
                            // the event is ignored.
                            if (baseDir != null) {
                                int gameId = ChannelTools.readGameId(packageName);
                                Log.d("PPNineGameTools", "onPackageAdded gameId: " + gameId);

                                if (gameId != -1) {
                                    ChannelTools.saveChannelInfo(gameId, packageName);
                                }
                            }

                        }
                    });
                }
            });
            // 保证只注册一次即可
            isRegistered = true;
        }
    }


    /**
     * 渠道类
     */
    private static class ChannelInfo {

        /**
         * securityKey is not set here, so a freshly built info leaves it null.
         */
        public ChannelInfo(String channelId, String channelIdEncrypt, long installTime) {
            this.channelId = channelId;
            this.channelIdEncrypt = channelIdEncrypt;
            this.installTime = installTime;
        }

        public String channelId;

        public String channelIdEncrypt;

        public String securityKey;

        public long installTime;

        /**
         * Builds a map and converts it with JSONObject, which gives the single-line string that
         * readFirstLine later reads back; installTime stays numeric.
         */
        public String toJson() {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("channelId", channelId);
            map.put("channelIdEncrypt", channelIdEncrypt);
            map.put("installTime", installTime);

            if (securityKey != null) {
                map.put("channelIdSecurity", channelIdEncrypt);
            }

            JSONObject json = new JSONObject(map);

            return json.toString();
        }


        /**
         * Takes the new channel id, encoded id and install time, and keeps the stored securityKey
         * because new info never sets one.
         */
        public void merge(ChannelInfo info) {
            channelId = info.channelId;
            channelIdEncrypt = info.channelIdEncrypt;

            // 已经安装的时间
            if (installTime != info.installTime) {
                installTime = info.installTime;
            }
        }
    }


    private static class GameIdCallback implements HttpTaskManager.ResultListener {
        private String packageName;

        public GameIdCallback(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public boolean onResult(int command, int groupId, HttpRequest requestPacket,
                                HttpResponse responsePacket) {


            // The cast expects the facade to build a CountResponse for command 60; its count field
            // carries the game id.
            CountResponse countResponse = (CountResponse) responsePacket;

            // 数据从网络获取，进行数据的转移
            int gameId = countResponse.count;

            // 当后台返回-1的时候则本地不在记录渠道id
            if (gameId != -1) {
                // 注册监听函数
                ChannelTools.registerPackageListener();

                // 创建game目录
                ChannelTools.createGameMarker(gameId, packageName);
            }
            return true;
        }

        @Override
        public boolean onResult(int command, int groupId, HttpRequest requestPacket,
                                HttpError errorPacket) {
            // On error nothing is registered or created, so no config is saved for this package.
            return true;
        }
    }
}
