package com.zalrerio.neopard.model;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

/**
 * Cache size is kept in megabytes, limited to 32–256 MB, or 0 when the partition is too small.
 */
public class CacheManager {

    public static final int CACHE_SIZE_MAX = 256;
    public static final int CACHE_SIZE_MIN = 32;
    public static final String TAG = "Neopard-CacheManager";

    /**
     * @brief   Get the total size of the data partition.
     * @param   context
     * @return  long
     */
    public static long getAvailableMemory(Context context) {
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        return (long) stat.getBlockCount() * stat.getBlockSize();
    }

    public CacheManager(Context context) {
        // Every construction may recompute the default or an oversized stored cache size.
        autoUpdateCacheSize(context);
    }

    /**
     * @brief   Get the cache size set by the user or by default
     * @param   context
     * @return  long returns the cache size
     */
    public long getCacheSize(Context context) {
        Preference pref = new Preference(context);
        int cache_in_mega = pref.getCacheSizeInMb();
        // Multiplied in int; the maximum 256 MB gives 268,435,456 bytes.
        return cache_in_mega * 1024 * 1024;
    }

    /**
     * @brief   Get the cache size in readable format (Mega byte etc)
     * @param   context
     * @return  String
     */
    public String getCacheSizeInReadableFormat(Context context) {
        return Formatter.formatFileSize(context, getCacheSize(context));
    }

    /**
     * @brief Set the cache size in mega byte to the database.
     * @param context
     * @param sz size in megabyte
     * @return 0 on success or -1 in case of failure.
     */
    public int setCacheSizeInMb(Context context, int sz) {
        int state = 0;
        // Accepts 32 to 256 inclusive; anything else returns -1 and stores nothing.
        if (sz > CacheManager.CACHE_SIZE_MAX || sz < CacheManager.CACHE_SIZE_MIN) {
            state = -1;
        } else {
            Preference pref = new Preference(context);
            pref.setCacheSizeInMb(sz);
        }
        return state;
    }

    /**
     * @brief Auto Reset the cache size in mega byte to the database.
     * @param context
     */
    public void autoUpdateCacheSize(Context context) {
        Preference pref = new Preference(context);
		long current_cache_sz = pref.getCacheSizeInMb();
		long available_mem_sz = (getAvailableMemory(context) / 1024 / 1024);
		// Set from the partition only when the stored size is the maximum 256 (the default) or
		// exceeds the partition size in MB; any other stored size is kept.
		if ((current_cache_sz == CacheManager.CACHE_SIZE_MAX) || (current_cache_sz > available_mem_sz)) {
            // Ten percent of the partition: 16384 MB gives 1638, capped to 256; 200 MB gives 20,
            // which becomes 0.
            int cache_in_mega = (int) (10 * getAvailableMemory(context) / 100 / 1024 / 1024);
            if (cache_in_mega > CacheManager.CACHE_SIZE_MAX) {
                cache_in_mega = CacheManager.CACHE_SIZE_MAX;
            }

            if (cache_in_mega < CacheManager.CACHE_SIZE_MIN) {
                cache_in_mega = 0;
            }
            pref.setCacheSizeInMb(cache_in_mega);
        }
    }
}
