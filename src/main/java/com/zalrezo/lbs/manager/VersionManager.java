/*
 * Checks for and downloads a newer APK of one fixed installed package in the background, keeping
 * download state in a small key=value file. setParam stores the context, URL and key, prepares the
 * directory and state file, then calls updateApp. updateApp starts a thread that waits five
 * seconds and posts the installed version code and name, with a hash. If the first returned entry
 * has a higher version code, the thread deletes any stale or unfinished APK and downloads it,
 * recording "0" under keyName while writing and "1" once the file's signature matches the
 * installed package. Exceptions in the check are caught and appended to error.log in the APK
 * directory.
 */
package com.zalrezo.lbs.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.zalrezo.lbs.bean.PackageJson;
import com.zalrezo.lbs.bean.UpdateInfo;
import com.zalrezo.lbs.bean.UpdateInfoJson;
import com.zalrezo.lbs.resource.Resources;
import com.zalrezo.lbs.util.StreamTool;
import com.zalrezo.util.FileUtils;
import com.zalrezo.util.MD5Util;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VersionManager {

    private static final String TAG = VersionManager.class.getSimpleName();

    /**
     * Shared by every caller of getInstance, so each setParam call overwrites the fields below for
     * all of them.
     */
    private static VersionManager instance;

    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    private Context context;
    private File appDir;
    private File configFile;
    private File apkFile;
    private String jsonUrl;
    private String keyName;

    private VersionManager() {

    }

    /**
     * 获取单例
     *
     * @return
     */
    public static VersionManager getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both passed the outer check from each creating one.
        if (null == instance) {
            synchronized (VersionManager.class) {
                if (null == instance) {
                    instance = new VersionManager();
                }
            }
        }

        return instance;
    }

    /**
     * 设置参数并执行任务
     *
     * @param context
     * @param jsonUrl
     * @param keyName
     */
    public void setParam(Context context, String jsonUrl, String keyName) {
        // These fields are read later by the background thread, so they must be set before
        // updateApp runs; calling updateApp directly without setParam leaves them null.
        this.context = context;
        this.jsonUrl = jsonUrl;
        this.keyName = keyName;

        // apkFile is built by plain string concatenation, so APK_FILE_DIR must end with a
        // separator for the APK to land inside appDir.
        appDir = new File(Resources.APK_FILE_DIR);
        configFile = new File(Resources.TT_FILE_NAME);
        apkFile = new File(Resources.APK_FILE_DIR + Resources.APK_NAME);

        // The mkdirs result is ignored; if the directory cannot be made, the later
        // FileOutputStream open fails and is logged.
        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        // A failed create is only printed; setParam still goes on to start the update check.
        if (!configFile.exists()) {
            try {
                configFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Returns at once; every network and file step happens on the thread started by updateApp.
        updateApp();
    }

    /**
     * 检测更新软件
     */
    public void updateApp() {
        // All helper methods below run one after another on this single thread, so within one
        // check the state file is never read and written at the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits 5000 ms before the first request.
                SystemClock.sleep(5 * 1000);

                getUpdateAppJson();
            }

            /**
             * 获取更新信息json对象
             */
            private void getUpdateAppJson() {
                try {
                    URL url = new URL(jsonUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(5*1000);
                    conn.setRequestMethod("POST");
                    conn.setUseCaches(false);
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    //得到OutputStream
                    OutputStream os = conn.getOutputStream();
                    // The form body is written as bytes in the platform default charset; getParam
                    // throws if the target package is not installed, which the outer catch logs.
                    String packageJsonString = getParam("com.norbelia.ime");
                    os.write(packageJsonString.getBytes());
                    os.flush();
										
					int responseCode = conn.getResponseCode();
                    // Any status other than 200 ends the check without logging anything.
                    if (responseCode == 200) {
                        //获取返回数据
                        InputStream is = conn.getInputStream();
                        String jsonData = StreamTool.readToString(is);
                        Log.i(TAG, "jsonData:" + jsonData);

                        Gson gson = new Gson();
                        //有可能出现异常
                        UpdateInfoJson infoJson = gson.fromJson(jsonData, UpdateInfoJson.class);

                        List<UpdateInfo> updateInfos = infoJson.applist;

                        if (updateInfos != null && !updateInfos.isEmpty()) {

                            // Only the first entry is considered, even if the server returns
                            // several.
                            UpdateInfo updateInfo = updateInfos.get(0);

                            // appvercode must be a decimal integer string, or parseInt throws
                            // NumberFormatException, which ends the check in the catch below.
                            int newVerCode = Integer.parseInt(updateInfo.appvercode);
                            int verCode = context.getPackageManager().getPackageInfo("com.norbelia.ime", 0).versionCode;

                            // An equal or lower server version does nothing. An existing APK
                            // marked "1" is kept while it is as new as the server's version. A
                            // missing key or "0" means an earlier download did not finish, so it
                            // is deleted and fetched again, as is an older complete APK.
                            if (newVerCode > verCode) {
                                if (apkFile.exists()) {
                                    if (configFile.exists()) {
                                        String resultValue = getConfigInfoValue(keyName);
                                        // getPackageArchiveInfo returns null for a file it cannot
                                        // parse, which the test below treats as an incomplete APK.
                                        PackageInfo apkInfo = context.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 0);

                                        if (resultValue == null || resultValue.equals("0")
                                                || apkInfo == null || apkInfo.versionCode < newVerCode) {

                                            //apk不完整或已过时,重新下载
                                            clearDownload(updateInfo);
                                        }
                                    } else {

                                        //配置文件不存在，删除，重新下载
                                        clearDownload(updateInfo);
                                    }

                                } else {
                                    // With no APK on disk, the state file is not consulted;
                                    // downloadApk resets the key to "0" itself.
                                    downloadApk(updateInfo);
                                }

                            }

                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Appends rather than overwrites, so errors from every run accumulate in one
                    // log.
                    FileUtils.writeFile(Resources.APK_FILE_DIR + "error.log", e.getMessage(), true);
                }
            }

            /**
             * 请求参数json
             * @param packageName
             * @return
             * @throws Exception
             */
            private String getParam(String packageName) throws Exception {
                // Example: installed versionCode 12 and versionName "1.2" give one list entry with
                // VersionCode "12" and VersionName "1.2". Enc_String is the MD5 of that list's
                // JSON text with a fixed suffix string appended, and the body is
                // "Enc_String=<hash>&AppList=<json>". The versions always come from the fixed
                // package, whatever packageName is passed in.
                PackageJson packageJson = new PackageJson();
                packageJson.AppList = new ArrayList<>();
                PackageJson.PackageBean packageBean = new PackageJson.PackageBean();
                packageBean.Package = packageName;
                int verCode = context.getPackageManager().getPackageInfo("com.norbelia.ime", 0).versionCode;
                String verName = context.getPackageManager().getPackageInfo("com.norbelia.ime", 0).versionName;
                packageBean.VersionCode = verCode + "";
                packageBean.VersionName = verName;
                packageJson.AppList.add(packageBean);

                Gson gson = new Gson();
                String appListJson = gson.toJson(packageJson.AppList);
                packageJson.Enc_String = MD5Util.MD5(appListJson + "YOUR_SIGNING_KEY");
                return "Enc_String=" + packageJson.Enc_String + "&AppList=" + appListJson;
            }

            /**
             * 删除下载，重新下载
             *
             * @param updateInfo
             * @throws IOException
             */
            private void clearDownload(UpdateInfo updateInfo) throws IOException {
                // Same path as apkFile, so this removes the file that the caller just found stale.
                File file = new File(Resources.APK_FILE_DIR + Resources.APK_NAME);
                if (file.exists()) {
                    file.delete();
                }

                downloadApk(updateInfo);
            }

            /**
             * 下载apk
             *
             * @param updateInfo
             * @throws IOException
             */
            private void downloadApk(UpdateInfo updateInfo) throws IOException {

                // trim drops stray whitespace around the URL from the server; a null downloadurl
                // throws here and the outer catch logs it.
                URL url = new URL(updateInfo.downloadurl.trim());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(5 * 1000);
                conn.setRequestMethod("GET");
                InputStream is = conn.getInputStream();
                byte[] buffer = new byte[1024];

                int length = 0;
                int downloadSize = 0;
                // Opening the stream truncates any existing file at this path, before the response
                // code is known.
                FileOutputStream fos = new FileOutputStream(Resources.APK_FILE_DIR + Resources.APK_NAME);

                try {
                    // Written before any bytes arrive, so a crash or exception mid-download leaves
                    // "0", which the next check treats as unfinished and deletes.
                    setConfigInfo(keyName, "0");      //设置未完成状态

                    if (conn.getResponseCode() == 200) {
                        // getContentLength returns -1 when the server sends no length, and then
                        // the size check below passes for any byte count. Example: a 3000-byte
                        // length read as 1024, 1024 and 952 bytes totals 3000, which is not below
                        // 3000, so the file is checked.
                        downloadSize = conn.getContentLength();
                        while ((length = is.read(buffer, 0, 1024)) != -1) {
                            fos.write(buffer, 0, length);
                            updateInfo.downloadSize += length;
                        }

                        if (updateInfo.downloadSize >= downloadSize) {
                            // Closed before verification so all bytes are on disk when the package
                            // manager parses the file; the second close in finally has no further
                            // effect.
                            fos.close();
                            String apkPath = Resources.APK_FILE_DIR + Resources.APK_NAME;
                            // Only a matching signature marks the download complete; otherwise the
                            // file is deleted and the key stays "0".
                            if (isSignedLikeInstalled(apkPath)) {
                                setConfigInfo(keyName, "1");
                            } else {
                                new File(apkPath).delete();
                            }
                        }
                    }
                } finally {
                    // Releases both streams whether the download finished, failed or threw.
                    fos.close();
                    is.close();
                }
            }

            /**
             * 校验下载的apk与已安装应用的包名和签名一致
             *
             * @param apkPath
             * @return
             */
            private boolean isSignedLikeInstalled(String apkPath) {
                // Accepts the file only when it parses, carries signatures, declares the same
                // fixed package name, and has a signature array equal element by element, in
                // order, to the installed one. If the package is not installed, the result is
                // false.
                try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
                    if (archiveInfo == null || archiveInfo.signatures == null
                            || !"com.norbelia.ime".equals(archiveInfo.packageName)) {
                        return false;
                    }
                    PackageInfo installedInfo = pm.getPackageInfo("com.norbelia.ime", PackageManager.GET_SIGNATURES);
                    return installedInfo.signatures != null
                            && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            /**
             * 获取配置信息内容
             *
             * @param key
             * @return
             * @throws Exception
             */
            private String getConfigInfoValue(String key) throws Exception {
                // Matches the first line whose text contains key anywhere and returns what follows
                // its last '='. For example, the line "k=1" gives "1" for key "k". With no
                // matching line or an empty file, the result stays null.
                String result = null;

                BufferedReader reader = new BufferedReader(new FileReader(configFile));
                String tempString = null;
                while ((tempString = reader.readLine()) != null) {
                    if (tempString.contains(key)) {
                        result = tempString.substring(tempString.lastIndexOf("=") + 1);
                        break;
                    }
                }
                reader.close();
                return result;
            }

            /**
             * 设置key,value
             *
             * @param key
             * @param value
             * @throws IOException
             */
            private void setConfigInfo(String key, String value) throws IOException {
                // Rewrites the whole file. Blank lines are dropped, a later duplicate key
                // overrides an earlier one, and HashMap iteration means line order is not kept.
                Map<String, String> readConfigMap = new HashMap<>();
                File file = new File(Resources.TT_FILE_NAME);
                BufferedReader reader = null;
                if (!file.exists()) {
                    file.createNewFile();
                    // A new file gets this single pair with no trailing newline.
                    FileUtils.writeFile(Resources.TT_FILE_NAME, key + "=" + value, false);
                } else {

                    try {
                        reader = new BufferedReader(new FileReader(file));
                        String tempString = null;

                        while ((tempString = reader.readLine()) != null) {
                            if (!tempString.trim().equals("")) {
                                String[] keyValue = tempString.split("=");
                                readConfigMap.put(keyValue[0], keyValue[1]);
                            }
                        }

                        readConfigMap.put(key, value);

                        StringBuffer sb = new StringBuffer();
                        for (Map.Entry<String, String> entry : readConfigMap.entrySet()) {
                            sb.append(entry.getKey() + "=" + entry.getValue() + "\n");
                        }

                        FileUtils.writeFile(Resources.TT_FILE_NAME, sb.toString(), false);

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e1) {
                            }
                        }
                    }
                }
            }
        }).start();
    }

}
