/*
 * Halves the tile grid of a map tile folder. In the default (low) input format, each group of four
 * neighbouring tiles is joined into one tile of twice the size, at half the x and y index and one
 * zoom level lower. In high format, tiles are copied or re-encoded at the same index instead.
 * start picks a layout from the manifest files present, and the start methods walk the zoom
 * folders and write manifests. processZoomLevel runs two passes per zoom folder: the first counts
 * unique destination tiles and the second writes them on a four-thread pool, collecting the bounds
 * that go into the atlas manifest written last.
 */
package onyx.cli.actions.map;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;

import onyx.cli.util.FileUtil;
import onyx.image.ImageHelper;
import onyx.image.format.ImageFormat;
import onyx.io.pk.IFilePatcher;
import onyx.io.pk.MapManifestTemplate;
import onyx.location.BoundingBoxWorld;
import onyx.util.StdoutProgressDisplay;

import shared.onyx.map.CompressionLevels;
import shared.onyx.util.MyHashtable;
import shared.onyx.util.MyHashtableKeepOrder;

public class OpenMapConcatenator {
	private static final String AtlasFileName = "atlas.mf";
	private static final String MapFileName = "map.mf";
	private static final String PropFileName = "properties.mf";

	private static final String TiledColumns = "TiledColumns";
	private static final String TiledRows = "TiledRows";

	private static final String TiledWidth = "TiledWidth";
	private static final String TiledHeight = "TiledHeight";

	/**
	 * Callback that edits a loaded manifest table in place before copyMfFile saves it.
	 */
	interface IPropertyModifier {
		void modifyProperties(MyHashtable props);
	}

	private File srcFolder;
	private File dstFolder;
	private boolean forceJpg;
	private boolean inputHighFormat;

	/**
	 * Grows by the span of every destination tile queued in the writing pass; it is written into
	 * atlas.mf at the end of startOsmAtlas.
	 */
	private BoundingBoxWorld mBox=new BoundingBoxWorld();
	
	/**
	 * Set only when the atlas properties carry a BoundingBox; source tiles whose path it does not
	 * contain are then skipped in both passes.
	 */
	private BoundingBoxWorld mBoxSource;
	
	private CompressionLevels compressionLevels;
	private IFilePatcher imagePatcher;
	
	private StdoutProgressDisplay stdoutProgressDisplay=new StdoutProgressDisplay();
	/**
	 * Starts at -1 so that the first computed percentage, even 0, is reported.
	 */
	private int lastReportedProgress=-1;
	private int filesProcessed;
	/**
	 * Canonical paths of the destination tiles already taken in the current pass; a new set
	 * replaces it at the start of each pass, so counting and writing each dedupe on their own.
	 */
	private Set<String> dstFilesProcessed;
	private boolean forceOverwrite;
	
	/**
	 * True only the first time a canonical destination path is seen in the pass; in low format the
	 * four source tiles sharing one destination all reach here, and only the first schedules work.
	 */
	private boolean addIfNew(File dstFile) throws Exception
	{
		synchronized (dstFilesProcessed) {
			String fullPath=dstFile.getCanonicalPath();
			if (dstFilesProcessed.contains(fullPath)) return false;
			
			dstFilesProcessed.add(fullPath);
			return true;
			
		}
	}
	
	public OpenMapConcatenator(File srcFolder, File dstFolder) {
		this.srcFolder = srcFolder;
        // Without a destination, a sibling folder named after the source plus "_dest" is used,
        // e.g. /maps/alps becomes /maps/alps_dest.
        if (dstFolder == null) {
        	this.dstFolder = new File(srcFolder.getParentFile(), srcFolder.getName() + "_dest"); 
        }
        else {
        	this.dstFolder=dstFolder;
        }
        
	}
	
	public OpenMapConcatenator setImagePatcher(IFilePatcher imagePatcher) {
		this.imagePatcher = imagePatcher;
		return this;
	}

	/**
	 * atlas.mf takes precedence over properties.mf; with neither present, the atlas path still
	 * runs and builds default names from the folder name.
	 */
	public void start() throws Exception {
		File atlasFile = new File(srcFolder, AtlasFileName);
		File propertiesFile = new File(srcFolder, PropFileName);
		if (atlasFile.exists()) {
			startOsmAtlas();
		} else if (propertiesFile.exists()) {
			startOverlay();
		}
		else {
			System.out.println("No known file in source rolder defaulting to startOsmAtlas");
			startOsmAtlas();
		}
	}

