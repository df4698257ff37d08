package com.torlerio.geocalc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTileProviderTest {

    @Test
    public void tilesAreLoadedThroughTheProxyWithTheUserAgent() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        List<String> requests = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            boolean found = !exchange.getRequestURI().getPath().startsWith("/seamark");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            if (found) exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            MapTileProvider provider = new MapTileProvider(main, 512, 512, 5);

            Tile tile = provider.getTile(3, 5, 4);
            assertEquals("http://b.tile.opentopomap.org/4/3/5.png Geo Calculator/2.6.1", requests.get(0));
            assertEquals(256, tile.width);
            assertEquals(256, tile.height);
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(tile.data, 4));

            assertSame(TileProvider.NO_TILE, new MapTileProvider(main, 512, 512, 6).getTile(3, 5, 4));
            assertEquals("http://tiles.openseamap.org/seamark/4/3/5.png Geo Calculator/2.6.1", requests.get(1));

            TileOverlayOptions options = provider.createTileOverlay();
            assertSame(provider, options.getTileProvider());
            assertFalse(options.getFadeIn());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }
}
