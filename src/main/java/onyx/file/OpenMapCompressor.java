package onyx.file;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import onyx.image.ImageHelper;
import onyx.image.format.ImageFormat;

import shared.onyx.map.CompressionLevels;

public class OpenMapCompressor {

	private File srcFolder;
	private File dstFolder;
	private int threads = 4;
	private CompressionLevels jpegQuality = new CompressionLevels("50");
	private boolean drawTileInfo; 

	public OpenMapCompressor(File srcFolder, File dstFolder) {
		this.srcFolder = srcFolder;
		this.dstFolder = dstFolder;
	}

	public void start() throws Exception {

		FileProcessor<CompressAndMergeItem> processor = new FileProcessor<CompressAndMergeItem>(this.srcFolder, this.dstFolder, new String[] { ".png" }) {
			@Override
			public CompressAndMergeItem create(File srcFile, File dstFile) {
				// A null level table falls back to quality 50.
				return new CompressAndMergeItem(srcFile, dstFile, OpenMapCompressor.this.jpegQuality == null ? 50
						: OpenMapCompressor.this.jpegQuality.getCompression(getZoomLevel(srcFile)), OpenMapCompressor.this.drawTileInfo);
			}
		};

		ExecutorService executorService = Executors.newFixedThreadPool(this.threads);
		processor.setExecutor(executorService);
		processor.start();
		processor.waitUntilFinished();
		executorService.shutdown();
	}

	public OpenMapCompressor setJpegQuality(CompressionLevels quality) {
		this.jpegQuality = quality;
		return this;
	}

	public OpenMapCompressor setThreads(int threadcount) {
		this.threads = threadcount;
		return this;
	}

	public OpenMapCompressor setDrawTileInfo(boolean f) {
		this.drawTileInfo = f;
		return this;
	}

	/**
	 * The name of the folder two levels above the file is the zoom level,
	 * default is 15.
	 */
	private int getZoomLevel(File file) {
		try {
			// Expects .../zoom/x/y.png, so "tiles/12/2048/1360.png" gives 12. A missing parent or
			// a non-numeric name lands in the catch and yields 15.
			return Integer.valueOf(file.getParentFile().getParentFile().getName());
		} catch (Exception e) {
			return 15;
		}
	}

	private static class CompressAndMergeItem extends FileProcessorItem {
		private int jpegQuality;
		private boolean drawTileInfo; 

		public CompressAndMergeItem(File srcFile, File dstFile, int jpegQuality, boolean drawTileInfo) {
			super(srcFile, dstFile);
			this.jpegQuality = jpegQuality;
			this.drawTileInfo = drawTileInfo; 
		}

		@Override
		protected void process() throws Exception {

			BufferedImage srcImage = ImageHelper.loadImage(getSrcFile());

			ImageHelper.TransparentInfo transparentInfo = ImageHelper.hasTransparentPixels(srcImage);

			// A fully transparent tile writes nothing, so an existing destination tile is left as
			// it was.
			if (!transparentInfo.isOpaquePixelPresent()) {
				// Image is completely transparent, skip it
				return;
			}
			
			BufferedImage image2Write; 

			// An opaque source covers the whole tile and just replaces the destination. Only a
			// partly transparent source needs the old tile underneath.
			if (getDstFile().exists() && transparentInfo.isTransparentPixelPresent()) {
				// Target image exists, source image is semi transparent, in which case we need to
				// concat both images 

				BufferedImage dstImage = ImageHelper.loadImage(getDstFile());
				// The destination is passed first so the new source tile is drawn on top of it.
				BufferedImage composedImage = ImageHelper.composeImage(dstImage, srcImage, true);
				// Checked again because the merged tile may now be fully opaque, and can then be
				// stored as JPEG.
				transparentInfo = ImageHelper.hasTransparentPixels(composedImage); // update the alpha
				image2Write = composedImage; 
			} else {
				// Target image does not exist or is not used, just save source image. 
				image2Write = srcImage; 
			}
			
			if(this.drawTileInfo)
			{
				// We are asked for draw info on the image, do that 
				ImageInfoDrawer infoDrawer = new ImageInfoDrawer(image2Write)
				.setInfo(getInfo()); 
				infoDrawer.drawInfo();
			}

			// Write image in the correct format. 
			
			// PNG should be used if image has any transparent pixels
			// JPEG should be used only if image is completely opaque
			ImageFormat format = transparentInfo.isTransparentPixelPresent() ? ImageFormat.PNG : ImageFormat.JPEG.withQuality(jpegQuality);

			createDestDir();
			format.write(image2Write, getDstFile());
		}
		
		private String getInfo()
		{
			// We build the info string out of dest file, 3 parts are enough. 
			String path = getDstFile().toString().replace("\\", "/"); 
			String [] parts = path.split("/"); 
			int startIdx = 0; 							// Use then all tokens 
			
			if(parts.length > 3)						// There are more then 3 tokens in the file
			{
				// For "out/12/2048/1360.png" this gives "12/2048/1360.png".
				startIdx = parts.length - 3;			// Use last three tokens to build string
			}
			
			StringBuilder ret = new StringBuilder(); 
			
			for(int i = startIdx; i < parts.length; i++)
			{
				if(ret.length() > 0)
				{
					ret.append("/"); 
				}
				
				ret.append(parts[i]); 
			}
			
			return ret.toString(); 
		}
	}
}
