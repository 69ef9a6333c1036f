/*
 * Manages downloads as an in-memory map keyed by task id, mirrored in a SQLite table opened
 * through DatabaseHelper. The singleton constructor opens the database and loads the stored rows,
 * so the map is filled before getInstance returns. enqueue creates or resumes a task, queueIfBusy
 * limits the active downloads to three, and saveTask persists the row. When a task finishes or
 * fails, DownloadTask calls startNextWaiting to fill the freed slot. Statuses are set as follows:
 * start sets 1, pause sets 2, markWaiting sets 3, success sets 4, failure sets -1, and a new task
 * gets -2.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.URLUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed manager
     * to other threads.
     */
    public static volatile DownloadManager instance;
    public DatabaseHelper dbHelper;
    public SQLiteDatabase database;
    public ConcurrentHashMap<String, DownloadTask> tasks = new ConcurrentHashMap();
    public boolean busy = false;

    public DownloadManager() {
        dbHelper = new DatabaseHelper();
        // The database is opened once and kept for the manager's lifetime. Every query checks
        // isDatabaseOpen and quietly does nothing if the database is closed.
        database = dbHelper.getWritableDatabase();
        loadTasks(tasks);
    }

    public static String guessFileName(String url) {
        return URLUtil.guessFileName(url, null, null);
    }

    public static String getFilePath(String fileName) {
        // Android's getExternalFilesDir can return null when storage is unavailable. new
        // File(null, name) then gives a path relative to the process directory.
        File directory = AppBootstrap.getApplication().getExternalFilesDir(StringDecoder.decode("", ""));
        File file = new File(directory, fileName);
        return file.getAbsolutePath();
    }


    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    public static String toTempPath(String filePath) {
        return filePath + StringDecoder.decode("", "");
    }

    public Map getTasks() {
        return this.tasks;
    }

    public DownloadTask getTask(String taskId) {
        return !AppUtils.isBlank(taskId) ? this.tasks.get(taskId) : null;
    }

    /**
     * Counts tasks that are not paused and have status 1. This is the same rule queueIfBusy and
     * startNextWaiting use against the limit of three.
     */
    public synchronized int countDownloading() {
        int count = 0;
        if (tasks == null) {
            return 0;
        }
        for (Iterator<String> it = tasks.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            DownloadTask task = tasks.get(key);
            if (task != null && !task.paused && task.status == 1) {
                count++;
            }
        }
        return count;
    }

    public final boolean containsTask(String filePath) {
        return queryTask(filePath) != null;
    }

    /**
     * Rebuilds a task from the current cursor row and checks it against the temp file on disk. If
     * any column read fails, the method returns null and loadTasks skips that row.
     */
    public final DownloadTask readTask(Cursor cursor) {
        try {
            DownloadTask task = new DownloadTask();
            task.fileName = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("", "")));
            task.filePath = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("", "")));
            task.taskId = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("", "")));
            task.totalSize = cursor.getLong(cursor.getColumnIndex(StringDecoder.decode("", "")));
            task.paused = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode("", ""))) == 1;
            task.status = cursor.getInt(cursor.getColumnIndex(StringDecoder.decode("", "")));
            task.tempPath = toTempPath(task.filePath);
            if (!FileUtils.exists(task.tempPath)) {
                task.downloadedBytes = 0;
                task.progress = 0.0d;
                // A successful download renames the temp file to the final path, so a missing temp
                // file is treated as finished with zero progress.
                task.status = 4;
            } else {
                task.downloadedBytes = FileUtils.getLength(task.tempPath);
                if (task.status != 4) {
                    if (task.totalSize > 0) {
                        // For example, 500 bytes on disk with a totalSize of 2000 gives 0.25. An
                        // unknown size of 0 leaves progress at 0 instead of dividing by it.
                        task.progress = ((double) task.downloadedBytes) / ((double) task.totalSize);
                    } else {
                        task.progress = 0.0d;
                    }
                }
                if (task.status == 1) {
                    // A freshly read task has no running request. A stored 1 would count toward
                    // the limit of three, so it is downgraded to the paused status.
                    task.status = 2;
                }
            }
            return task;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * All errors, including Errors, are logged and end loading early. The tasks read so far stay
     * in the map, and the finally block always closes the cursor.
     */
    public synchronized void loadTasks(ConcurrentHashMap tasks) {
        Cursor cursor = null;
        try {
            cursor = queryAllTasks();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    DownloadTask task = readTask(cursor);
                    if (task != null) {
                        tasks.put(task.taskId, task);
                    }
                }
            }
        } catch (Throwable th) {
            DebugLog.logThrowable(th);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public synchronized boolean isDatabaseOpen() {
        return this.database != null && this.database.isOpen();
    }

    /**
     * Returns true when the task must not start now. That happens if it is paused, or if three
     * tasks are already active, in which case it is marked waiting. For example, three active
     * tasks make the third match return true. The given task counts too if it is itself active.
     * The method has no lock of its own and relies on enqueue's synchronization.
     */
    public final boolean queueIfBusy(DownloadTask task) {
        // a paused task is not started now
        if (task.paused) {
            return true;
        }
        int downloadingCount = 0;
        Iterator<Map.Entry<String, DownloadTask>> it = this.tasks.entrySet().iterator();
        while (it.hasNext()) {
                DownloadTask dl = it.next().getValue();
                if (!dl.paused && dl.status == 1) {
                    downloadingCount++;
                    if (downloadingCount >= 3) {
                        task.markWaiting();
                        return true;
                    }
                }
        }
        return false;
    }

    /**
     * The argument is bound as the single selection value, and containsTask passes a file path
     * here. An SQLException returns null. Any other throwable closes the cursor and is rethrown.
     */
    public final DownloadTask queryTask(String taskId) {
        Cursor cursor = null;
        if (!isDatabaseOpen()) {
            return null;
        }
        try {
            cursor = this.database.query(StringDecoder.decode("", ""), null, StringDecoder.decode("", ""),
                    new String[]{taskId}, null, null, null);
            if (cursor.moveToFirst()) {
                DownloadTask readTask = readTask(cursor);
                cursor.close();
                return readTask;
            }
            cursor.close();
            return null;
        } catch (SQLException e) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
    }

    public final Cursor queryAllTasks() {
        if (isDatabaseOpen()) {
            return this.database.rawQuery(StringDecoder.decode("", ""), null);
        }
        return null;
    }

    public void saveTask(DownloadTask task) {
        ContentValues contentValues;
        try {
            if (isDatabaseOpen() && (task != null)){
                contentValues = new ContentValues();
                // A row is matched by file path. With no match, a full row is inserted. Otherwise
                // only the paused flag, status and total size are updated, because the other
                // columns do not change.
                if (!containsTask(task.filePath)) {
                    contentValues.put(StringDecoder.decode("", ""), task.filePath);
                    // Paused is stored as 1 or 0, which matches readTask's check for 1.
                    contentValues.put(StringDecoder.decode("", ""), task.paused ? 1 : 0);
                    contentValues.put(StringDecoder.decode("", ""), task.fileName);
                    contentValues.put(StringDecoder.decode("", ""), task.status);
                    contentValues.put(StringDecoder.decode("", ""), task.totalSize);
                    contentValues.put(StringDecoder.decode("", ""), task.taskId);
                    this.database.insert(StringDecoder.decode("", ""), null, contentValues);
                } else {
                    contentValues.put(StringDecoder.decode("", ""), task.paused ? 1 : 0);
                    contentValues.put(StringDecoder.decode("", ""), task.status);
                    contentValues.put(StringDecoder.decode("", ""), task.totalSize);
                    this.database.update(StringDecoder.decode("", ""), contentValues,
                            StringDecoder.decode("", ""), new String[]{task.filePath});
                }
            }
        } catch (Exception e) {
            // Storage errors are ignored.
            return;
        }
    }

    /**
     * Does nothing for a blank id, a null listener or an unknown task.
     */
    public void setListener(String taskId, DownloadListener listener) {
        if (!AppUtils.isBlank(taskId) && listener != null) {
            DownloadTask task = this.tasks.get(taskId);
            if (task != null) {
                task.listener = listener;
            }
        }
    }

    /**
     * For a known task, enqueue updates the paused flag and listener, then starts the task unless
     * it is held back or already running. Known tasks are not re-saved here. A new task is added
     * to the map, started if there is room, and then inserted. The saved status is whatever start
     * or markWaiting left behind.
     */
    public synchronized void enqueue(String taskId, String fileName, boolean paused, DownloadListener listener) {
        DownloadTask task = this.tasks.get(taskId);
        DownloadTask newTask;
        if (task != null) {
            task.paused = paused;
            task.listener = listener;
            if (queueIfBusy(task)) {
                return;
            }
            if (task.status != 1) {
                task.start();
                return;
            }
            return;
        }
        newTask = new DownloadTask();
        newTask.taskId = taskId;
        newTask.fileName = fileName;
        newTask.filePath = getFilePath(fileName);
        newTask.paused = paused;
        newTask.listener = listener;
        newTask.tempPath = toTempPath(newTask.filePath);
        // Status -2 is not 1, so the queueIfBusy check below does not count the new task itself.
        newTask.status = -2;
        this.tasks.put(newTask.taskId, newTask);
        if (!queueIfBusy(newTask)) {
            newTask.start();
        }
        saveTask(newTask);
    }

    public synchronized void download(String url, boolean paused, DownloadListener listener) {
        // The URL serves as the task id, and the file name is guessed from it.
        enqueue(url, guessFileName(url), paused, listener);
    }

    /**
     * Fills free slots with non-paused waiting tasks, in map iteration order. For example, with
     * one task active, at most two waiting tasks are started before returning.
     */
    public synchronized void startNextWaiting() {
        int downloadingCount = countDownloading();
        if (downloadingCount >= 3) {
            return;
        }
        Iterator it = this.tasks.keySet().iterator();
        while (it.hasNext()) {
            DownloadTask task = this.tasks.get(it.next());
            if (task != null && !task.paused && task.status == 3) {
                task.start();
                downloadingCount++;
                if (downloadingCount >= 3) {
                    return;
                }
            }
        }

    }
}
