/*
 * Command-line action that compresses and merges the tiles of a source map folder into a
 * destination folder. The three option setters only store values in fields, and the framework is
 * expected to call them before executeTyped. executeTyped then passes those fields to an
 * OpenMapCompressor through chained setters and runs it.
 */
package onyx.cli.actions.map;

import java.io.File;

import onyx.cli.core.Action;
import onyx.cli.core.Option;
import onyx.cli.core.Parameter;
import onyx.cli.core.ToolActionBase;
import onyx.cli.core.impl.DestinationFolderProvider;
import onyx.cli.core.types.ExistingFolder;
import onyx.file.OpenMapCompressor;

import shared.onyx.map.CompressionLevels;

@Action(name="osm_compress",
          description = "Compresses and merges tiles of a given map folder into a destination folder")
public class CompressAndMergeOpenMap extends ToolActionBase
{
    /**
     * Used as is when the "q" option is not given, so the compressor always receives a non-null
     * set of levels.
     */
    private CompressionLevels compressionLevels = new CompressionLevels("50");
    /**
     * Kept as given by the "t" option; only out-of-range values are replaced, at the point of use
     * in executeTyped.
     */
    private int threadCount = 4;
    private boolean drawTileInfo;

    @Option(name = "q", description = "Quality, Compressions for zoom levels, of the form '1=20,16=30,x=50' where x is default.")
    public void setCompressions(CompressionLevels c)
    {
        this.compressionLevels = c;
    }

    @Option(name = "t", description = "Threads used for processing, default is 4")
    public void setThreadCount(int c)
    {
        this.threadCount = c;
    }

    @Option(name ="drawInfo", description ="If set a border and the tile nr is drawn.")
    public void setDrawTileInfo(boolean drawTileInfo)
    {
        this.drawTileInfo = drawTileInfo;
    }

    public void executeTyped(
        @Parameter(name = "srcFolder", description = "Folder containing the source map.")ExistingFolder srcFolder,
        @Parameter(name = "dstFolder",
                   description = "Folder where the destination map should be written to.",
                   defaultValueProvider = DestinationFolderProvider.class )File dstFolder
    ) throws Exception
    {
        // A thread count below 1 falls back to 4, so "-t 0" or "-t -3" both run with four threads
        // while "-t 8" keeps 8. The compressor is fully configured before start() runs it.
        new OpenMapCompressor(srcFolder.getNestedValue(),dstFolder)
                        .setThreads(threadCount<1 ? 4 : threadCount)
                        .setJpegQuality(compressionLevels)
                        .setDrawTileInfo(drawTileInfo)
                        .start();
    }
}
