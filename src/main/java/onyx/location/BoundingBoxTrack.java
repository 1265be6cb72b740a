/*
 * Builds a bounding box from a text track file, adding each line's first two comma-separated
 * numbers as a latitude and longitude point.
 */
package onyx.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * The box around a track file (*.trk): one point a line, "latitude,longitude", further fields
 * ignored.
 */
public class BoundingBoxTrack {
    private final BoundingBoxWorld box = new BoundingBoxWorld();

    public BoundingBoxTrack(String trackFile) throws IOException {
        try (BufferedReader rd = new BufferedReader(new FileReader(trackFile))) {
            String line;
            while ((line = rd.readLine()) != null) {
                String[] parts = line.trim().split(",");
                // Lines with fewer than two fields, such as blank ones, are skipped; a field that
                // is not a number ends the read with a NumberFormatException.
                if (parts.length >= 2)
                    box.addPoint(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
            }
        }
    }

    public BoundingBoxWorld getBoundingBoxWorld() {
        return box;
    }
}
