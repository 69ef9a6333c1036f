/*
 * Keeps one string per instance in a disk LRU cache that all instances share. The constructor
 * turns the key into a hash and opens the shared cache if it is not open yet. put stores the
 * content's hash code, a separator and the content as the entry's only value, then commits and
 * flushes. put returns false when the cache could not be opened or the content is empty.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;

public class DiskCache implements CacheWriter {

    public static DiskLruCache cache;

    public final long maxSize = 30 * 1024 * 1024; // 30 MB cache
    public final int appVersion = 1;
    public final String separator = StringDecoder.decode("", "");
    public String key = null;

    public long lastWrite = 0;

    public DiskCache (String key) {
        // The entry name is the decimal hashCode of the key, so two keys with the same hash code
        // write to the same entry.
        this.key = String.valueOf(key.hashCode());

        open();
    }

    @Override
    public void close () {
        ;
    }

    @Override
    public boolean put (String content) {
        if (cache == null || TextUtils.isEmpty(content)) return false;

        try {
            // DiskLruCache.edit returns null while another editor holds this entry, so put then
            // returns false.
            DiskLruCache.Editor editor = cache.edit(key);
            if (editor != null) {
                editor.set(0, content.hashCode() + separator + content);
                editor.commit();
                cache.flush();
                return true;
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        } finally {
            this.close();
        }
        return false;
    }

    public final void open () {
        try {
            // The class lock makes sure that instances built at the same time open the static
            // cache only once.
            synchronized (DiskCache.class) {
                if (cache == null) {
                    File dir = getDirectory(AppBootstrap.getApplication(), StringDecoder.decode("", ""));
                    if (!dir.exists()) dir.mkdirs();

                    // The value count is 1, which is why put writes to index 0.
                    cache = DiskLruCache.open(dir, appVersion, 1, maxSize);
                }
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    public File getDirectory (Context context, String uniqueName) {
        final File cacheDir = context.getCacheDir();
        return new File(cacheDir, uniqueName);
    }
}
