package com.norvora.qesas;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's download service as the app queries it: besides the status that Robolectric's own
 * cursor answers, a failure's reason and the bytes downloaded so far.
 */
@Implements(DownloadManager.class)
public class DownloadService extends ShadowDownloadManager {

    static final Map<Long, Integer> reasons = new ConcurrentHashMap<>();
    static final List<Long> enqueued = new CopyOnWriteArrayList<>();
    /** How often a running download was asked for: each ask is followed by a progress broadcast. */
    static final AtomicInteger runningQueries = new AtomicInteger();

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        enqueued.add(id);
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
        long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
        for (long id : ids == null ? new long[0] : ids) {
            DownloadManager.Request request = getRequest(id);
            if (request == null) continue;
            ShadowRequest r = Shadow.extract(request);
            cursor.addRow(new Object[]{id, r.getStatus(), reasons.getOrDefault(id, 0), r.getBytesSoFar(), r.getTotalSize()});
            if (r.getStatus() == DownloadManager.STATUS_RUNNING) runningQueries.incrementAndGet();
        }
        return cursor;
    }
}