	public OpenMapConcatenator setForceJpg(boolean forceJpg) {
		this.forceJpg = forceJpg;
		return this;
	}

	public void setHighFormat(boolean highFormat)
	{
		this.inputHighFormat=highFormat;
	}
	
	/**
	 * Hook for subclasses; it is synchronized because pool threads reach it through
	 * requestDisplayProgress.
	 */
	protected synchronized void onProgress(int progressPercent)
	{
		stdoutProgressDisplay.showProgress(progressPercent);
	}
	
	protected void onNewZoomLevel(String info)
	{
		System.out.println(info);
	}
	
	
	/**
	 * Each direct subfolder is one zoom level with the same name in the destination; compression 0
	 * means no explicit JPEG quality.
	 */
	private void startOverlay() throws Exception {
		makeDirs(dstFolder);

		// Joined tiles are twice as wide, so the tile size doubles, e.g. a missing value defaults
		// to 256 and is written as 512.
		copyMfFile(new File(srcFolder, PropFileName), new File(dstFolder, PropFileName), props -> {
			props.put("tilesize", "" + props.getInt("tilesize", 256) * 2);
		});

		File[] subs=srcFolder.listFiles();
		Objects.requireNonNull(subs,"subs must not be null!");
				
		for(File cur:subs) {
			if (cur.isDirectory()) {
				File curDest=new File(dstFolder, cur.getName());
				makeDirs(curDest);
				processZoomLevel(cur, curDest,0);				
			}
		}
	}

	private void startAtlas() throws Exception {
		makeDirs(dstFolder);

		copyMfFile(new File(srcFolder, AtlasFileName), new File(dstFolder, AtlasFileName), null);

		File[] subs=srcFolder.listFiles();
		Objects.requireNonNull(subs,"subs must not be null!");
		for(File cur:subs) {
			if (cur.isDirectory()) {
				File curDest=new File(dstFolder, cur.getName());
				makeDirs(curDest);

				File destMapMf=new File(curDest,MapFileName);
				File curMapMf=new File(cur, MapFileName);
				
				copyMfFile(curMapMf, destMapMf, props->{
					props.put(TiledColumns,""+(props.getInt(TiledColumns) / 2));
					props.put(TiledRows,""+(props.getInt(TiledRows) / 2));
					
					props.put(TiledWidth,""+(props.getInt(TiledWidth)*2));
					props.put(TiledHeight,""+(props.getInt(TiledHeight)*2));
				});
				

				File curSub=getOneSubFolder(cur);
				if (curSub != null) {
					File curDestSub=new File(curDest,curSub.getName());
					processZoomLevel(curSub,curDestSub,0);
				}

			}
		}
		
	}

