package com.norvora.qesas.activities;

import com.norvora.qesas.objects.Book;

/**
 * An activity that starts a story download and hears how it ended.
 */
public interface IDownloadReceiver {
    void cancelDownload(Book book, String message);

    void finalizeDownload(Book book);
}
