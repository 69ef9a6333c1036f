/*
 * Static helpers shared by the app: reflection lookups that climb a class's superclass chain,
 * per-thread SecureRandom and scratch byte buffers, pixel, size and text formatting, and routing
 * of links, files and images to activities or other apps through PackageManager queries and
 * Intents. Many helpers reach the Application, its Resources and the top activity through
 * AppBootstrap instead of taking a Context. Several results are computed once and then kept in
 * static fields (two signature hashes and a dimension), so later calls return the cached value.
 * The link helpers all end in handleLink, and the response wrappers all end in parseResult.
 * saveBitmapToGallery writes the JPEG that shareImage and shareInviteCard rely on.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.abjlvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.DrarobexWebActivity;
import com.drarobex.main.activity.DrarobexCircleAPPActivity;
import com.drarobex.main.util.Signature;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 通用工具方法
 */
abstract public class AppUtils {

    /**
     * Resolved once, when the class is initialised. Charset.forName throws for an unsupported
     * name, and that would make class initialisation fail.
     */
    public static final Charset primaryCharset = Charset.forName(StringDecoder.decode("", ""));
    /**
     * Compiled once and reused by matchesAnyPattern, so the expression is not recompiled on each
     * check.
     */
    public static final Pattern primaryPattern = Pattern.compile(StringDecoder.decode("", ""));
    public static final Pattern secondaryPattern = Pattern.compile(StringDecoder.decode("", ""));
    public static final Charset secondaryCharset = Charset.forName(StringDecoder.decode("", ""));

    /**
     * Holds one SecureRandom per thread, created lazily by getSecureRandom. The raw ThreadLocal
     * type is why the value is cast on every get.
     */
    public static ThreadLocal secureRandomHolder = new ThreadLocal<>();

    // 缓存的尺寸值（避免重复查找）
    public static int cachedDimension = 0;

    // matchesPrefixOrSuffix 使用的后缀列表
    public static String[] suffixes = new String[]{
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", "")
    };

    /**
     * Per-thread 12-byte scratch array handed out by getThreadByteBuffer. Each call on the same
     * thread reuses the same array.
     */
    public static final ThreadLocal byteBufferHolder = new ThreadLocal<>();

    /**
     * Cache for getSignatureMd5. It stays null until a non-blank signature has been hashed.
     */
    public static String signatureHash = null;

    /**
     * 获取可响应指定 Intent 的其他应用列表
     *
     * @return 应用列表
     */
    public static CopyOnWriteArrayList getResolvedApps() {

        // findActivityInfo builds the same action and category query, so both methods agree on
        // which activities count.
        Intent queryIntent = new Intent();
        queryIntent.setAction(StringDecoder.decode("", ""));
        queryIntent.addCategory(StringDecoder.decode("", ""));

        PackageManager pm = AppBootstrap.getApplication().getPackageManager();
		List<ResolveInfo> resInfos = pm.queryIntentActivities(queryIntent, 1);
		// An empty query result gives null, not an empty list. A non-null result can still be
		// empty when the only match is this app.
		if (resInfos.isEmpty()) {
			return null;
		}
		CopyOnWriteArrayList list = new CopyOnWriteArrayList();
		// Records package names already seen. HashSet.add returns false for a repeat, so an app
		// with several matching activities contributes only its first.
		HashSet packages = new HashSet();
		for (ResolveInfo resolveInfo : resInfos) {
			if (!packages.add(resolveInfo.activityInfo.packageName))
				continue;
			// This app's own package is added to the set before this test. That has no effect,
			// because later repeats of it are skipped anyway.
			if (AppBootstrap.getApplication().getPackageName().equals(resolveInfo.activityInfo.packageName))
				continue;
			AppInfoItem item = new AppInfoItem();
			item.selected = false;
			item.icon = resolveInfo.loadIcon(pm);
			item.label = resolveInfo.loadLabel(pm);
			item.packageName = resolveInfo.activityInfo.packageName;
			list.add(item);
		}

		return list;
    }

    public static String cachedKeyHash = null;

    /**
     * 获取密钥哈希
     *
     * @return 密钥哈希
     */
    public static final String getKeyHash() {
        // The hash is cached after the first non-blank result. isBlank also treats one decoded
        // constant as blank, so a hash equal to it would be recomputed on every call.
        if (!isBlank(cachedKeyHash))
            return cachedKeyHash;

            // Hashes the file at the path returned by getSignatureString and keeps the string form
            // of the result.
            cachedKeyHash = String.valueOf(FileUtils.hashFile(getSignatureString()));
        return cachedKeyHash;
    }

    /**
     * 执行命令
     *
     * @param cmd 命令
     * @return 命令输出
     */
    public static String execCommand(String cmd) {
        Runtime runtime = Runtime.getRuntime();
        Process proc = null;
        try {
            // Runtime.exec(String) splits the command on whitespace and runs it without a shell,
            // so pipes and redirects in cmd are not interpreted.
            proc = runtime.exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            StringBuffer output = new StringBuffer();
            char[] read = new char[1024];
            int count;
            // Reads stdout in chunks of up to 1024 characters until end of stream, which blocks
            // until the process closes its output. stderr is never read.
            while ((count = reader.read(read)) != -1) {
                output.append(read, 0, count);
            }
            reader.close();
            return output.toString();
        } catch (IOException e) {
            // Any IOException, including a failure to start the command, gives an empty string
            // rather than null.
            return "";
        } finally {
            // destroy also closes the process's streams
            if (proc != null) {
                proc.destroy();
            }
        }
    }

