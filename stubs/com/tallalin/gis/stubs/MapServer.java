/*
 * Answers XYZ tile and WMS requests over loopback HTTP from an in-memory table of lon/lat boxes,
 * and counts each answered request by kind in served for the caller to read.
 */
package com.tallalin.gis.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the map servers that the car map reads (XYZ tile servers and the WMS of the
 * administrative areas), which cannot be reached here. It runs on 127.0.0.1 with a port chosen at
 * start:
 * <ul>
 * <li>{@code /tiles/<layer>/<z>/<x>/<y>.png}: a 256x256 PNG drawn for that tile;</li>
 * <li>{@code /wms?REQUEST=GetMap}: a PNG of WIDTH x HEIGHT outlining the areas inside BBOX (EPSG:3857);</li>
 * <li>{@code /wms?REQUEST=GetFeatureInfo}: GeoJSON naming the area of QUERY_LAYERS that holds the
 * point of pixel X, Y, from the boxes in stubs/admin-areas.tsv.</li>
 * </ul>
 */
public final class MapServer implements AutoCloseable {
    private static final double HALF = 20037508.342789244;

    private final HttpServer server;
    private final List<String[]> areas = new ArrayList<>();
    /** Requests answered so far: "tiles", "tiles/<layer>", "GetMap" and "GetFeatureInfo". */
    public final Map<String, AtomicInteger> served = new HashMap<>();

    public MapServer(Path areasTable) throws IOException {
        for (String line : Files.readAllLines(areasTable, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) areas.add(line.split("\t"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tiles/", this::tile);
        server.createContext("/wms", this::wms);
        server.start();
    }

    /** http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void count(String kind) {
        synchronized (served) {
            served.computeIfAbsent(kind, k -> new AtomicInteger()).incrementAndGet();
        }
    }

    private void tile(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // ["", "tiles", layer, z, x, "y.png"]
        if (parts.length != 6 || !parts[5].endsWith(".png")) {
            send(exchange, 404, "text/plain", "not a tile".getBytes(StandardCharsets.UTF_8));
            return;
        }
        count("tiles");
        count("tiles/" + parts[2]);
        String label = parts[3] + "/" + parts[4] + "/" + parts[5].replace(".png", "");
        // Each tile is a flat fill, dark only for "satellite" and "pnoa", with the layer and z/x/y
        // written on it, where a real tile server returns map imagery.
        Color fill = parts[2].equals("satellite") || parts[2].equals("pnoa") ? new Color(0x3E5C3A) : new Color(0xDDE8D0);
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, 256, 256);
        g.setColor(fill.darker());
        g.drawRect(0, 0, 255, 255);
        g.drawString(parts[2] + " " + label, 8, 20);
        g.dispose();
        send(exchange, 200, "image/png", png(image));
    }

    private void wms(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String request = q.getOrDefault("REQUEST", "");
        String[] box = q.getOrDefault("BBOX", "").split(",");
        if (box.length != 4 || !(request.equals("GetMap") || request.equals("GetFeatureInfo"))) {
            send(exchange, 400, "text/plain", "unsupported request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        count(request);
        // BBOX is always read as EPSG:3857 metres and any CRS or SRS parameter is ignored, whereas
        // a WMS server honours the requested CRS.
        double minX = Double.parseDouble(box[0]), minY = Double.parseDouble(box[1]);
        double maxX = Double.parseDouble(box[2]), maxY = Double.parseDouble(box[3]);
        int width = Integer.parseInt(q.getOrDefault("WIDTH", "256"));
        int height = Integer.parseInt(q.getOrDefault("HEIGHT", "256"));
        String layer = q.getOrDefault("QUERY_LAYERS", q.getOrDefault("LAYERS", ""));
        if (request.equals("GetMap")) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(200, 40, 40, 220));
            g.setStroke(new BasicStroke(3));
            for (String[] area : areas) {
                if (!layer.isEmpty() && !layer.contains(area[0])) continue;
                double x0 = (x(Double.parseDouble(area[2])) - minX) / (maxX - minX) * width;
                double x1 = (x(Double.parseDouble(area[4])) - minX) / (maxX - minX) * width;
                double y0 = (maxY - y(Double.parseDouble(area[5]))) / (maxY - minY) * height;
                double y1 = (maxY - y(Double.parseDouble(area[3]))) / (maxY - minY) * height;
                // Each area is drawn as the outline of its bounding box, not its actual boundary
                // as a WMS GetMap would render it.
                g.drawRect((int) x0, (int) y0, (int) (x1 - x0), (int) (y1 - y0));
            }
            g.dispose();
            send(exchange, 200, "image/png", png(image));
            return;
        }
        // The point under pixel (X, Y) of the box, back to degrees.
        double px = minX + (maxX - minX) * Integer.parseInt(q.getOrDefault("X", "0")) / width;
        double py = maxY - (maxY - minY) * Integer.parseInt(q.getOrDefault("Y", "0")) / height;
        double lon = px / HALF * 180;
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(py / HALF * Math.PI)) - Math.PI / 2);
        StringBuilder features = new StringBuilder();
        for (String[] area : areas) {
            if (!layer.isEmpty() && !layer.contains(area[0])) continue;
            if (lon < Double.parseDouble(area[2]) || lon > Double.parseDouble(area[4])
                || lat < Double.parseDouble(area[3]) || lat > Double.parseDouble(area[5])) continue;
            features.append(String.format(Locale.US,
                "{\"type\":\"Feature\",\"properties\":{\"nameunit\":\"%s\",\"layer\":\"%s\"},\"geometry\":null}",
                area[1].replace("\"", "\\\""), area[0]));
            break;
        }
        send(exchange, 200, "application/json",
            ("{\"type\":\"FeatureCollection\",\"features\":[" + features + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private static double x(double lon) {
        return lon / 180 * HALF;
    }

    private static double y(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) / Math.PI * HALF;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).toUpperCase(Locale.ROOT),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
