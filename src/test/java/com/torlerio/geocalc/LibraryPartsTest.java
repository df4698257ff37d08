package com.torlerio.geocalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;

import app.imageaware.BaseImageAware;
import app.log.Logger;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.torlerio.geocalc.billing.PurchaseUpdateReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    @Test
    public void loggerWritesUnderTheImageLoaderTag() {
        Logger.debug("hidden");
        Logger.info("tile %d", 7);
        Logger.warn("100%");
        Logger.setDebugEnabled(true);
        Logger.debug("shown");
        Logger.setDebugEnabled(false);
        Logger.errorThrowable(new IllegalStateException("boom"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ImageLoader.TAG);
        assertEquals(4, logs.size());
        assertEquals("tile 7", logs.get(0).msg);
        assertEquals("100%", logs.get(1).msg);
        assertEquals(Log.DEBUG, logs.get(2).type);
        assertEquals("shown", logs.get(2).msg);
        assertEquals(Log.ERROR, logs.get(3).type);
        assertTrue(logs.get(3).msg.startsWith("boom\njava.lang.IllegalStateException: boom\n\tat "));
    }

    @Test
    public void baseImageAwareIdsAndRequiredArguments() {
        ImageSize size = new ImageSize(256, 256);
        assertEquals("a.png".hashCode(), new BaseImageAware("a.png", size, ViewScaleType.FIT_INSIDE).getId());
        assertNotEquals(new BaseImageAware("", size, ViewScaleType.CROP).getId(),
                new BaseImageAware(null, size, ViewScaleType.CROP).getId());
        assertThrows(IllegalArgumentException.class, () -> new BaseImageAware("a.png", null, ViewScaleType.CROP));
        assertThrows(IllegalArgumentException.class, () -> new BaseImageAware("a.png", size, null));
    }

    @Test
    public void purchaseUpdateReceiverCallsItsListenerForEachBroadcast() {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        AtomicInteger calls = new AtomicInteger();
        context.registerReceiver(new PurchaseUpdateReceiver(calls::incrementAndGet), filter, Context.RECEIVER_EXPORTED);
        context.registerReceiver(new PurchaseUpdateReceiver(null), filter, Context.RECEIVER_EXPORTED);

        context.sendBroadcast(new Intent(filter.getAction(0)));
        context.sendBroadcast(new Intent(filter.getAction(0)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, calls.get());
    }
}