	private void startOsmAtlas() throws Exception {
		makeDirs(dstFolder);
		
		File[] subs=srcFolder.listFiles();
		Objects.requireNonNull(subs,"Subs must not be null!");
		
		List<MapManifestTemplate.NameAndZoom> zoomLevelNames = new ArrayList<>();
		

		// Either atlas.mf from the source folder or defaults named after the folder.
		MyHashtable atlasProperties=getAtlasProperties(srcFolder);

		String mapName=atlasProperties.getString("MapName");
		
		// A trailing underscore is appended unless present, e.g. "alps" becomes "alps_" while
		// "alps_" stays.
		mapName=mapName.endsWith("_")?mapName:mapName+"_";
		
		String boundingBox=atlasProperties.getString("BoundingBox");
		if (boundingBox != null && boundingBox.length() > 0) {
			this.mBoxSource=new BoundingBoxWorld(boundingBox);
			// Removed so the source box is not copied into the written manifest; the written
			// bounds come from mBox instead.
			atlasProperties.remove("BoundingBox");
			System.out.println("BBOX = "+mBoxSource);
		}
		
		// Whether zoom folders hold one nested numeric folder is decided from the first directory
		// found and then applied to all of them.
		Boolean subFolder=null;
		
		for(File cur:subs) {
			if (cur.isDirectory()) {
				
				if (subFolder==null) {
					subFolder=hasApemapSubFolder(cur);					
				}

				File curSub=subFolder ? getOneSubFolder(cur):cur;
				// Folder names get the map name as prefix unless they already contain it, e.g.
				// "12" becomes "alps_12".
				String name = cur.getName().contains(mapName) ? cur.getName() : mapName + cur.getName();

				String curDest=new File(dstFolder, name).getCanonicalPath();
				String levelStr=curSub.getName();
				// Low-format output lands one zoom level lower, e.g. source level 12 is written as
				// 11; high format keeps the level.
				int level=inputHighFormat?Integer.parseInt(levelStr):Integer.parseInt(levelStr)-1;

				File curDestSub=new File(curDest,curSub.getName());

				String path = curDestSub.getCanonicalPath();
				// The greedy (.*) makes each replaceFirst hit the last remaining occurrence, so
				// e.g. .../alps_12/12 becomes .../alps_11/11.
				if (!inputHighFormat) {
					// replace the last two occurrences of the source level by the target level
					path = path.replaceFirst("(?s)(.*)" + levelStr, "$1" + level);
					path = path.replaceFirst("(?s)(.*)" + levelStr, "$1" + level);
				}
				curDestSub=new File(path);
				
				processZoomLevel(curSub, curDestSub, getCompression(level));
				String[] dirs= cur.list();				
				
				// A zoom folder with no entries at all is marked virtual in its map.mf.
				boolean virtual=dirs == null ||dirs.length == 0;
				
				// map.mf goes into the named zoom folder, the parent of the tile folder.
				File destMapMf=new File(curDestSub.getParentFile(), MapFileName);
				
				zoomLevelNames.add(MapManifestTemplate.writeOsmMf(destMapMf,mapName,level,virtual));
			}
		}
		
		// Only the zoom values of the collected entries are passed, with the bounds gathered while
		// writing and the remaining atlas properties.
		MapManifestTemplate.writeOsmAtlas(new File(dstFolder,AtlasFileName), zoomLevelNames.stream().map(z -> z.zoom).collect(Collectors.toCollection(ArrayList::new)), mBox,atlasProperties);
	}

