package onyx.location;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A box in latitude / longitude degrees, written as "minLat,minLon,maxLat,maxLon" ("" when empty).
 * Tiles are named by their path ".../zoom/x/y.ext" in the OSM tile numbering.
 */
public class BoundingBoxWorld {
    private static final Pattern TILE_PATH = Pattern.compile("(?:^|.*[/\\\\])(\\d+)[/\\\\](\\d+)[/\\\\](\\d+)\\.[^./\\\\]+$");

    private double minLat = Double.NaN, minLon, maxLat, maxLon;

    public BoundingBoxWorld() {
    }

    public BoundingBoxWorld(String span) {
        String[] parts = span.split(",");
        if (parts.length != 4)
            throw new IllegalArgumentException("Invalid bounding box '" + span + "', expected minLat,minLon,maxLat,maxLon!");
        addPoint(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        addPoint(Double.parseDouble(parts[2].trim()), Double.parseDouble(parts[3].trim()));
    }

    public boolean isEmpty() {
        return Double.isNaN(minLat);
    }

    public synchronized void addPoint(double lat, double lon) {
        if (isEmpty()) {
            minLat = maxLat = lat;
            minLon = maxLon = lon;
        } else {
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            minLon = Math.min(minLon, lon);
            maxLon = Math.max(maxLon, lon);
        }
    }

    /**
     * Grows the box by the area of the tile at the given path.
     */
    public void addSpan(String tilePath) {
        double[] area = getTileArea(tilePath);
        addPoint(area[0], area[1]);
        addPoint(area[2], area[3]);
    }

    /**
     * True when the area of the tile at the given path meets the box.
     */
    public boolean contains(String tilePath) {
        double[] area = getTileArea(tilePath);
        return !isEmpty() && area[0] < maxLat && area[2] > minLat && area[1] < maxLon && area[3] > minLon;
    }

    public static boolean isTilePath(String path) {
        return TILE_PATH.matcher(path).matches();
    }

    /**
     * @return minLat, minLon, maxLat, maxLon of the tile.
     */
    private static double[] getTileArea(String tilePath) {
        Matcher m = TILE_PATH.matcher(tilePath);
        if (!m.matches())
            throw new IllegalArgumentException("Not a tile path 'zoom/x/y.ext': " + tilePath);
        int zoom = Integer.parseInt(m.group(1));
        int x = Integer.parseInt(m.group(2));
        int y = Integer.parseInt(m.group(3));
        return new double[] { tileLat(y + 1, zoom), tileLon(x, zoom), tileLat(y, zoom), tileLon(x + 1, zoom) };
    }

    private static double tileLon(int x, int zoom) {
        return x / (double) (1 << zoom) * 360.0 - 180.0;
    }

    private static double tileLat(int y, int zoom) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / (1 << zoom)))));
    }

    public String getSpan() {
        return isEmpty() ? "" : minLat + "," + minLon + "," + maxLat + "," + maxLon;
    }

    @Override
    public String toString() {
        return getSpan();
    }
}
