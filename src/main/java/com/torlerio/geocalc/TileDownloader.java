package com.torlerio.geocalc;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Image downloader that sends the header map handed in as extraForDownloader with each request.
 */
public class TileDownloader extends BaseImageDownloader {

    public TileDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        if (extra instanceof Map) {
            for (Map.Entry<?, ?> header : ((Map<?, ?>) extra).entrySet()) {
                connection.setRequestProperty(header.getKey().toString(), header.getValue().toString());
            }
        }
        return connection;
    }
}