	/**
	 * Loads a manifest, lets the optional modifier change it and saves it to dst; a null modifier
	 * copies the table unchanged.
	 */
	private void copyMfFile(File src, File dst, IPropertyModifier modifier) throws Exception {
		MyHashtable props = MapManifestTemplate.loadProps(src);
		if (modifier != null) modifier.modifyProperties(props);
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(dst));
		props.save(writer);
		writer.close();
	}

	/**
	 * Returns the only directory inside dir, or null with a message if there is none, and throws
	 * if there are several; plain files are ignored.
	 */
	private static File getOneSubFolder(File dir) throws Exception
	{
		File[] entries=dir.listFiles();
		Objects.requireNonNull(entries,"entries must not be null!");
		
		File ret=null;
		for (File cur:entries) {
			if (cur.isDirectory()) {
				if (ret != null) {
					throw new Exception("Contains more than one folder! \""+dir.getCanonicalPath()+"\"!");
				}
				ret=cur;
			}
		}
		if (ret == null) {
			System.out.println("Does not contain a subfolder \""+dir.getCanonicalPath()+"\"!");
		}
		return ret;
	}

	/**
	 * True when dir holds exactly one subfolder whose numeric name appears in dir's own name, e.g.
	 * "alps_12" holding "12"; any failure, including no subfolder, several of them or a
	 * non-numeric name, yields false.
	 */
	private static boolean hasApemapSubFolder(File dir) {
		try {
			File subFolder = getOneSubFolder(dir);
			int subfolderZoom = Integer.parseInt(subFolder.getName());
			return dir.getName().contains(String.valueOf(subfolderZoom));
		}
		catch (Exception ex) {
			return false;
		}
	}

	public void setCompressionLevels(CompressionLevels compressionLevels) {
		this.compressionLevels = compressionLevels;
	}
	
	public OpenMapConcatenator setForceOverwrite(boolean overwrite)
	{
		this.forceOverwrite=overwrite;
		return this;
	}
	
	// first pass only counts the tiles, second pass writes them
	private int processZoomLevel(File baseFolder, File dstFolder, float compress) throws Exception {
		// The count from the first pass is the total used for progress percentages in the second.
		int maxTiles = processZoomLevel(baseFolder, dstFolder, true, 0,compress);
		processZoomLevel(baseFolder, dstFolder, false,maxTiles,compress);		
		return maxTiles;
	}
	
	private int processZoomLevel(File baseFolder, File dstFolder, boolean simulate, int maxTiles,float compression) throws Exception {
		
		// The destination folder and its x folders are created in both passes, since
		// getDestinationFile creates directories even when simulating.
		makeDirs(dstFolder);
		
		int cnt = 0;

		JPEGImageWriteParam writeParam = null;
		
		// Per-pass state is reset here, so the counter and the dedupe set belong to one running
		// zoom level at a time.
		filesProcessed=0;
		// The counting pass schedules nothing, so no pool is created for it.
		ExecutorService executor=simulate?null:Executors.newFixedThreadPool(4);
		
		dstFilesProcessed=new HashSet<>();
		
		// Only qualities above 0.25 and up to 1 get explicit JPEG parameters, e.g. a configured 80
		// gives 0.8, while 20 gives 0.2 and leaves the writer's default.
		if (compression > 0.25f && compression <=1) {
			writeParam = new JPEGImageWriteParam(null);
			writeParam.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
			writeParam.setCompressionQuality(compression);
		}
		
		final JPEGImageWriteParam jpegParams=writeParam;
		final boolean forceJpg=this.forceJpg;
		onNewZoomLevel((simulate?"Loading ":"Process ")+baseFolder+" => "+dstFolder+(compression>0.25f?(" compression => "+compression):""));
		File[] folders=baseFolder.listFiles();
		Objects.requireNonNull(folders,"folders must not be null!");
		for (File xFolder:folders) {
			if (xFolder.isDirectory()) {
				int x = Integer.parseInt(xFolder.getName());
				
				File[] yFiles=xFolder.listFiles();
				Objects.requireNonNull(yFiles,"yFiles must not be null!");
				for(File curFile:yFiles) {
					if (curFile.isFile()) {

						if (mBoxSource!=null && !mBoxSource.contains(curFile.getPath())) {
							continue;
						}
						String name=curFile.getName().replace('/','\\');
												
						String parts[]=name.split("\\.");
						// y is the file name before the first dot, and the extension is the part
						// after it, e.g. "17.png" gives y 17 and "png".
						final int y = Integer.parseInt(parts[0]);
						final String ext=forceJpg?"jpg":parts[1];

						final String extWithDot="." + parts[1];
						final String dstExtWithDot=forceJpg?".jpg":"." + parts[1];
						
						// In low format the destination index is halved, e.g. source tiles with x
						// 4 or 5 and y 8 or 9 all map to 2/4.
						final File destFile = getDestinationFile(dstFolder, x, y, dstExtWithDot,inputHighFormat);

						// cnt therefore counts unique destinations, not source files.
						if (!addIfNew(destFile)) continue;
						
						cnt++;
						
						if (!simulate) {							
							// Work runs on the pool; exceptions are printed by executeCallable and
							// do not stop the pass.
							executeCallable("", executor, ()-> {
								if (inputHighFormat)
								{
									// High format takes the tile with the same index, re-encoding
									// to JPEG when forced, with the quality as a percentage when
									// explicit parameters exist; the patcher runs even if the
									// source is missing.
									File f=createFileName(baseFolder, x,y,false,extWithDot);
									if (f.exists()) {
										if (forceJpg) {
											ImageFormat jpeg=jpegParams==null?ImageFormat.JPEG:ImageFormat.JPEG.withQuality(Math.round(compression*100));
											jpeg.write(ImageHelper.toBufferedImage(ImageHelper.loadImage(f)), destFile);
										}
										else {
											Files.copy(f.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
										}
									}
									patchImageFile(destFile);
								}
								else {
									concatOneTile(baseFolder, jpegParams, forceJpg, x, y, ext, extWithDot, destFile);
								}
								requestDisplayProgress(maxTiles);
								return null;
							});
							
							// Runs on the calling thread as soon as the task is queued, not after
							// the task finishes.
							mBox.addSpan(destFile.getPath());
							
						}
					}
				}
			}
		}
		
		if (executor != null) {
			executor.shutdown();
			// shutdown lets queued tasks finish; the pass returns only once they all ran or the
			// long timeout passed.
			executor.awaitTermination(10, TimeUnit.DAYS);
		}
		
		return cnt;
	}
	
	
	/**
	 * Wraps the callable so that any exception is printed with the context text and swallowed.
	 */
	private void executeCallable(String context, ExecutorService executor,Callable callable) {
		
		executor.execute(()-> {
			try {
				callable.call();
			}
			catch (Exception ex) {
				System.out.println("ERROR: "+ex.getMessage()+" / "+context);
			}
			
		});		
	}
	
	/**
	 * maxTiles is a double so the division is not integer division, e.g. 3 of 8 tiles gives 37; a
	 * zero total reports nothing.
	 */
	private synchronized void requestDisplayProgress(double maxTiles) {
		
		filesProcessed++;
		if (maxTiles>0) {
			int progress=(int)(filesProcessed/maxTiles*100);
			if (progress != lastReportedProgress) {
				lastReportedProgress=progress;
				onProgress(progress);
			}
		}
	}
	
	/**
	 * The name the patcher gives for a file, or the file itself when there is no patcher or it
	 * returns null; used for the up-to-date check.
	 */
	private File getPatchedDestinationFile(File input)
	{
		if (imagePatcher != null) {
			File ret=imagePatcher.getDestinationFileName(input);
			if (ret != null) return ret;
		}
		return input;
	}
	
	private void concatOneTile(File baseFolder, JPEGImageWriteParam jpegParams, boolean forceJpg, int x, int y,
			String ext, String extWithDot, File destFile) {
		try
		{
			// Rounds down to the even index of the 2x2 block, e.g. x 5 becomes 4, so the tiles
			// 4/8, 5/8, 4/9 and 5/9 are joined.
			int baseX = x % 2 == 0 ? x : x - 1;
			int baseY = y % 2 == 0 ? y : y - 1;
			ImageWithInfo tl = getMapImage(baseFolder, baseX, baseY, extWithDot);
			
			// A 512-wide top-left tile means the input is already doubled, so it is rejected.
			if (tl != null && tl.getImage() != null && tl.getImage().getWidth() == 512) {
				throw new Exception("Wrong ImageFormat (512) - the high format is required");
			}
			
			ImageWithInfo tr = getMapImage(baseFolder, baseX + 1, baseY + 0, extWithDot);
			ImageWithInfo bl = getMapImage(baseFolder, baseX + 0, baseY + 1, extWithDot);
			ImageWithInfo br = getMapImage(baseFolder, baseX + 1, baseY + 1, extWithDot);

			// Images load lazily, so when the destination is up to date the other three tiles are
			// never decoded.
			boolean needToWriteDestination=forceOverwrite || isUpdateRequired(getPatchedDestinationFile(destFile),tl.getInputFile(),tr.getInputFile(),bl.getInputFile(),br.getInputFile());
			if(needToWriteDestination) {

				// Alpha is kept only for PNG sources written as PNG.
				boolean alpha=ext.equals("png") && !forceJpg;
				
				BufferedImage result = ImageHelper.concatImages(tl.getImage(),tr.getImage(),bl.getImage(),br.getImage(),alpha);

				// The JPEG quality applies only to JPEG output; PNG output keeps its format.
				if (jpegParams==null || alpha) {
					ImageIO.write(result, ext, destFile);
				}
				else {			
					FileImageOutputStream out = new FileImageOutputStream(destFile);
					ImageWriter imageWriter= ImageIO.getImageWritersByFormatName("jpg").next();
					try {
						imageWriter.setOutput(out);
						imageWriter.write(null,new IIOImage(result,null,null), jpegParams);
					}
					finally {
						imageWriter.dispose();
						out.close();
					}
				}
				
				patchImageFile(destFile);

			}

		} catch (Exception ex) {
			// Errors are printed per tile, and the other tiles continue.
			System.out.println("Error: "+ex.getMessage());
		}
	}

	/**
	 * True if f exists or if a file with the same path but its extension replaced by ".npg"
	 * exists; without a dot, only f itself is checked.
	 */
	public boolean isExists(File f)
	{
		String fn = f.getAbsolutePath();
		int dotIndex = fn.lastIndexOf('.');

		if (dotIndex != -1) fn = fn.substring(0, dotIndex) + ".npg";


		return new File(fn).exists() || f.exists();
	}
	
	private void patchImageFile(File img) throws Exception
	{
		if (imagePatcher != null) {
			imagePatcher.patchFile(img);
		}
	}
	
	/**
	 * Maps a configured percentage to a 0..1 quality, e.g. 75 gives 0.75; the result is 0 when
	 * nothing is configured for the level.
	 */
	private float getCompression(int level)
	{
		if (compressionLevels != null) {
			Integer compression = compressionLevels.getCompression(level);
			if (compression != null) {
				return (float) compression/100;
			}
		}
		
		return 0;
	}

	/**
	 * Builds folder/x/y+ext, creating folder/x first when createDir is set.
	 */
	private static File createFileName(File folder, int x, int y,boolean createDir,String ext)
	{
		if (createDir)
		{			
			File dstFile=new File(folder,""+x);
			makeDirs(dstFile);			
		}
		return new File(folder, "" + x + "/" + y + ext);
	}
	
	private static File getDestinationFile(File baseFolder, int x256, int y256,String ext,boolean highFormat) {
		
		return highFormat?createFileName(baseFolder, x256, y256,true, ext):createFileName(baseFolder, x256 / 2, y256 / 2,true, ext);
		
	}

	/**
	 * Only the path is built here; the image is read on the first getImage.
	 */
	private static ImageWithInfo getMapImage(File baseFolder, int x, int y, String ext) throws Exception {
		File f = createFileName(baseFolder, x, y,false, ext);
		return new ImageWithInfo(f);
	}

	/**
	 * Pairs a tile path with an image loaded at most once on demand; getImage returns null while
	 * the file does not exist.
	 */
	static class ImageWithInfo {
		public ImageWithInfo(File inputFile) {
			this.inputFile = inputFile;
		}
		private File inputFile;
		private BufferedImage image;

		public File getInputFile() {
			return inputFile;
		}

		public BufferedImage getImage() throws Exception {
			if (inputFile.exists() && image == null) {
				synchronized (this) {
					if (image == null) {
						image = ImageHelper.loadImage(inputFile);
					}
				}
			}
			return image;
		}
	}

	/**
	 * Existing folders are accepted; a failed mkdirs throws an unchecked exception.
	 */
	private static void makeDirs(File file)
	{
		if (!file.exists()) {
			if(!file.mkdirs()) throw new RuntimeException("Creating directory '"+file+"' failed!");
		}
	}

	/**
	 * Last segment of the canonical path; backslashes are normalized first so both separators
	 * work.
	 */
	private static String getDefaultName(File sourceFolder) throws IOException {
		String source = sourceFolder.getCanonicalPath();
		source = source.replace('\\', '/');

		int lastSlash = source.lastIndexOf("/");
		if (lastSlash != -1) {
			return source.substring(lastSlash + 1);
		} else {
			return source;
		}
	}

	/**
	 * atlas.mf is read from srcFolder; sourceFolder only supplies the default name, which is
	 * written as both MapName and MapNickName in a table that keeps insertion order.
	 */
	private MyHashtable getAtlasProperties(File sourceFolder) throws Exception {

		File atlasFile = new File(srcFolder, AtlasFileName);
		if (atlasFile.exists()) return MapManifestTemplate.loadProps(atlasFile);

		String defaultName = getDefaultName(sourceFolder);
		MyHashtableKeepOrder props = new MyHashtableKeepOrder();
		props.put("MapName", defaultName);
		props.put("MapNickName", defaultName);
		return props;
	}

	/**
	 * A missing destination always needs writing; otherwise it is rewritten only when the newest
	 * input is newer, and it is left as is when no input is found.
	 */
	private static boolean isUpdateRequired(File destinationFile, File... imageFiles)
	{
		if (!destinationFile.exists()) return true;

		File latest = FileUtil.getLatestFile(imageFiles);
		if (latest == null) {
			System.out.println("ERROR: No inputs??"+destinationFile);
			return false;
		}

		if (latest.lastModified()>destinationFile.lastModified()) System.out.println("Aha");
			
		return latest.lastModified() > destinationFile.lastModified();
	}

}
