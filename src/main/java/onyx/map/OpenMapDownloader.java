package onyx.map;

import java.awt.Polygon;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import shared.onyx.location.BoundingBox;
import shared.onyx.location.Coordinate;
import shared.onyx.util.VectorNS;

/**
 * Downloads tiles for every zoom level from zoomStart to zoomEnd inclusive and for every bounding
 * box. URLs and file paths are built from templates, and manifest files can be written afterwards.
 */
public class OpenMapDownloader
{
	private String urlTemplate;
	private String dstTemplate;
	private int zoomStart;
	private int zoomEnd;
	private VectorNS<BoundingBoxPoly> boundingBoxes;
	private ThreadPoolExecutor executor;
	private int existingTiles;
	private boolean writeAtlas;
	private int contentKeyId ;
	private String contentKey;
	private String mapName;

	public OpenMapDownloader(String urlTpl, String dstTpl, int zoomStart, int zoomEnd, VectorNS<BoundingBoxPoly> boundingBoxes) throws Exception
	{
		this.urlTemplate = urlTpl;
		this.dstTemplate = dstTpl;
		this.zoomStart = zoomStart;
		this.zoomEnd = zoomEnd;

		this.boundingBoxes = boundingBoxes;

		// Six fixed threads with an unbounded queue, so execute never rejects a task however many
		// tiles are queued.
		this.executor = new ThreadPoolExecutor(6, 6, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	public OpenMapDownloader(String propertiesFile) throws Exception
	{
		FileInputStream fis = null;
		try
		{
			// Relative paths in the file resolve against the file's folder.
			String basePath = new File(propertiesFile).getAbsoluteFile().getParentFile().getCanonicalPath();
			fis = new FileInputStream(propertiesFile);

			load(basePath,fis);
		}
		finally {
			if(fis != null) fis.close();
		}
	}

	/**
	 * The input stream is read but not closed here, so the caller keeps ownership of it.
	 */
	public OpenMapDownloader(String basePath, InputStream input) throws Exception
	{
		FileInputStream fis = null;
		try
		{
			load(basePath,input);
		}
		finally {
			if(fis != null) fis.close();
		}
	}

	private void load(String basePath, InputStream input) throws Exception
	{
		Properties props = new Properties();
		props.load(new InputStreamReader(input));

		this.urlTemplate = props.getProperty("urlTpl");
		this.dstTemplate = requestCompletePath(basePath, props.getProperty("dstTpl"));

		VectorNS<BoundingBoxPoly> boudingBoxes = new VectorNS<>();
		// Keys boundingBox0 to boundingBox98 are read in order. The first missing key ends the
		// list, so a gap hides all later boxes.
		for(int i=0; i<99; i++)
		{
			BoundingBoxPoly boundingBoxWorld = getBoundingBox(basePath,props.getProperty("boundingBox"+i));
			if(boundingBoxWorld == null)
				break;
			boudingBoxes.add(boundingBoxWorld);
		}

		this.boundingBoxes = boudingBoxes;

		// A missing zoomStart or zoomEnd throws NumberFormatException.
		this.zoomStart = Integer.valueOf(props.getProperty("zoomStart"));
		this.zoomEnd = Integer.valueOf(props.getProperty("zoomEnd"));

		this.executor = new ThreadPoolExecutor(6, 6, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

		this.writeAtlas = isTrue(props.getProperty("writeAtlas"));

		if(this.writeAtlas)
		{
			this.mapName =props.getProperty("mapName");
		}

	}

	private static boolean isTrue(String value)
	{
		return (value != null && value.equalsIgnoreCase("true"));
	}

	private static String requestCompletePath(String basePath, String path) throws Exception {
		// Paths starting with "." or "/", or with a drive letter such as "C:\", are returned
		// unchanged. So "./x" stays relative to the working directory, not to basePath.
		if(path.startsWith(".") || path.startsWith("/") || (path.length()>2 && path.charAt(1) == ':')) //handle relative and absolute windows paths
			return path;
		return new File(basePath,path).getCanonicalPath();
	}

	private static BoundingBoxPoly getBoundingBox(String basePath, String spec) throws Exception
	{
		if(spec == null)
			return null;

		// Four or more values are two corners: values 0,1 and values 2,3. Fewer values mean the
		// first one is a polygon file path. A spec of only commas splits to nothing and gives
		// null.
		String[] values = spec.split(",");
		if(values.length >= 4)
		{
			return new BoundingBoxPoly(
					new Coordinate(
							Double.valueOf(values[0]),
							Double.valueOf(values[1]),
							0.0f),
					new Coordinate(
							Double.valueOf(values[2]),
							Double.valueOf(values[3]),
							0.0f));
		}
		else if(values.length >= 1)
		{
			return new BoundingBoxPoly(requestCompletePath(basePath,values[0]));
		}
		return null;
	}

	public void startDownload() throws Exception
	{
		Set<DownloadTask> tasks = new HashSet<>();

		createRequiredDownloadTasks(tasks);

		monitorDownloadTasksAndWaitUntilAllFinished(tasks);

		if(this.writeAtlas)
		{
			writeAtlas();
		}

		System.out.println("Finished, tiles downloaded: "+tasks.size()+" existing tiles: "+existingTiles);
	}

	private void writeAtlas() throws Exception {

		// dstTemplate needs three parent folders. For /data/osm/{zoom}/{x}/{y}.png this is
		// /data/osm, and atlas.mf goes in /data.
		File zoomLevelBaseFolder = new File(dstTemplate).getParentFile().getParentFile().getParentFile();
		String mfTemplate = new File(zoomLevelBaseFolder.getCanonicalPath(), "map.mf").getCanonicalPath();
		List<String> zoomLevels = new ArrayList<>();
		for(int zoom = zoomStart; zoom <= zoomEnd; zoom++)
		{
			zoomLevels.add(writeOsmMf(mfTemplate,zoom, this.contentKeyId, this.contentKey));
		}

		File atlasMf = new File(zoomLevelBaseFolder.getParentFile(),"atlas.mf");
		FileOutputStream fos = new FileOutputStream(atlasMf);
		PrintStream ps = new PrintStream(fos);
		ps.println("Version=8");
		ps.println("MapName="+this.mapName);
		ps.println("MapNickName="+this.mapName);
		ps.println("MapIcon=");
		ps.println("EncryptionMode=0");
		ps.println("Is3dAllowed=true");

		// The last entry is zoomEnd, the most detailed level, written as 1:1. With zoomStart 10
		// and zoomEnd 12 the atlas lists 12, then 11 as 2x and 10 as 4x. An empty range throws
		// here.
		ps.println("mapName0="+zoomLevels.get(zoomLevels.size()-1));
		ps.println("mapType0=1:1");
		int i=0;
		int j = zoomLevels.size()-2;

		while(i<zoomLevels.size()-1)
		{
			ps.println();
			//zoomlevels in reverse order in atlas
			ps.println("mapName"+(i+1)+"="+zoomLevels.get(j));
			ps.println("mapType"+(i+1)+"="+"Zoom(-) "+((int)Math.pow(2,i+1))+"x");
			i++;
			j--;
		}
		System.out.println("aha: "+atlasMf.getCanonicalPath());

		ps.close();
	}

	private void createRequiredDownloadTasks(Set<DownloadTask> tasks) throws MalformedURLException
	{
		for(int zoomLevel = zoomStart; zoomLevel<=zoomEnd; zoomLevel++)
		{
			for(BoundingBoxPoly curBox : boundingBoxes)
			{
				// The converter is applied before reading the box and polygon, so both are in this
				// zoom level's tile coordinates.
				curBox.applyCoordinateConverter(new OsmTileCoordinateConverter(zoomLevel));
				BoundingBox box2 = curBox.getBoundingBox();
				Polygon poly = curBox.getPolygon();

				// Bounds are truncated to int, and both ends are inclusive.
				for(int y = (int)box2.getLatStart(); y<=(int)box2.getLatEnd(); y++)
				{
					for(int x = (int)box2.getLonStart(); x<=(int)box2.getLonEnd(); x++)
					{
						if(isVisible(x,y,poly))
						{
							String tileUrl = fromTpl(urlTemplate,x,y,zoomLevel);
							String dstFile = fromTpl(dstTemplate,x,y,zoomLevel);

							DownloadTask curTask = new DownloadTask(new URL(tileUrl),new File(dstFile));

							// Tiles already on disk are only counted. The final "downloaded"
							// figure therefore covers every queued task, failed ones included.
							if(!curTask.doesDestinationExist())
							{
								tasks.add(curTask);
								executor.execute(curTask);
							}
							else
							{
								existingTiles++;
							}
						}
					}
				}
			}
		}
	}

	private void monitorDownloadTasksAndWaitUntilAllFinished(Set<DownloadTask> tasks) throws InterruptedException
	{
		DataRateCalculator dataRateCalculator = new DataRateCalculator(3000);
		int notdonecount = 0;
		do
		{
			// Counters are rebuilt from all tasks on every 2 s pass. With no tasks the loop still
			// sleeps once and reports 100%.
			Thread.sleep(2000);
			int donecount = 0;
			notdonecount = 0;
			int errCount = 0;
			int dataloaded = 0;
			for(DownloadTask curTask : tasks)
			{
				if(curTask.isDone())
				{
					donecount++;
					if(!curTask.isSuccess())
						errCount++;
					dataloaded+=curTask.getDataLength();
				}
				else
				{
					notdonecount++;
				}
			}
			dataRateCalculator.updateTotalData(dataloaded);

			// The percentage is an integer: 7 of 9 done gives 77.
			int percentDone = tasks.size()>0 ? ((donecount*100)/tasks.size()) : 100;

			onProgress(percentDone, errCount,dataRateCalculator.getDataRateFormated());

		}while(notdonecount != 0);

		executor.shutdown();
	}

	/**
	 * Overridable progress hook. The trailing \r makes the console line overwrite itself.
	 */
	protected void onProgress(int percentDone, int errCount, String dataRateFormated)
	{
		System.out.print("progress: "+percentDone+"% err: "+errCount+" Rate: "+dataRateFormated+"\r");
	}

	private static String fromTpl(String tplStr, int x, int y, int zoom)
	{
		// Every occurrence of each placeholder is replaced literally, and other braces are left as
		// they are.
		return tplStr
				.replace("{x}", String.valueOf(x))
				.replace("{y}", String.valueOf(y))
				.replace("{zoom}", String.valueOf(zoom));
	}

	// a tile counts as visible if it or one of its eight neighbours lies inside the polygon
	private static boolean isVisible(int x, int y, Polygon poly)
	{
		// Without a polygon, every tile in the box is fetched.
		if(poly == null)
			return true;
		if(poly.contains(x, y))
			return true;
		if(poly.contains(x-1,y-1))
			return true;
		if(poly.contains(x-1,y))
			return true;
		if(poly.contains(x,y-1))
			return true;
		if(poly.contains(x+1,y+1))
			return true;
		if(poly.contains(x-1,y+1))
			return true;
		if(poly.contains(x+1,y-1))
			return true;
		if(poly.contains(x+1,y))
			return true;
		if(poly.contains(x,y+1))
			return true;
		return false;
	}

	/**
	 * A null contentKey is written as "0", and the map name is the folder holding dstFile. Zoom z
	 * gives 2^z tiles per side of 256 px; for example, zoom 3 gives 8 columns and 2048 px. From
	 * zoom 23 the width overflows int.
	 */
	private static String writeOsmMf(String dstTpl, int zoomLevel, int contentKeyId, String contentKey) throws Exception {
		if(contentKey == null)
		{
			contentKey = "0";
		}
		String dstFile = dstTpl.replace("{zoom}", String.valueOf(zoomLevel));

		File folder = new File(dstFile).getParentFile();
		if(folder.exists() == false)
			folder.mkdirs();
		String namePart = new File(dstFile).getParentFile().getName();
		FileOutputStream fos = new FileOutputStream(dstFile);
		PrintStream ps = new PrintStream(fos);

		int columns = 1<<zoomLevel;
		int rows = 1<<zoomLevel;
		int mapWidth = (1<<zoomLevel)*256;
		int mapHeight = (1<<zoomLevel)*256;
		ps.println("Version=8");
		ps.println("TileInfo=OSM,http://default/@Z/@X/@Y.png,"+zoomLevel);
		ps.println("MapName="+namePart);
		ps.println("MapNickName="+namePart);
		ps.println("MapPrefix=map");
		ps.println("MapIcon=mapIcon.png");
		ps.println("Projection=OSM,"+zoomLevel);
		ps.println("MapPath=");
		ps.println("MapWidth="+mapWidth);
		ps.println("MapHeight="+mapHeight);
		ps.println("TiledDelimiter=0");
		ps.println("LocationDb=");
		ps.println("RefSection0=0,0,85.0,-179.999, "+mapWidth+",0,85.0,179.999, "+mapWidth+","+mapHeight+",-85.0,179.999");
		ps.println("TiledColumns="+ columns );
		ps.println("TiledRows="+ rows);
		ps.println("TiledWidth=256");
		ps.println("TiledHeight=256");
		ps.println("XCal=1.0");
		ps.println("YCal=1.0");
		ps.println("scale=50000");
		ps.println("vendor=0");
		ps.println("ContentKeyId="+contentKeyId);
		ps.println("EncryptionMode=0");
		ps.println("ContentId="+contentKey);
		ps.println("LicenseId=");
		ps.println("Remotekeynr=");
		ps.close();
		return namePart;
	}
}
