/*
 * Command-line action "osm_pk" that packs a map source folder into a pk2 output through
 * PkMapCreator. The option setters store their values on the instance. executeTyped then passes
 * them, with canonical source and destination paths, to a new creator before preparing and
 * processing it.
 */
package onyx.cli.actions.map;

import java.io.File;

import onyx.cli.core.Action;
import onyx.cli.core.Option;
import onyx.cli.core.Parameter;
import onyx.cli.core.ToolActionBase;
import onyx.cli.core.types.ExistingFileData;
import onyx.cli.core.types.ExistingFolder;
import onyx.io.pk.PkMapCreator;
import onyx.location.BoundingBoxTrack;
import onyx.location.BoundingBoxWorld;

@Action(name = "osm_pk", description = "Create a pk2 file from map source directory.")
public class Pk2OsmMap extends ToolActionBase {
    /**
     * Optional; when set, its world bounding box is handed to the creator as the only entry of an
     * array.
     */
    private BoundingBoxTrack boundingBoxTrack;
    private ExistingFileData logoImage;
    private String infoUrl;
    private String infoText;
    /**
     * Stays 0 unless the bl option is given.
     */
    private long blockLength;
    private String relName;
    private String mapName;
    private String mapNickName;

    @Option(name = "b", description = "Bounding with an trk file.")
    public void setBoundingBoxTrack(BoundingBoxTrack f) {
        this.boundingBoxTrack = f;
    }

    @Option(name = "l", description = "logo img file (eg. logo.png)")
    public void setLogo(ExistingFileData logo) {
        this.logoImage = logo;
    }

    @Option(name = "u", description = "info url (eg. http://www.tilesite.example).")
    public void setInfoUrl(String url) {
        this.infoUrl = url;
    }

    @Option(name = "i", description = "info text")
    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }

    @Option(name = "bl", description = "The max length of one output file")
    public void setBlockLength(long blockLength) {
        this.blockLength = blockLength;
    }

    @Option(name = "rn", description = "Related map name.")
    public void setRelName(String relName) {
        this.relName = relName;
    }

    @Option(name = "mn", description = "Map name.")
    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    @Option(name = "mnn", description = "Map nick name.")
    public void setMapNickName(String mapNickName) {
        this.mapNickName = mapNickName;
    }

    public void executeTyped(@Parameter(name = "srcFolder", description = "Folder containing the source map.") ExistingFolder srcFolder,
                             @Parameter(name = "dstFile", description = "Destination file.") File dstFile) throws Exception {

        // Unset options pass through as null, or as 0 for blockLength; the logo is passed as its
        // nested value only when given.
        PkMapCreator creator = new PkMapCreator(srcFolder.getNestedValue().getCanonicalPath(), dstFile.getCanonicalPath(), mapName, mapNickName, relName, null, infoText, infoUrl, logoImage != null ? logoImage.getNestedValue() : null, blockLength, boundingBoxTrack != null ? new BoundingBoxWorld[]{boundingBoxTrack.getBoundingBoxWorld()} : null);

        // Tours are prepared before the map is processed; the creator is built per run and not
        // kept.
        creator.prepareTours();
        creator.process(false);
    }
}
