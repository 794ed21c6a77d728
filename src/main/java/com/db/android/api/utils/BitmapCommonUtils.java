/*
 * Groups static helpers: picking cache paths for downloaded images and videos, converting bytes to
 * hex, a table-driven 64-bit CRC, rendering bitmaps, encoding queries and URLs, reading whole
 * files and their MD5, and checking packages, intents and processes. The CRC lookup table is built
 * once in the static initializer, so crc64 works from the first use of the class.
 * getLocalPathForUrl and getChannel read and write shared AppConfig fields. launchIntent calls
 * isPackageInstalled first and starts an activity only when that returns true. The file and
 * process helpers catch their own exceptions, printing or ignoring them, and return null, an empty
 * string or their usual result instead of throwing.
 */
package com.db.android.api.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.db.android.api.AppConfig;
import com.db.android.api.bitmap.core.AdLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class BitmapCommonUtils {

    private static final String TAG = "BitmapCommonUtils";
    
    /**
     * Used only by the table builder below; crc64 reaches it only through crcTable.
     */
    private static final long POLYNOMIAL = -7661587058870466123L;
    /**
     * Starting register value for crc64, with all 64 bits set; crc64 applies no final XOR, so an
     * empty array returns this value, -1.
     */
    private static final long CRC_INIT = -1L;
    /**
     * Filled once by the static block and never reassigned elsewhere in this class.
     */
    private static long[] crcTable = null;

    static {
        // create lookup table
        crcTable = new long[256];
        // Each of the 256 entries is the register after feeding byte value i through eight
        // single-bit steps, so crc64 can process a whole byte with one lookup.
        for (int i = 0; i < 256; i++) {
            long crc = (long) i;
            for (int j = 0; j < 8; j++) {
                // The low bit decides the step: when it is 1 the shifted value is XORed with
                // POLYNOMIAL, otherwise it is only shifted; for i = 0 every step shifts a zero, so
                // crcTable[0] stays 0.
                if ((crc & 0x01L) != 0) {
                    crc = (crc >> 1) ^ POLYNOMIAL;
                }
                else {
                    crc = (crc >> 1);
                }
            }
            crcTable[i] = crc;
        }
    }

    /**
     * Picks the root before appending uniqueName: the package's folder under Android/data on
     * external storage when it is mounted, otherwise the internal cache dir; for package com.a and
     * name img the external result is <external>/Android/data/com.a/cache/img. Neither the
     * directory nor the file is created here.
     */
    public static File getCacheFile(Context context, final String uniqueName) {
        File rootDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            rootDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName()
                    + "/cache/");
        } else {
        	rootDir = context.getCacheDir();
        }
        return new File(rootDir.getPath() + File.separator + uniqueName);
    }

    /**
     * Counts pixel memory as row stride times height, so a 100 by 100 ARGB_8888 bitmap with
     * 400-byte rows gives 40000.
     */
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Builds the same path as the external branch of getCacheFile, without checking whether
     * storage is mounted.
     */
    private static File getExternalCacheDir(Context context) {
        return new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                + context.getPackageName() + "/cache/");
    }

    public static long getCurrentTimeSeconds() {
        // Integer division truncates, so 1999 ms counts as 1 second.
        return (System.currentTimeMillis() / 1000);
    }

    private static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking with 0xFF turns the signed byte into 0 to 255 before formatting, so -1
            // becomes ff; single-digit results such as a for 10 are padded to 0a so every byte
            // takes two characters.
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                sb.append("0").append(hex);
            } else {
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    public static int getRandomNumber() {
        // Math.random() is below 1, so the truncated result is in 0 to 9999.
        return (int) (Math.random() * 10000);
    }

    /**
     * Writes each char as two bytes, low byte first, so A (0x0041) becomes 0x41, 0x00 and the
     * array is always twice the string length; no charset is involved.
     */
    private static byte[] getBytes(String str) {
        byte[] bytes = new byte[str.length() * 2];
        int index = 0;
        for (char ch : str.toCharArray()) {
            bytes[index++] = (byte) ch;
            bytes[index++] = (byte) (ch >> 8);
        }
        return bytes;
    }

    /**
     * The prefix is the first argument. An empty prefix matches any array, and a prefix longer
     * than the array fails before any byte is compared.
     */
    public static boolean startsWith(byte[] prefix, byte[] byteArray) {
        int prefixLength = prefix.length;
        if (byteArray.length < prefixLength) {
            return false;
        }
        for (int i = 0; i < prefixLength; i++) {
            if (prefix[i] != byteArray[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same two-bytes-per-char, low-byte-first layout as getBytes: AB gives 0x41, 0x00, 0x42, 0x00.
     */
    public static byte[] stringToBytes(String str) {
        byte[] bytes = new byte[str.length() * 2];
        int index = 0;
        for (char ch : str.toCharArray()) {
            bytes[index++] = (byte) ch;
            bytes[index++] = (byte) (ch >> 8);
        }
        return bytes;
    }

    public static final long crc64(byte[] b) {
        long result = CRC_INIT;
        for (int i = 0, l = b.length; i < l; i++) {
            // The low 8 bits of the register XORed with the byte pick a table entry, which is
            // XORed with the register shifted right by 8; the & 0xff keeps the index in 0 to 255
            // even when the byte is negative.
            result = crcTable[(((int) result) ^ b[i]) & 0xff] ^ (result >> 8);
        }
        return result;
    }

    /**
     * Renders at the drawable's intrinsic size; a null drawable, or one that reports no positive
     * size, gets a blank 100 by 100 bitmap that nothing is drawn into.
     */
    public static final Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // RGB_565 has no alpha channel, so it is chosen only for opaque drawables; anything
            // translucent or of unknown opacity gets ARGB_8888.
            Bitmap bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            // Drawable.draw paints within the drawable's bounds, so they are set to the full
            // bitmap first; without this it would paint into whatever bounds it already had.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            return bitmap;
        } else {
            // The null check comes before getOpacity, so a null argument gets an ARGB_8888 bitmap
            // instead of an exception.
            return Bitmap.createBitmap(100 , 100 , drawable == null || drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        }
    }
    
    /**
     * Joins entries as key=value pairs separated by &, in the map's iteration order. Only values
     * are URL-encoded and keys go in as they are, so q mapped to "a b" gives q=a+b; a null or
     * empty map gives an empty string.
     */
    public static String buildQueryString(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                try {
                    // Every pair is followed by &, and the step after the loop removes the last
                    // one.
                    builder.append(key).append("=").append(URLEncoder.encode(params.get(key), "UTF-8")).append("&");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        // drop the trailing "&"
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }
    
    /**
     * Passed to Uri.encode as the set of characters to leave unescaped, so these symbols pass
     * through while spaces and other characters become %XX escapes; a b/c becomes a%20b/c.
     */
    private static final String UNSAFE_URL_CHARACTERS = "@#&=*+-_.,:!?()/~'%";
    public static String urlEncode(String unescaped) {
        return Uri.encode(unescaped, UNSAFE_URL_CHARACTERS);
    }
    
    /**
     * Reads the whole file into memory in 1000-byte chunks. A missing file or a read error is
     * printed and null is returned, an empty file gives an empty array, and the stream is closed
     * in every case.
     */
    public static byte[] readFileBytes(File file) {
        byte[] result = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);// 获得输入流
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);// 新建内存输出流对象
            byte[] b = new byte[1000];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            bos.close();
            result = bos.toByteArray();
            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
        }
        return result;
    }
    
    /**
     * Picks the extension and cache directory by the first substring match anywhere in the URL,
     * checked in the order mp4, flv, avi, jpg, gif, png, so .../a.png?f=jpg is stored as .jpg.
     * Video types go under AppConfig.videoCacheDir and everything else under
     * AppConfig.imageCacheDir; a URL matching none gets no extension. The name is Md5Util.md5 of
     * the full URL, so the same URL always maps to the same path.
     */
    public static String getLocalPathForUrl(String url) {// 图片或视频链接
        String localPath = null;
        if (url.contains("mp4")) {
            localPath = AppConfig.videoCacheDir + "/" + Md5Util.md5(url) + ".mp4";
        } else if(url.contains("flv")){
            localPath = AppConfig.videoCacheDir + "/" + Md5Util.md5(url) + ".flv";
        }else if(url.contains("avi")){
            localPath = AppConfig.videoCacheDir + "/" + Md5Util.md5(url) + ".avi";
        } else if (url.contains("jpg")) {
            localPath = AppConfig.imageCacheDir + "/" + Md5Util.md5(url) + ".jpg";
        } else if (url.contains("gif")) {
            localPath = AppConfig.imageCacheDir + "/" + Md5Util.md5(url) + ".gif";
        } else if(url.contains("png")){
            localPath = AppConfig.imageCacheDir + "/" + Md5Util.md5(url) + ".png";
        }else{
            localPath = AppConfig.imageCacheDir + "/" + Md5Util.md5(url);
        }
        // Creates an empty file when none exists. If the cache directory is missing, createNewFile
        // throws, the error is printed and the path is still returned.
        File file = new File(localPath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        AdLog.logD("path:" + localPath);
        return localPath;
    }
	
	/**
	 * Computes the md5 of a file's content.
	 * 
	 * @param file file to read
	 * @return hex md5, or "" on error
	 */
	public static String getFileMd5(File file) {
		FileInputStream fis = null;
		try {
			MessageDigest md = MessageDigest.getInstance("md5");
			fis = new FileInputStream(file);
			// Reads in 10 KB chunks so large files are digested without being loaded whole.
			byte[] dataBytes = new byte[10240];
			int nread = 0;
			while ((nread = fis.read(dataBytes)) != -1) {
				md.update(dataBytes, 0, nread);
			}
			byte[] mdbytes = md.digest();

			// convert the byte to hex format
			StringBuffer sb = new StringBuffer();
			// Each byte is padded to two characters, so the 16-byte MD5 always yields 32 hex
			// characters.
			for (int i = 0; i < mdbytes.length; i++) {
				String hex = Integer.toHexString(0xFF & mdbytes[i]);
				if (hex.length() == 1)
					sb.append('0');
				sb.append(hex);
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ex) {
			}
		}
		return "";
	}

    /**
     * Reads the channel from the application's manifest meta-data only while AppConfig.channel is
     * empty, then keeps it there for later calls. If the key is absent, getString returns null, so
     * the lookup runs again on the next call and null is returned.
     */
    public static String getChannel(Context context){
        if(TextUtils.isEmpty(AppConfig.channel)){
            PackageManager mgr = null;
            ApplicationInfo app;
            try {
                mgr = context.getPackageManager();
                if (mgr != null) {
                    app = mgr.getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
                    if (app != null && app.metaData != null) {
                        AppConfig.channel = app.metaData.getString("UMENG_CHANNEL");
                    }
                }
            } catch (NameNotFoundException e) {
                // PackageManager Throw an Error , Ignore it is ok.
                e.printStackTrace();
            }
        }
        AdLog.logI("channel:"+AppConfig.channel);
        return AppConfig.channel;
    }
    
    /**
     * Classifies by substring anywhere in the path: 1 for jpg or png, 3 for gif, and 2 for
     * anything else, videos and unknown types included. Only all-lower or all-upper spellings
     * match, so a.Gif falls through to 2.
     */
    public static int getMediaType(String localPath){
        if(localPath.contains("jpg") || localPath.contains("JPG")){//jpg
            AdLog.logD("图片"+localPath);
            return 1;
        }else if(localPath.contains("png") || localPath.contains("PNG")){//png
            AdLog.logD("图片"+localPath);
            return 1;
        }else  if(localPath.contains("gif") || localPath.contains("GIF")){
            AdLog.logD("gif"+localPath);
            return 3;
        }else{
            AdLog.logD("视频"+localPath);
            return 2;
        }
    }
    
    /**
     * Starts chmod 755 as a separate process and returns without waiting for it or checking its
     * exit status; only a failure to start the process is caught.
     */
    public static void chmodFile(String filePath){
        try {
            String[] command = {"chmod", "755", filePath};
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * mkdir creates only the last path segment, so the parent must already exist. A path that
     * already exists, as a file or a directory, returns at once, and failures are ignored.
     */
    public static void createDirectory(String dirPath) {
        File fileCache;
        try {
            fileCache = new File(dirPath);
            if (fileCache.exists()) {
                return;
            } else {
                fileCache.mkdir();
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Acts only when isPackageInstalled finds the packageName in the same string, and returns that
     * result. The string is made of comma-separated key:value items: an item containing params
     * holds ;-separated extras, and the others set h5Prefix, h5Url, h5Suffix, h5Name, packageName,
     * actionName or class.
     */
    public static boolean launchIntent(Context context, String params) {
        boolean isContain = isPackageInstalled(context, params);
        if (isContain) {
            String[] items = params.split(",");
            String h5Prefix = "";
            String h5Url = "";
            String h5Suffix = "";
            String h5Name = "";
            String className = "";
            String packageName = "";
            String action = "";
            Intent intent = new Intent();
            for (int i = 0; i < items.length; i++) {
                if (items[i].contains("params")) {
                    String[] item = items[i].split(":");

                    // Items with no colon carry no value and are skipped.
                    if (item.length == 1)
                        continue;

                    String[] msgInfo = items[i].split(";");
                    for (int j = 0; j < msgInfo.length; j++) {

                        String key = "";
                        String value = "";

                        String[] kv = msgInfo[j].split(":");
                        if (kv.length > 2) {
                            String temp = msgInfo[j].replace("params:", "")
                                    .trim();
                            key = temp.split(":")[0].trim();
                            value = temp.split(key + ":")[1].trim();
                        } else if (kv.length == 2) {
                            key = msgInfo[j].split(":")[0].trim();
                            value = msgInfo[j].split(":")[1].trim();
                        }
                        if (!TextUtils.isEmpty(key))
                            intent.putExtra(key, value);
                    }

                } else {
                    String[] item = items[i].split(":");
                    if (item.length == 1)
                        continue;

                    if (items[i].split(":")[0].equals("h5Prefix"))
                        h5Prefix = items[i].split(":")[1].trim();
                    if (items[i].split(":")[0].equals("h5Url"))
                        h5Url = items[i].split(":")[1].trim();
                    if (items[i].split(":")[0].equals("h5Suffix"))
                        h5Suffix = items[i].split(":")[1].trim();
                    if (items[i].split(":")[0].equals("h5Name"))
                        h5Name = items[i].split(":")[1].trim();

                    if (items[i].split(":")[0].equals("packageName"))
                        packageName = items[i].split(":")[1];
                    else if (items[i].split(":")[0].equals("actionName"))
                        action = items[i].split(":")[1];
                    else if (items[i].split(":")[0].equals("class"))
                        className = items[i].split(":")[1];

                }
            }
            // The three h5 parts are concatenated into one extra named h5Name, which is skipped
            // when h5Name is empty.
            if (!TextUtils.isEmpty(h5Name)) {
                intent.putExtra(h5Name, (h5Prefix + h5Url + h5Suffix).trim());
            }
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            // An explicit class wins over actionName; when both are empty, only the package
            // restriction and the extras are set.
            if (!TextUtils.isEmpty(className)) {
                intent.setClassName(packageName, className);
            } else if (!TextUtils.isEmpty(action)) {
                intent.setAction(action);
            }
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a Context that is not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return isContain;
    }
    
    /**
     * check app is installed
     *
     * @param params comma separated key:value pairs, read for packageName
     * @return true is installed false is not installed
     */
    public static boolean isPackageInstalled(Context context, String params) {

        boolean isContain = false;
        String[] items = params.split(",");
        String packageName = "";

        for (int i = 0; i < items.length; i++) {

            String[] item = items[i].split(":");

            if (item.length == 1)
                continue;


            // A later packageName item overrides an earlier one, and its value is the untrimmed
            // text between the first and second colon.
            if (items[i].split(":")[0].equals("packageName"))
                packageName = items[i].split(":")[1];

        }
        // An empty or absent packageName returns false without querying the PackageManager;
        // otherwise the name must match an installed package exactly.
        if (!TextUtils.isEmpty(packageName)) {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> pinfo = pm.getInstalledPackages(0);
            List<String> pName = new ArrayList<String>();
            if (pinfo != null) {
                for (int i = 0; i < pinfo.size(); i++) {
                    String pn = pinfo.get(i).packageName;
                    pName.add(pn);
                }
            }
            isContain = pName.contains(packageName);
        }
        return isContain;
    }

    /**
     * Finds the running-process entry with this process's pid and returns true only when its name
     * equals the package name, which is the default name of an app's main process. A null process
     * list counts as the main process.
     */
    public static boolean isMainProcess(Context context) {
        final int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> applicationProcesses = activityManager
                .getRunningAppProcesses();

        String processName = null;

        if (applicationProcesses == null)
            return true;
        Iterator<ActivityManager.RunningAppProcessInfo> iterator = applicationProcesses
                .iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningAppProcessInfo appProcess = iterator.next();

            if (appProcess.pid == pid) {
                processName = appProcess.processName;
                if (processName.equals(context.getPackageName())) {
                    AdLog.logD("process right");
                    return true;
                }
            }
        }
        AdLog.logD("process is not equals packagename");
        return false;
    }

    public static boolean isListEmpty(List<?> list) {
        // A null list counts as empty.
        if (null == list || 0 == list.size()) {
            return true;
        }
        return false;
    }
}
