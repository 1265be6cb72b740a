/*
 * Command-line action that combines four tiles of a source map into one tile of a destination map.
 * Each option setter only records a flag or the compression levels in a field. executeTyped copies
 * these onto an OpenMapConcatenator and decides whether to attach a MapImagePatcher. The patcher
 * is built from the source folder's atlas manifest, which getAtlasProperties reads or replaces
 * with an empty table. Every setting is applied before start() is called.
 */
package onyx.cli.actions.map;

import java.io.File;

import onyx.cli.core.Action;
import onyx.cli.core.Option;
import onyx.cli.core.Parameter;
import onyx.cli.core.ToolActionBase;
import onyx.cli.core.impl.DestinationFolderProvider;
import onyx.cli.core.types.ExistingFolder;
import onyx.io.pk.MapImagePatcher;
import onyx.io.pk.MapManifestTemplate;

import shared.onyx.map.CompressionLevels;
import shared.onyx.util.MyHashtable;
import shared.onyx.util.MyHashtableKeepOrder;

@Action(name = "osm_concat", description = "Combines 4 tiles of a source map to one tile of the destination map.")
public class ConcatOpenMap extends ToolActionBase {
	private boolean forceJpeg;
	private boolean highFormat;
	/**
	 * Stays null unless the "q" option is given, and is handed to the concatenator unchanged, so
	 * the concatenator must cope with a null value.
	 */
	private CompressionLevels compressionLevels;
	private boolean noNpg;
	private boolean forceOverwrite;

	@Option(name = "j", description = "If true the destination files will be JPEG file, otherwise the image format of the source files are used.")
	public void setForceJpeg(boolean f) {
		this.forceJpeg = f;
	}

	@Option(name = "h", description = "If true the input is already in High Definition format (512x512)")
	public void setHighFormat(boolean f) {
		this.highFormat = f;
	}

	@Option(name = "q", description = "Quality, Compressions for zoom levels, of the form '1=20,16=30,x=50' where x is default.")
	public void setCompressions(CompressionLevels c) {
		this.compressionLevels = c;
	}

	@Option(name = "no_npg", description = "Image patching and renaming to *.npg is suppressed")
	public void setNoNpg(boolean n) {
		this.noNpg = n;
	}

	@Option(name = "overwrite", description = "If set all existing destination files are overwritten")
	public void setForceOverwrite(boolean forceOverwrite) {
		this.forceOverwrite = forceOverwrite;
	}

	public void executeTyped(
			@Parameter(name = "srcFolder", description = "Folder containing the source map.") ExistingFolder srcFolder,
			@Parameter(name = "dstFolder", description = "Folder where the destination map should be written to.", defaultValueProvider = DestinationFolderProvider.class) File dstFolder)
			throws Exception {
		// Patching is on by default; only the "no_npg" option turns it off.
		boolean patch = !this.noNpg;
		OpenMapConcatenator openMapConcatenator = new OpenMapConcatenator(srcFolder.getNestedValue(), dstFolder);
		openMapConcatenator.setForceJpg(this.forceJpeg);
		openMapConcatenator.setHighFormat(this.highFormat);
		openMapConcatenator.setCompressionLevels(this.compressionLevels);
		// Passing null leaves the concatenator with no patcher, which is how "no_npg" suppresses
		// patching. Otherwise the patcher always gets a property table, even an empty one.
		openMapConcatenator.setImagePatcher(
				patch ? new MapImagePatcher(this.getAtlasProperties(srcFolder.getNestedValue())) : null);
		openMapConcatenator.setForceOverwrite(forceOverwrite);
		openMapConcatenator.start();
	}

	/**
	 * Returns the properties from "atlas.mf" in the source folder. If that file is absent it
	 * returns an empty order-keeping table instead of null, so MapImagePatcher is always
	 * constructed with a usable table.
	 */
	private MyHashtable getAtlasProperties(File srcFolder) throws Exception {
		File atlasFile = new File(srcFolder, "atlas.mf");
		if (atlasFile.exists()) {
			return MapManifestTemplate.loadProps(atlasFile);
		} else {
			return new MyHashtableKeepOrder();
		}
	}
}
