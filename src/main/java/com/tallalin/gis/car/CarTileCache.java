/*
 * Supplies map tiles to the car map through three layers. An in-memory LRU holds up to 96 bitmaps,
 * PNG files sit under the app's files directory, and a two-thread pool downloads the rest. get and
 * prefetch share one string key per tile, and a tile found neither in memory nor on disk is queued
 * for download. The pending set keeps a tile from being queued again while it is queued or
 * downloading. A finished download is written to disk, put in memory, and then onTileReady runs on
 * the worker thread. close stops the pool and empties memory, after which queue refuses new work.
 */
package com.tallalin.gis.car;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Tiles of the car map: from memory, else from the on-disk cache (files/tiles/&lt;layer&gt;/z/x/y.png),
 * else downloaded in the background; {@code onTileReady} runs once a downloaded tile is stored.
 */
final class CarTileCache {

    private final File root;
    private final Runnable onTileReady;
    /**
     * LruCache is built here without a sizeOf override, so each bitmap counts as one and the cap
     * is 96 tiles whatever their byte size.
     */
    private final LruCache<String, Bitmap> memory = new LruCache<>(96);
    /** Tiles queued or downloading, so none is queued twice. */
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    private final ExecutorService workers = Executors.newFixedThreadPool(2);
    /**
     * This is volatile because worker threads read it after close runs on another thread.
     */
    private volatile boolean closed;

    CarTileCache(Context context, Runnable onTileReady) {
        this.root = new File(context.getFilesDir(), "tiles");
        this.onTileReady = onTileReady;
    }

    /** The tile from memory or disk; null while it is missing, and then its download is queued. */
    Bitmap get(CarBasemapStore.Basemap layer, int z, int x, int y) {
        String key = key(layer, z, x, y);
        Bitmap bitmap = memory.get(key);
        if (bitmap != null) return bitmap;
        // This is reached only on a memory miss; a decoded disk tile is promoted into memory so
        // the next get skips the file.
        File file = file(key);
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // A file that cannot be read or decoded falls through to a fresh download, which
                // overwrites it.
                bitmap = null;
            }
            if (bitmap != null) {
                memory.put(key, bitmap);
                return bitmap;
            }
        }
        // The caller draws nothing for now; onTileReady tells it to redraw once the tile arrives.
        queue(layer, key, z, x, y);
        return null;
    }

    /** Queues the tile when it is neither in memory nor on disk. */
    void prefetch(CarBasemapStore.Basemap layer, int z, int x, int y) {
        String key = key(layer, z, x, y);
        // Only the file's existence is checked here, without decoding, so a corrupt file on disk
        // is not re-queued by prefetch.
        if (memory.get(key) == null && !file(key).exists()) queue(layer, key, z, x, y);
    }

    void close() {
        closed = true;
        workers.shutdownNow();
        // Tiles still downloading skip the disk write and the memory put if they reach the closed
        // check after this point.
        memory.evictAll();
    }

    private static String key(CarBasemapStore.Basemap layer, int z, int x, int y) {
        // For z 3, x 4, y 2 the key is layer.key + "/3/4/2", which is also the relative file path
        // without ".png".
        return layer.key + "/" + z + "/" + x + "/" + y;
    }

    private File file(String key) {
        return new File(root, key + ".png");
    }

    private void queue(CarBasemapStore.Basemap layer, String key, int z, int x, int y) {
        // Set.add returns false for a key already present, so a duplicate request is dropped.
        if (closed || !pending.add(key)) return;
        try {
            workers.execute(() -> {
                try {
                    byte[] data = download(tileUrl(layer, z, x, y));
                    // Bytes are decoded before anything is saved, so only data that decodes as a
                    // bitmap reaches the disk.
                    Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap == null || closed) return;
                    File file = file(key);
                    // This creates the layer/z/x directories on first use.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(data);
                    }
                    memory.put(key, bitmap);
                    onTileReady.run();
                } catch (Exception ignored) {
                    // A failed tile is asked again the next time it is drawn.
                } finally {
                    // Clearing pending even on failure lets the next get or prefetch try that tile
                    // again.
                    pending.remove(key);
                }
            });
        } catch (RejectedExecutionException e) {
            // The pool refuses work once shutdownNow has run, so the key is released here instead
            // of by the task.
            pending.remove(key);
        }
    }

    /** XYZ: the url template with {z}, {x} and {y}. WMS: a 256x256 GetMap of the tile's EPSG:3857 box. */
    static String tileUrl(CarBasemapStore.Basemap layer, int z, int x, int y) {
        if (!layer.isWms()) {
            return layer.url.replace("{z}", String.valueOf(z))
                    .replace("{x}", String.valueOf(x))
                    .replace("{y}", String.valueOf(y));
        }
        // The side of one tile in metres is the full mercator width divided by 2^z. At z 1 the
        // side is WEB_MERCATOR_HALF; for x 1, y 0 that gives minX 0 and maxY WEB_MERCATOR_HALF, so
        // the box is 0,0 to HALF,HALF.
        double size = 2 * CarMapSurface.WEB_MERCATOR_HALF / (1 << z);
        double minX = -CarMapSurface.WEB_MERCATOR_HALF + x * size;
        // Tile rows count down from the top edge, so y 0 has the largest northing.
        double maxY = CarMapSurface.WEB_MERCATOR_HALF - y * size;
        StringBuilder query = new StringBuilder("SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1");
        // The SRS is EPSG:3857 unless the layer names its own projection.
        query.append("&SRS=").append(CarAdminLabel.encode(layer.projection != null ? layer.projection : "EPSG:3857"));
        query.append("&WIDTH=256&HEIGHT=256&BBOX=").append(CarAdminLabel.encode(String.format(Locale.US,
                "%.6f,%.6f,%.6f,%.6f", minX, maxY - size, minX + size, maxY)));
        CarAdminLabel.appendParams(query, layer.params);
        // The query is joined with & when the base url already carries one, else with ?.
        return layer.url + (layer.url.contains("?") ? "&" : "?") + query;
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("User-Agent", "ZeltaGIS-AndroidAuto/1.0");
            // Any status other than 200 yields null, so nothing is stored and the tile is asked
            // again later.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            return CarAdminLabel.readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }
}