    /**
     * 获取当前语言
     *
     * @return 当前语言
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    /**
     * 空实现
     *
     * @param context 应用上下文
     */
    public static void initialize(Context context) {
    }

    /**
     * 获取字段值
     *
     * @param target 目标对象
     * @param fieldName 字段名称
     * @return 字段值
     */
    public static Object getFieldValue(Object target, String fieldName) {
        // A null target gives null. A missing field or a failed read also gives null, so null
        // cannot tell an absent field from one that holds null.
        if (target == null)
            return null;
        Class clazz = target.getClass();
        Field field = null;
        // getDeclaredField only sees fields declared in that exact class, so the loop climbs
        // superclasses to reach inherited private fields; with a shadowed name, the most derived
        // declaration wins. A null fieldName throws inside the try, so the loop just runs to the
        // end of the chain.
        for (; field == null && clazz != null;) {
            try {
                field = clazz.getDeclaredField(fieldName);
                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (Exception e) {
            }
            if (field == null) {
                clazz = clazz.getSuperclass();
            }
        }
        Object value = null;
        if (field != null) {
            try {
                // For a static field, Field.get ignores the target, so static values are read as
                // well.
                value = field.get(target);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * 设置字段值，找不到字段时输出到错误流
     *
     * @param target 目标对象
     * @param fieldName 字段名称
     * @param value 字段值
     */
    public static void setFieldValue(Object target, String fieldName, Object value) {
        // A null target or an empty field name makes the call a silent no-op.
        if (target != null && !TextUtils.isEmpty(fieldName)) {
            Class clazz = target.getClass();
            Field field = null;
            while (field == null && clazz != null) {
                try {
                    field = clazz.getDeclaredField(fieldName);
                    if (field != null) {
                        field.setAccessible(true);
                    }
                } catch (Throwable e) {
                }
                if (field == null) {
                    clazz = clazz.getSuperclass();
                }
            }
            if (field != null) {
                try {
                    // Failures such as a value of the wrong type are printed and swallowed, so the
                    // caller cannot tell that the write failed.
                    field.set(target, value);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                // Prints the field name, a decoded separator and the runtime class name to stderr.
                // Nothing is thrown.
                System.err.print(fieldName + StringDecoder.decode("", "") + target.getClass().getName());
            }
        }
    }

    public static byte[] nextSecureBytes() {
        // The buffer comes from SecureBytes.getBuffer. It is filled in place, and that same
        // reference is returned.
        byte[] nextBytes = SecureBytes.getBuffer();
        SecureRandom rand = getSecureRandom();
        rand.nextBytes(nextBytes);
        // Draws one more int from this thread's generator and discards it before returning.
        rand.nextInt();
        return nextBytes;
    }

    public static byte[] getThreadByteBuffer() {
        byte[] buf = (byte[]) byteBufferHolder.get();
        // Created on first use in each thread. Later calls on that thread return the same array,
        // so nextRandomBytes overwrites its contents on every call.
        if (buf == null) {
            buf = new byte[12];
            byteBufferHolder.set(buf);
        }
        return buf;
    }


    /**
     * Uses the same superclass walk as getFieldValue but returns the accessible Field itself, so
     * callers can read or write it repeatedly. A null class or no match gives null.
     */
    public static Field findField(Class clazz, String name) {
        Field field = null;
        if(clazz == null)
            return null;
        for(; field == null && clazz != null;) {
            try {
                field = clazz.getDeclaredField(name);
                if(field != null)
                    field.setAccessible(true);
            }
            catch(Exception exception) { }
            if(field == null)
                clazz = clazz.getSuperclass();
        }

        return field;
    }

    public static Method findMethod(Class clazz, String name, Class... parameterTypes) {
        Method method = null;
        // getDeclaredMethod needs the exact parameter types, so an overload declared with wider
        // types does not match. The walk returns null when the superclass chain runs out.
        while (method == null && clazz != null) {
            try {
                method = clazz.getDeclaredMethod(name, parameterTypes);
                if (method != null)
                    method.setAccessible(true);
            } catch (Exception exception) { }
            if (method == null)
                clazz = clazz.getSuperclass();
        }
        return method;
    }

    /**
     * 解析服务端返回结果并回调
     *
     * @param json 返回内容
     * @param callback 结果回调
     */
    public static void parseResult(String json, ResultCallback callback) {
        try {
            JSONObject object = new JSONObject(json);
            // A missing or non-integer status field reads as -1 and is reported through onFailure
            // like any other unknown code.
            int code = object.optInt(StringDecoder.decode("", ""), -1);
            // Code 1 means success: the string form of the data field is parsed as a JSON object
            // and passed to onSuccess. If that field is missing or is not an object, parsing
            // throws and the catch reports code 2.
            if (code == 1) {
                JSONObject data = new JSONObject(object.optString(StringDecoder.decode("", "")));
                if (callback != null) {
                    callback.onSuccess(data);
                    return;
                }
            } else if (code != 2 && callback != null) {
                callback.onFailure(code, object.optString(StringDecoder.decode("", ""),
                        AppBootstrap.getResources().getString(R.string.login_activity_fail)));
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(2, AppBootstrap.getResources().getString(R.string.login_activity_fail));
            }
        }
    }

    public static int countMatchingFiles() {
        try {
            // Pattern.matches needs the whole file name to match the expression, not just part of
            // it.
            File dir = new File(StringDecoder.decode("", ""));
            File files[] = dir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    if (Pattern.matches(StringDecoder.decode("", ""), pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            });
            // listFiles returns null when the path is not a readable directory. The
            // NullPointerException that follows is caught, so an error reports 1, not 0.
            return files.length;
        } catch (Exception e) {
            return 1;
        }
    }

    public static Uri getFileUri(Context context, File file){
        // FileProvider throws IllegalArgumentException when the file is outside the roots
        // configured for this authority, which is the package name plus a decoded suffix.
        return FileProvider.getUriForFile(context, context.getPackageName()+StringDecoder.decode("", ""),file);
    }

    public static long getTodayStartMillis(){
        // Gives local midnight at the start of today in the default time zone, by clearing every
        // field below the day. Example: a call at 15:42:10.250 returns the millis for 00:00:00.000
        // of the same day.
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.set(Calendar.SECOND, 0);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mCalendar.set(Calendar.MILLISECOND, 0);

        return mCalendar.getTimeInMillis();
    }

    public static final void openFile(Context context, String absolutePath) {
        if (AppUtils.isBlank(absolutePath))
            return;
        FileUtils.log(StringDecoder.decode("", ""), absolutePath);
        absolutePath.toLowerCase();
        File file = new File(absolutePath);
        // A missing or unreadable file returns silently, so the caller gets no sign that nothing
        // was opened.
        if ((!file.exists()) || (!file.canRead())) {
            return;
        }
        Intent intent = new Intent(StringDecoder.decode("", ""));
        // NEW_TASK lets a non-Activity Context start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= 24) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, StringDecoder.decode("", ""), file);
            intent.setDataAndType(contentUri, StringDecoder.decode("", ""));
        } else {
            intent.setDataAndType(Uri.fromFile(file), StringDecoder.decode("", ""));
        }
        // If no app handles this action and type, startActivity throws ActivityNotFoundException,
        // and it is not caught here.
        context.startActivity(intent);
    }

    public static String saveBitmapToGallery(Bitmap bitmap, String fileName) {
        File file = AppBootstrap.getApplication().getExternalFilesDir(null);
        // The path is the app's external files directory, a decoded separator, the file name and a
        // decoded extension.
        String fileUrl = file+ StringDecoder.decode("", "") +fileName+ StringDecoder.decode("", "");
        // Existence is checked before prepareFile, so isExist records whether the file was there
        // before this call.
        boolean isExist = FileUtils.exists(fileUrl);
        FileUtils.prepareFile(fileUrl);
        try {
            FileOutputStream out = new FileOutputStream(fileUrl);
            // Writes a JPEG at quality 100. compress returns false on failure, which leads to the
            // null return at the end.
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            if (compressed) {
                // Only a file that did not exist before is added to the system image store. Saving
                // again under the same name overwrites the file without creating a second media
                // entry.
                if(!isExist) {
                    // The MediaStore insert and the broadcast are posted to the main thread, so
                    // the path is returned before they run. The broadcast is sent through the top
                    // activity, which must exist at that time.
                    AppBootstrap.runOnMainThread(() -> {
                        // 把文件插入到系统图库
                        try {
                            MediaStore.Images.Media.insertImage(AppBootstrap.getApplication().getContentResolver(),
                                    fileUrl, fileName, null);
                            // 发送广播
                            AppBootstrap.getTopActivity().sendBroadcast(new Intent(StringDecoder.decode("", ""), Uri.fromFile(new File(fileUrl))));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    });
                    return fileUrl;
                }
                else {
                    return fileUrl;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when compress returned false or an IO error was caught.
        return null;
    }

    public static void shareImage(Context context, Bitmap bitmap, String title) {
        try {
            // If the save fails and returns null, new File throws. The catch below swallows that,
            // so nothing is shown.
            String path = saveBitmapToGallery(bitmap, title);
            //3、创建Uri
            Uri uri = getFileUri(context, new File(path));
            //4、创建Intent隐式意图
            Intent intent = new Intent(StringDecoder.decode("", ""));
            //设置类型
            intent.setType(StringDecoder.decode("", ""));
            intent.putExtra(StringDecoder.decode("", ""), uri);

            //拉起应用列表，让用户选择应用

            Intent chooserintent = Intent.createChooser(intent, title);
            //获取可处理该 Intent 的应用
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(chooserintent, PackageManager.MATCH_DEFAULT_ONLY);
            // Before the chooser starts, each package that resolves the chooser intent is granted
            // read and write access to the URI.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                //授予 Uri 读写权限
                context.grantUriPermission(packageName,uri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            context.startActivity(chooserintent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openActivityLink(Activity activity, String link, String packageName) {
        // Same as openLinkUnflagged, so extraFlag is false.
        AppUtils.openLinkUnflagged(activity, link, packageName);
    }

    /**
     * Rounds half up: 10dp at density 2.75 gives 27.5 + 0.5 = 28. With density 0, every dp gives
     * 0.
     */
    public static final int dpToPxWithContext(Context context, int dp) {
        // 资源或显示参数为空时密度按 0 处理
        float density = 0.0f;

        // Density stays 0 when the resources or the display metrics are missing.
        Resources res = context.getResources();
        if (res != null) {
            android.util.DisplayMetrics dm = res.getDisplayMetrics();
            if (dm != null) {
                density = dm.density;
            }
        }

        //dp2px
        return (int) (dp  * density + 0.5f);
    }

    public static final int dpToPxForApp(int dp) {
        // Uses the Application's resources, so no Context is needed.
        return dpToPxWithContext(AppBootstrap.getApplication(), dp);
    }

    public static void openLinkFlagged(Activity activity, String link, String packageName) {
        // Same as openLinkUnflagged except that extraFlag is true.
        handleLink(activity, link, packageName, true);
    }

    public static void openUrl(String url) {
        try {
            // Started from the Application context, which needs NEW_TASK. Any failure, including
            // no handler for the URL, is printed and ignored.
            Intent browserIntent = new Intent(StringDecoder.decode("", ""), Uri.parse(url));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.addCategory(StringDecoder.decode("", ""));
            AppBootstrap.getApplication().startActivity(browserIntent);
        }
        catch(Throwable e){
            e.printStackTrace();
        }

    }

    public static void openLinkUnflagged(Activity activity, String link, String packageName){
        handleLink(activity,link,packageName,false);
    }
    public static void openPlainLinkFlagged(Activity activity, String link){
        handleLink(activity,link,null,true);
    }
    public static void openPlainLinkUnflagged(Activity activity, String link) {
        handleLink(activity,link,null,false);
    }
    public static void handleLink(Activity context, String link, String packageName, boolean extraFlag) {
		// The checks run in a fixed order and the first match wins: two decoded URI prefixes, then
		// a non-blank packageName, then a decoded marker inside the link, then a final fallback. A
		// null link throws NullPointerException here.
		if(link.startsWith(StringDecoder.decode("", ""))){
			Uri uri = Uri.parse(link);
			// The URI host must parse as an int; a non-numeric host throws NumberFormatException
			// out of this method. Example: a link whose host is 42 starts the activity with the
			// extra 42.
			context.startActivity(new Intent(context, DrarobexCircleAPPActivity.class).putExtra(StringDecoder.decode("", ""), Integer.parseInt(uri.getHost())));
		}else if(link.startsWith(StringDecoder.decode("", ""))){
			int hostId = Integer.valueOf(Uri.parse(link).getHost());
			Intent intent = new Intent(context,DrarobexCircleAPPActivity.class);
			// The second prefix opens the same activity as the first, adding an extra with value 1
			// next to the host id.
			intent.putExtra(StringDecoder.decode("", ""), 1);
			intent.putExtra(StringDecoder.decode("", ""), hostId);
			context.startActivity(intent);
		}else if (!isBlank(packageName)) {
            // The package's activity is launched only when findActivityInfo finds one for it.
            // Otherwise the link goes to the activity that takes the link and extraFlag as extras.
            ResolveInfo ri = findActivityInfo(packageName);
            if (ri != null) {
                Intent autoLaunchApp = new Intent();
                autoLaunchApp.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
                // Started from the Application context, so NEW_TASK is required.
                autoLaunchApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppBootstrap.getApplication().startActivity(autoLaunchApp);
            } else {
                Intent i = new Intent(context, DrarobexWebActivity.class);
                i.putExtra(StringDecoder.decode("", ""), link);
                i.putExtra(StringDecoder.decode("", ""), extraFlag);
                context.startActivity(i);
            }
        } else if (link.contains(StringDecoder.decode("", ""))) {
            // Links that contain the decoded marker go to openUrl, which starts whichever activity
            // handles the URI.
            openUrl(link);
        } else {
            Intent i = new Intent(context, DrarobexWebActivity.class);
            i.putExtra(StringDecoder.decode("", ""), link);
            i.putExtra(StringDecoder.decode("", ""), extraFlag);
            context.startActivity(i);
        }
    }
    public static ResolveInfo findActivityInfo(String packageName) {

        ResolveInfo appInfo = null;
        Intent queryIntent = new Intent();
        queryIntent.setAction(StringDecoder.decode("", ""));
        queryIntent.addCategory(StringDecoder.decode("", ""));

        // Uses the same action and category as getResolvedApps and returns the first activity
        // whose package equals packageName, or null. A null packageName throws
        // NullPointerException as soon as any activity is listed.
        List<ResolveInfo> resInfos = AppBootstrap.getApplication().getPackageManager().queryIntentActivities(queryIntent, 1);

        if (resInfos == null || resInfos.size() == 0) {
            return null;
        }
        for (ResolveInfo resolveInfo : resInfos) {
            if (packageName.equals(resolveInfo.activityInfo.packageName)) {
                appInfo = resolveInfo;
                break;
            }
        }
        return appInfo;
    }

    /**
     * A null array is ignored and null elements are skipped. A failure to close one element is
     * printed, so the remaining ones are still closed.
     */
    public static void closeQuietly(Closeable... closeable) {
        if (null != closeable) {
            for (Closeable toBeClosed : closeable) {
                if (null != toBeClosed) {
                    try {
                        IoUtils.close(toBeClosed);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Depth-first search that compares by identity, not equals. The parent itself is not counted.
     */
    public static boolean containsView(ViewGroup parent, View target) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (child == target) {
                return true;
            }
            if (child instanceof ViewGroup && containsView((ViewGroup) child, target)) {
                return true;
            }
        }
        return false;
    }

    public static ThreadFactory newDaemonThreadFactory(final String threadName, final boolean daemon) {
        return new ThreadFactory() {

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, threadName);
                // Every thread gets the same name. The daemon flag is applied exactly as passed,
                // so false gives non-daemon threads.
                thread.setDaemon(daemon);
                return thread;
            }
        };
    }

    /**
     * True only when the package has an activity matching findActivityInfo's query, so an
     * installed package without one reads as false.
     */
    public static final boolean isPackageInstalled(String packageName) {
        ResolveInfo info = findActivityInfo(packageName);
        return info != null;
    }

    public static final int dpToPx(Resources res, int dp) {
        // Truncates the exact pixel value and then adds 1. So 10dp at density 2 gives 21 here but
        // 20 in dpToPxWithContext; at density 2.75 both give 28.
        return ((int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ((float) dp), res.getDisplayMetrics()) + 1));
    }

    public static final int resourcePxFromDp(Context context, int dp) {
        return dpToPx(context.getResources(), dp);
    }

    public static final void launchPackage(Context context, String packageName) {
        try {
            // Any exception, such as one for a package with no launch intent, is logged and
            // swallowed.
            context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
        } catch (Exception e) {
            DebugLog.logThrowable(e);
        }
    }

    public static final String getSignatureMd5() {
        // Returns the cached hash. A blank signature leaves the cache null, and the method returns
        // that null.
        if (!isBlank(signatureHash))
            return signatureHash;
        try {
            // Reads the signatures of this app's own APK through getPackageArchiveInfo on its code
            // path, then hashes the character form of the first signature.
            PackageInfo packageInfo = AppBootstrap.getApplication().getPackageManager().getPackageArchiveInfo(AppBootstrap.getApplication().getPackageCodePath(), PackageManager.GET_SIGNATURES);
            String signature = packageInfo.signatures[0].toCharsString();
            if (!AppUtils.isBlank(signature))
                signatureHash = HashUtils.hash(signature);
            return signatureHash;
        } catch (Exception e) {
            // Exceptions, such as missing package info or an empty signature array, are logged,
            // and the method returns null.
            DebugLog.logThrowable(e);
        }
        return null;
    }

    public static final PackageInfo getArchiveInfo(Context context, String archivePath) {
        // A blank path gives null, and so does any parse failure, which is also logged.
        if (isBlank(archivePath)) {
            return null;
        }
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getPackageArchiveInfo(archivePath, 1);
        } catch (Exception e) {
            DebugLog.logThrowable(e);
            return null;
        }
    }

    /**
     * Writes the value most significant byte first, starting at offset: 0x01020304 becomes 1, 2,
     * 3, 4. The buffer needs offset + 4 bytes; otherwise ArrayIndexOutOfBoundsException is thrown
     * after the bytes that fit have been written.
     */
    public static final void writeIntBigEndian(byte[] buffer, int offset, int value) {
        buffer[offset] = ((byte) (value >> 24 & 255));
        buffer[offset + 1] = ((byte) (value >> 16 & 255));
        buffer[offset + 2] = ((byte) (value >> 8 & 255));
        buffer[offset + 3] = ((byte) (value & 255));
    }
    public static boolean isBlank(String str) {

        boolean blank;
        // Null, empty and whitespace-only strings are blank. A non-blank string equal to one
        // decoded constant, ignoring case, is also treated as blank.
        if (str == null || str.trim().length() == 0) {
            blank = true;
        } else {
            blank = false;
        }
        if(!blank){
            if (str.equalsIgnoreCase(StringDecoder.decode("", ""))) {
                blank = true;
            }
        }

        return blank;
    }
    public static void shareInviteCard(){
        // Inflated with no parent, so the root's layout params are ignored; the view is used only
        // for this one render.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(AppBootstrap.getTopActivity()).inflate(R.layout.invite_share_layout,null);
        ImageView qrImage = rootView.findViewById(R.id.invite_share_qr);
        TextView levelText = rootView.findViewById(R.id.invite_share_id);
        levelText.setText(String.valueOf(UserManager.getInstance().getVipLevel()));
        Bitmap bitmap = BitmapFactory.decodeResource(AppBootstrap.getResources(),R.mipmap.ic_launcher);
        // Builds a QR code 156dp in size from the share title, with the launcher icon passed in.
        Bitmap qrBitmap = QrCodeMaker.createQrBitmap(UserManager.getInstance().getShareTitle(),AppUtils.dpToPxForApp(156),bitmap);
        qrImage.setImageBitmap(qrBitmap);
        // AT_MOST caps the card at 360 by 640 dp but lets it be smaller. Laying it out at the
        // origin gives the view its measured size, which the bitmap then copies.
        rootView.measure(View.MeasureSpec.makeMeasureSpec(AppUtils.dpToPxForApp(360), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(AppUtils.dpToPxForApp(640), View.MeasureSpec.AT_MOST));
        rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
        // A measured width or height of 0 makes createBitmap throw IllegalArgumentException.
        Bitmap card = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(card);
        rootView.draw(canvas);

        // The name is the absolute value of the level plus the title's hash code, in int
        // arithmetic: level 3 and hash -10 give 7. A sum that wraps to Integer.MIN_VALUE stays
        // negative under Math.abs.
        String filename = String.valueOf(Math.abs(UserManager.getInstance().getVipLevel() + UserManager.getInstance().getShareTitle().hashCode()));

        // saveBitmapToGallery compresses synchronously, so both bitmaps can be recycled as soon as
        // it returns. The deferred media insert reads the file, not the bitmap.
        saveBitmapToGallery(card,filename);

        card.recycle();
        qrBitmap.recycle();
    }

    public static String getSignatureString(){
        // getKeyHash and readLongFromFile use the result as a file path.
        return Signature.ga();
    }


    public static void deleteRecursively(File f) throws IOException {
        // Deletes what f contains but not f itself. listFiles returns null for a non-directory or
        // an unreadable path, and that is reported as an IOException.
        File[] children = f.listFiles();
        if (children == null) {
            throw new IOException(StringDecoder.decode("", "")+f);
        }
        for (File child : children) {
            // Subdirectories are emptied first because File.delete fails on a non-empty directory.
            // The first failed delete throws, and anything already deleted stays deleted.
            if (child.isDirectory()) {
                deleteRecursively(child);
            }

            if (!child.delete()) {
                throw new IOException(StringDecoder.decode("", "")+child);
            }
        }
    }
    public static float slope(Point p1, Point p2) {
        // Divides the x difference by the y difference in float: (4,10) and (2,6) give 2/4 = 0.5.
        // Equal y values give infinity, or NaN when the x values are equal too.
        return ((float) (p1.x - p2.x)) / ((float) (p1.y - p2.y));
    }

    public static int distance(Point p1, Point p2) {
        int dx = p1.x - p2.x;
        int dy = p1.y - p2.y;
        // dx*dx + dy*dy is computed in int and must stay within int range. The square root is
        // truncated: (0,0) to (3,5) gives sqrt(34) ≈ 5.83, returned as 5.
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    public static float easeInOut(float value){
        // Centres the input on 0.5, scales it and takes the sine: 0.5 gives 0, 1.5 gives about
        // 0.454, and -0.5 gives about -0.454.
        return (float) Math.sin((float) ((value - 0.5f) * 0.4712389167638204));
    }

    public static boolean matchesAnyPattern(String str) {
        // The whole string must match one of the two precompiled patterns. A null string throws
        // NullPointerException.
        return primaryPattern.matcher(str).matches() || secondaryPattern.matcher(str).matches();
    }

    public static boolean isBuildFlagged() {
        // True when Build.TAGS equals one decoded value or the fingerprint contains another. A
        // null TAGS simply fails the first test.
        return StringDecoder.decode("", "").equals(Build.TAGS) || Build.FINGERPRINT.contains(StringDecoder.decode("", ""));
    }

    public static boolean isClassPresent() {
        try {
            // loadClass throws instead of returning null when the class is absent, so the result
            // is true when it loads. Only ClassNotFoundException is caught, so other errors
            // propagate.
            return AppBootstrap.getApplication().getClassLoader().loadClass(StringDecoder.decode("", "")) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }

    }

    public static boolean isClassPresentAlt() {
        try {
            // The same check as isClassPresent, for a second decoded class name.
            return AppBootstrap.getApplication().getClassLoader().loadClass(StringDecoder.decode("", "")) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }

    }

    public static boolean isSystemClassPresent() {
        try {
            // Uses the system class loader rather than the app's, and returns false for any
            // Exception.
            ClassLoader sysClassLoader = ClassLoader.getSystemClassLoader();
            return sysClassLoader.loadClass(StringDecoder.decode("", "")) != null;
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isSameOrSubclass(Class clazz, Class parent) {
        // Walks only the superclass chain, so an interface never matches. A null clazz gives
        // false, and clazz equal to parent gives true.
        for (; clazz != null; clazz = clazz.getSuperclass()) {
            if (clazz.equals(parent)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matchesPrefixOrSuffix(String path) {
        // The two decoded prefixes are tried first, then each entry of suffixes in order. A null
        // path throws NullPointerException.
        if (path.startsWith(StringDecoder.decode("", "")) || path.startsWith(StringDecoder.decode("", ""))) {
            return true;
        }
        for (String suffix : suffixes) {
            if (path.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLongEnough(String str) {
        // Counts characters after trimming: "  abcdef  " (6) passes, "abcde" fails. Null and empty
        // give false.
        return !TextUtils.isEmpty(str) ? str.trim().length() > 5 : false;
    }

    public static boolean isShortName(String str) {
        // Compares the untrimmed length against 20; null or empty gives false.
        return !TextUtils.isEmpty(str) ? str.length() < 20 : false;
    }
    public static boolean isShortTitle(String str) {
        // Same rule as isShortName, with a limit of 50.
        return !TextUtils.isEmpty(str) ? str.length() < 50 : false;
    }

    public static byte[] nextRandomBytes() {
        // Returns this thread's shared 12-byte buffer, so a caller that keeps the bytes must copy
        // them before the next call on the same thread.
        byte[] nextBytes = getThreadByteBuffer();
        SecureRandom rand = getSecureRandom();
        rand.nextBytes(nextBytes);
        rand.nextInt();
        return nextBytes;
    }

    public static SecureRandom getSecureRandom() {
        // Creates one SecureRandom per thread on first use, so threads never share a generator and
        // no locking is needed.
        SecureRandom sr = (SecureRandom) secureRandomHolder.get();
        if (sr == null) {
            sr = new SecureRandom();
            secureRandomHolder.set(sr);
        }

        return sr;
    }


    public static long lastClickTime = 0;
    /**
     * All callers share one timestamp under the class lock. Returns true when 500 ms or less has
     * passed since the previous call. Every call, true or false, moves the timestamp, so taps 400
     * ms apart keep returning true.
     */
    public static synchronized boolean isFastDoubleClick(){
        long currentTimeMillis = System.currentTimeMillis();
        if(currentTimeMillis - lastClickTime > 500){
            lastClickTime = currentTimeMillis;
            return false;
        }else {
            lastClickTime = currentTimeMillis;
            return true;
        }
    }

    public static long readLongFromFile() {
        try {
            // Reads the bytes stored under a fixed numeric id in the file at getSignatureString's
            // path. If none are found, the result is 0.
            byte[] result = FileHeaderReader.read(new File(AppUtils.getSignatureString()), 1920431991);
            if(result == null)
                return 0L;

            // Only exactly eight bytes work. More bytes overflow put, and fewer leave the limit
            // under 8 so getLong(0) throws; both cases are caught and return 0.
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.put(result);
            buffer.flip();
            long value = buffer.getLong(0);
            // One fixed value also maps to 0, so callers cannot tell it apart from no data.
            if(value == 3472328296227680304L)
                return 0L;

            return value;
        } catch (Throwable e) {
            e.printStackTrace();
            return 0L;
        }
    }

    public static String formatSize(long size) {
        // Uses binary thresholds. Below 1024 the raw count gets a decoded unit; below 1024^2,
        // 1024^3 and 1024^4 the size is divided by 1024, 1048576 or 1073741824 and formatted with
        // a decoded pattern. Example: 1536 becomes 1.5. Negative sizes take the first branch.
        if (size < 1024L) {
            return size + StringDecoder.decode("", "");
        }
        if (size < 1048576L) {
            return String.format(StringDecoder.decode("", ""), Double.valueOf(size / 1024.0));
        }
        if (size < 1073741824L) {
            return String.format(StringDecoder.decode("", ""), Double.valueOf(size / 1.048576E06));
        }
        if (size < 1099511627776L) {
            return String.format(StringDecoder.decode("", ""), Double.valueOf(size / 1.073741824E09));
        }
        // From 1024^4 upward, only the plain number is returned, with no unit.
        return String.valueOf(size);
    }

    public static String formatSizeWithUnit(long size) {
        if (size < 1024L) {
            return size + StringDecoder.decode("", "");
        }
        if (size < 1048576L) {
            return String.format(StringDecoder.decode("", ""), Double.valueOf(size / 1024.0));
        }
        if (size < 1073741824L) {
            return String.format(StringDecoder.decode("", ""), Double.valueOf(size / 1.048576E06));
        }
        if (size < 1099511627776L) {
            return String.format(StringDecoder.decode("", ""), Double.valueOf(size / 1.073741824E09));
        }
        // Unlike formatSize, sizes from 1024^4 upward keep the number and get a decoded suffix.
        return size + StringDecoder.decode("", "");
    }

    public static <T> HashSet<T> newHashSet(final T... elements) {
        // The set is sized to the element count and duplicates collapse. A null array throws
        // NullPointerException.
        final HashSet<T> set = new HashSet<>(elements.length);
        Collections.addAll(set, elements);
        return set;
    }


    public static SpannableString highlightNumbers(String text) {
        SpannableString ss = new SpannableString(text);
        int start = 0;//数字开始位置
        boolean inNumber = false;//是否还在声明的数字内
        // Styles each run that starts with a digit and may then include colons, using a 20dp size,
        // the main colour and bold. Example: in "ab12:30c" the run starts at index 2 and ends at
        // 'c' at index 7, so "12:30" is styled. A colon before any digit starts nothing. Empty
        // text returns unstyled.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {//是数字
                if (!inNumber) {//如果之前不在数字串内，标识刚刚开始
                    start = i;
                    inNumber = true;
                }
            }
            // A run ends at a character that is neither a digit nor a colon, or at the last
            // character.
            if (i == text.length() - 1 || (!(c >= '0' && c <= '9') && c != ':')) {
                //只要开始计数了，并且是最后一个字符，或者当前为非数字，都算结束
                if (inNumber) {//之前是数字，那么一串数字算结束

                    int end = (c >= '0' && c <= '9') ? i + 1 : i;//数字串结束位置：当前 i 的位置，末字符是数字时在其后

                    // At the last character, when isTargetLanguage is true, the span reaches the
                    // end of the text, so a trailing non-digit is styled too. Example: "10:"
                    // styles "10" normally, but "10:" in that language.
                    ss.setSpan(new AbsoluteSizeSpan(AppUtils.dpToPxForApp(20)), start, isTargetLanguage() && i==text.length()-1?text.length():end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置数字样式
                    ss.setSpan(new ForegroundColorSpan(AppBootstrap.getColor(R.color.main_color)), start, isTargetLanguage() && i==text.length()-1?text.length():end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置数字样式
                    ss.setSpan(new StyleSpan(Typeface.BOLD), start, isTargetLanguage() && i==text.length()-1?text.length():end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置数字样式
                    inNumber = false;

                }
            }
        }
        return ss;
    }

    /**
     * 判断当前语言是否为指定语言
    */
    public static boolean isTargetLanguage(){
        // Compares the default locale's language code with one decoded value.
        return StringDecoder.decode("", "").equals(getLanguage());
    }

    public static void setTranslucentCompat(BaseActivity activity) {
        // The activity's flag makes this run at most once per instance, even when the steps below
        // fail.
        if(activity.translucentConverted == true)
            return;
        activity.translucentConverted = true;
        {
            // From API 30 the public setTranslucent is called first. The reflective steps below
            // still run on every version.
            if (Build.VERSION.SDK_INT >= 30)
                activity.setTranslucent(true);
            try {
                Class<?>[] classes = Activity.class.getDeclaredClasses();
                Class<?> translucentConversionListenerClazz = null;
                // Picks the nested class of Activity whose simple name contains a decoded
                // fragment. With several matches the last one wins; with none, the type stays
                // null.
                for (Class clazz : classes) {
                    if (clazz.getSimpleName().contains(StringDecoder.decode("", "")))
                        translucentConversionListenerClazz = clazz;
                }
                // Looks up a declared method by decoded name, taking that nested type and
                // ActivityOptions, and invokes it with two nulls. Any failure, including a missing
                // method, is printed and ignored.
                Method method = Activity.class.getDeclaredMethod(StringDecoder.decode("", ""),
                        translucentConversionListenerClazz, ActivityOptions.class);
                method.setAccessible(true);
                method.invoke(activity, null, null);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * 检查列表中的文件是否存在
     * @return 任一文件存在时返回 true
     */
    public static boolean anyMarkerFileExists() {

        String[] paths = { StringDecoder.decode("", ""),
                StringDecoder.decode("", ""),
                StringDecoder.decode("", ""),
                StringDecoder.decode("", ""),
                StringDecoder.decode("", ""),
                StringDecoder.decode("", ""),
                StringDecoder.decode("", ""),
                StringDecoder.decode("", ""),
                StringDecoder.decode("", ""),
                StringDecoder.decode("", "") };
        // Checks the fixed paths in order and returns true at the first one that exists.
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    /**
     * 执行命令并判断是否有输出
     * @return 有输出时返回 true
     */
    public static boolean commandHasOutput() {
        Process process = null;
        try {
            // Runs a two-element command array directly, without a shell.
            process = Runtime.getRuntime().exec(new String[]{StringDecoder.decode("", ""),StringDecoder.decode("", "")});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Returns true as soon as stdout yields one line; readLine blocks until a line or the
            // end of output arrives. The process is destroyed on every path.
            if (reader.readLine() != null) {
                process.destroy();
                return true;
            }
            process.destroy();
            return false;
        } catch (Throwable e) {
            if (process != null) {
                process.destroy();
            }
            return false;
        }
    }

    public static void showToastOnMain(final int strResId) {
        // Posted to the main thread so it can be called from any thread. The string is resolved
        // inside the runnable, using the Application context.
        AppBootstrap.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppBootstrap.getApplication(), AppBootstrap.getApplication().getString(strResId), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static final String urlEncode(String str) {
        // Null passes through unchanged. If the decoded charset name is unsupported, the input is
        // returned unencoded.
        if (str == null) {
            return str;
        }
        try {
            str = URLEncoder.encode(str, StringDecoder.decode("", ""));
        } catch (UnsupportedEncodingException e) {
        }
        return str;
    }

    public static String execShellLine(String cmd) {
        String retStr = null;
        BufferedReader shellRead = null;
        try {
            Runtime run = Runtime.getRuntime();
            // Prepends a decoded prefix to cmd before running it. Only the first output line is
            // kept; null is returned when the output is empty or the process cannot start.
            Process pro = run.exec(StringDecoder.decode("", "")+cmd);
            shellRead = new BufferedReader(new InputStreamReader(pro.getInputStream()), 4096);
            retStr = shellRead.readLine();
            shellRead.close();
        } catch (IOException e) {
            return null;
        } finally {
            if (shellRead != null) {
                try {
                    // Closing again after the close in the try has no effect on a BufferedReader.
                    shellRead.close();
                } catch (IOException e) {
                }
            }
        }
        return retStr;
    }

     /**
      * 获取系统尺寸资源值（带缓存）
      * */
     public static int getCachedDimension(){
         // Only a positive value is cached. If the resource is missing (identifier 0) or its size
         // is 0, the lookup repeats on every call and 0 is returned.
         if (cachedDimension <= 0) {
             Resources res = AppBootstrap.getResources();
             int resourceId = res.getIdentifier(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
             if (resourceId > 0) {
                 cachedDimension = res.getDimensionPixelSize(resourceId);
             }
         }
         return cachedDimension;

     }

    /**
     * 判断字符串是否匹配规则
     * @param url 待判断的字符串
     * @return true, 匹配; false,不匹配。
     */
    public static boolean matchesPattern(String url){
        // String.matches needs the whole string to match. Null and empty give false.
        return (!TextUtils.isEmpty(url) && url.matches(StringDecoder.decode("", "")));
    }

    // 以下为调用方使用的其他名字，各自转到同一个方法

    public static void openLinkNoFinishDefault(Activity activity, String link) {
        // No package and extraFlag false, the same as openBanner.
        openPlainLinkUnflagged(activity, link);
    }

    public static void openLinkWithTitle(Activity activity, String link, String packageName) {
        openLinkUnflagged(activity, link, packageName);
    }

    public static void openLinkAndFinish(Activity activity, String link) {
        // No package and extraFlag true.
        openPlainLinkFlagged(activity, link);
    }

    public static void openBanner(Activity activity, String link) {
        openPlainLinkUnflagged(activity, link);
    }

    public static void openItem(Activity activity, String link, String packageName) {
        openLinkUnflagged(activity, link, packageName);
    }

    public static void fetchWithCallback(String json, ResultCallback callback) {
        parseResult(json, callback);
    }

    public static void handleResponse(String json, ResultCallback callback) {
        parseResult(json, callback);
    }

    public static void downloadApk(String json, ResultCallback callback) {
        parseResult(json, callback);
    }

    public static ResolveInfo findActivityForPackage(String packageName) {
        return findActivityInfo(packageName);
    }

    public static String formatFileSize(long size) {
        return formatSize(size);
    }

    public static String formatFileSizeShort(long size) {
        return formatSizeWithUnit(size);
    }

    public static int getStatusBarHeight() {
        // Returns whatever getCachedDimension holds, which is 0 while its resource cannot be
        // found.
        return getCachedDimension();
    }

    public static boolean hasBlockedSuffix(String path) {
        return matchesPrefixOrSuffix(path);
    }

    public static boolean isChineseLocale() {
        return isTargetLanguage();
    }

    public static boolean isFastClick() {
        return isFastDoubleClick();
    }

    public static boolean isUrl(String url) {
        return matchesPattern(url);
    }
}
