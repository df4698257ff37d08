/*
 * Supplies map tiles to a Google Maps overlay by downloading them from a numbered tile source
 * through the shared Universal Image Loader. getTile builds the URL for the source, loads the
 * bitmap synchronously with memory and disk caching, re-encodes it as PNG and wraps the bytes in a
 * Tile; a failed load yields NO_TILE. createTileOverlay returns overlay options bound to this
 * provider.
 */
package com.torlerio.geocalc;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MapTileProvider implements TileProvider {
    private final int tileWidth;
    private final int tileHeight;
    /**
     * Selects the URL template in buildTileUrl; numbers 4 to 9 pick specific servers, and any
     * other value falls back to the default one.
     */
    private final int mapSource;
    private final DisplayImageOptions displayOptions;

    MapTileProvider(Context context, int width, int height, int mapSource) {
        this.tileWidth = width;
        this.tileHeight = height;
        this.mapSource = mapSource;

        // init the ImageLoader
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).imageDownloader(new TileDownloader(context)).build();
            ImageLoader.getInstance().init(config);
        }

        // build options to send the "User-Agent" header
        Map<String, String> headers = new HashMap<>();
        String versionName = "/2.6.1";
        headers.put("User-Agent", context.getResources().getString(R.string.app_name) + versionName);

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).extraForDownloader(headers);
        configureOptions(builder);
        displayOptions = builder.build();
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Tile tile = TileProvider.NO_TILE;
        byte[] tileBytes = fetchTileBytes(x, y, zoom);
        if (tileBytes != null) {
            // The Tile is declared at half the given pixel size, e.g. 512 by 512 becomes 256 by
            // 256.
            tile = new Tile(tileWidth / 2, tileHeight / 2, tileBytes);
        }
        return tile;
    }

    public TileOverlayOptions createTileOverlay() {
        TileOverlayOptions options = new TileOverlayOptions().tileProvider(this);
        try {
            // Calls fadeIn through reflection; if the class or method is absent or the call
            // throws, the options are returned with the library's default fade-in.
            Class<?> tileOverlayApi = Class.forName("com.google.android.gms.maps.model.TileOverlayOptions");
            Method method = tileOverlayApi.getMethod("fadeIn", boolean.class);
            method.invoke(options, false);
        } catch (Exception e) {
            // keep the default fade-in behaviour
        }
        return options;
    }

    private byte[] fetchTileBytes(int x, int y, int zoom) {
        String tileUrl = buildTileUrl(x, y, zoom);
        // Blocks until the image is loaded from cache or network; a failed load gives null, which
        // getTile turns into NO_TILE.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(tileUrl, displayOptions);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect and the decoded pixels are kept
        // exactly.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    private String buildTileUrl(int x, int y, int zoom) {
        if (mapSource == 4)
            return String.format("https://tile.openstreetmap.org/%3$s/%1$s/%2$s.png", x, y, zoom);
        if (mapSource == 5)
            return String.format("http://b.tile.opentopomap.org/%3$s/%1$s/%2$s.png", x, y, zoom);
        if (mapSource == 6)
            return String.format("http://tiles.openseamap.org/seamark/%3$s/%1$s/%2$s.png", x, y, zoom);
        if (mapSource == 7) {
            String apiKey = "YOUR_THUNDERFOREST_API_KEY";
            return String.format("https://b.tile.thunderforest.com/landscape/%3$s/%1$s/%2$s.png?apikey=%4$s", x, y, zoom, apiKey);
        }
        if (mapSource == 8)
            return String.format("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/%3$s/%2$s/%1$s", x, y, zoom);
        if (mapSource == 9)
            return String.format("https://server.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/%3$s/%2$s/%1$s", x, y, zoom);
        return String.format("https://tile.openstreetmap.de/%3$s/%1$s/%2$s.png", x, y, zoom);
    }

    private void configureOptions(DisplayImageOptions.Builder builder) {
        // no extra display options are set
    }
}
