/*
 * Checks how CacheManager keeps the stored cache size. At start it takes a tenth of the data
 * partition and passes it to the native stack's config. autoUpdateCacheSize recomputes the size
 * when the stored value is the maximum or does not fit, and falls to 0 when a tenth of the
 * partition is under the range. setCacheSizeInMb returns -1 for values outside CACHE_SIZE_MIN to
 * CACHE_SIZE_MAX and leaves the preference unchanged. Partition sizes are faked through
 * ShadowStatFs before each call.
 */
package com.zalrerio.neopard;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.zalrerio.neopard.model.CacheManager;
import com.zalrerio.neopard.model.Preference;
import com.zalrerio.neopard.net.VpnServiceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

/** The stored cache size, kept within 32-256 MB or 0 on a small partition. */
public class CacheSizeTest extends NeopardTest {

    static void partitionOfMb(int mb) {
        // Block count is megabytes times blocks per megabyte. Total, free and available are all
        // registered as the same count, so the whole partition counts as free.
        int blocks = mb * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
    }

    @Test
    public void startSetsTheCacheToATenthOfThePartitionAndHandsItToTheStack() {
        Preference pref = new Preference(app);
        partitionOfMb(1000);
        launchAgain();

        assertEquals(100, pref.getCacheSizeInMb());
        XlstackJNI.XlstackConfig config = new XlstackJNI.XlstackConfig();
        VpnServiceManager.getXlstackJNIObject().get_config(config);
        assertEquals(100, config.cache_size);
    }

    @Test
    public void limitsOfTheCacheSize() {
        // A size below the maximum that fits the partition is kept.
        Preference pref = new Preference(app);
        pref.setCacheSizeInMb(64);
        partitionOfMb(16384);
        CacheManager cache = new CacheManager(app);
        // 64 MB fits a 16384 MB partition and is below the maximum, so the constructor keeps it.
        assertEquals(64, pref.getCacheSizeInMb());

        // The maximum, or a size larger than the partition, is set from the partition again.
        pref.setCacheSizeInMb(CacheManager.CACHE_SIZE_MAX);
        cache.autoUpdateCacheSize(app);
        // A tenth of 16384 MB is about 1638 MB, above the range, so the size stays at the maximum.
        assertEquals(CacheManager.CACHE_SIZE_MAX, pref.getCacheSizeInMb());
        pref.setCacheSizeInMb(CacheManager.CACHE_SIZE_MAX);
        // A tenth of 300 MB is 30, and a tenth of 100 MB is 10, both below 32, so both cases store
        // 0.
        partitionOfMb(300);
        cache.autoUpdateCacheSize(app);
        assertEquals(0, pref.getCacheSizeInMb());
        pref.setCacheSizeInMb(200);
        partitionOfMb(100);
        cache.autoUpdateCacheSize(app);
        assertEquals(0, pref.getCacheSizeInMb());

        pref.setCacheSizeInMb(200);
        assertEquals(-1, cache.setCacheSizeInMb(app, CacheManager.CACHE_SIZE_MIN - 1));
        assertEquals(-1, cache.setCacheSizeInMb(app, CacheManager.CACHE_SIZE_MAX + 1));
        assertEquals(200, pref.getCacheSizeInMb());
        assertEquals(0, cache.setCacheSizeInMb(app, CacheManager.CACHE_SIZE_MIN));
        // getCacheSize reports bytes, so the accepted minimum comes back multiplied by 1024 twice;
        // the long literals keep the product in long arithmetic.
        assertEquals(CacheManager.CACHE_SIZE_MIN * 1024L * 1024L, cache.getCacheSize(app));
    }
}
