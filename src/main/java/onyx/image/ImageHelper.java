package onyx.image;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * A collection of static helper methods used for image manipulation.
 * 
 */
public class ImageHelper
{
	/**
	 * Resize image proportionally without loosing aspect ratio of the image.
	 * The width should be biggest or close the one you get.
	 * @param image image to scale
	 * @param width
	 * @param height
	 * @return new BufferedImage with proportional width and height
	 */
	public static BufferedImage resizeImageProportional(BufferedImage image, int width, int height)
	{
		return resizeImageProportional(image, width, height, false);
	}

	/**
	 * Resize image proportionally without loosing aspect ratio of the image.
	 * The width should be biggest or close the one you get.
	 * @param image image to scale
	 * @param width
	 * @param height
	 * @param alpha true if generated image should have alpha channel
	 * @return new BufferedImage with proportional width and height
	 */
	public static BufferedImage resizeImageProportional(BufferedImage image, int width, int height, boolean alpha)
	{
		// find the ratio of resizing
		double r1 = (double) image.getWidth() / width;
		double r2 = (double) image.getHeight() / height;
		// Scaling by the larger ratio makes both sides fit inside width x height. For example,
		// 400x200 into 100x100 gives r1 = 4, r2 = 2, r = 4, and a 100x50 result. Sizes are
		// truncated.
		double r = r1 > r2 ? r1 : r2;
		int width_dst = (int) (image.getWidth() / r);
		int height_dst = (int) (image.getHeight() / r);
		return toBufferedImage(image.getScaledInstance(width_dst, height_dst, Image.SCALE_SMOOTH), alpha);
	}

	/**
	 * Returns width of first image which is not null
	 */
	private static int getWidth(Image... images)
	{
		for(Image img : images)
		{
			if(img != null)
			{
				return img.getWidth(null);
			}
		}

		// Only reached when every image is null.
		throw new RuntimeException("getWidht requires at least one image not null!");
	}

	/**
	 * Returns height of first image which is not null
	 */
	private static int getHeight(Image... images)
	{
		for(Image img : images)
		{
			if(img != null)
			{
				return img.getHeight(null);
			}
		}

		throw new RuntimeException("getWidht requires at least one image not null!");
	}

	/**
	 * Class describing the alpha values of an image. 
	 */
	public static class TransparentInfo
	{
		private boolean transparentPixelPresent;
		private boolean opaquePixelPresent;

		public TransparentInfo(boolean transparentPixelPresent, boolean opaquePixelPresent)
		{
			this.transparentPixelPresent = transparentPixelPresent;
			this.opaquePixelPresent = opaquePixelPresent;
		}

		/**
		 * Returns true if image contains at least 1 pixel that is not fully opaque. 
		 */
		public boolean isTransparentPixelPresent()
		{
			return this.transparentPixelPresent;
		}

		public boolean isOpaquePixelPresent()
		{
			return this.opaquePixelPresent;
		}
	}

	/**
	 * Returns {@link TransparentInfo} describing the transparency of the image. 
	 * 
	 * @param image Image to investigate for transparent pixels. 
	 * @return A {@link TransparentInfo} wrapper class containing information about existence of transparent and opaque pixels in the image. 
	 */
	public static TransparentInfo hasTransparentPixels(BufferedImage image)
	{
		int type = image.getType();

		// Only 3-byte BGR and 4-byte ABGR are accepted. Every other type, TYPE_INT_RGB included,
		// throws.
		if(type == BufferedImage.TYPE_3BYTE_BGR)
		{
			// No alpha channel, the image is fully opaque. 

			return new TransparentInfo(false, true);
		}
		else if(type != BufferedImage.TYPE_4BYTE_ABGR)
		{
			throw new RuntimeException("Wrong image type.");
		}

		int w = image.getWidth();
		int h = image.getHeight();
		boolean transparentPixel = false;
		boolean opaquePixel = false;

		// Each pixel takes 4 samples in the array, the alpha sample is the last one,
		// where alpha = 0 indicates full transparency / alpha = 255 completely opaque
		int[] buffer = image.getData().getPixels(0, 0, w, h, (int[]) null);

		for(int i = 0; i < buffer.length; i = i + 4)
		{
			int alpha = buffer[i + 3];

			// Alpha 0 counts only as transparent and 255 only as opaque. Any value in between sets
			// both flags, so an image of alpha-128 pixels stops after its first pixel.
			if(alpha < 255)
			{
				transparentPixel = true;
			}

			if(alpha > 0)
			{
				opaquePixel = true; 
			}

			if(transparentPixel && opaquePixel)
			{
				// Image is semi transparent
				break;
			}
		}

		return new TransparentInfo(transparentPixel, opaquePixel); 
	}

	/**
	 * Paints two images above og each other. <br> 
	 * This method requires both images to have same dimensions <br>
	 * 
	 * @param img1 Source image 1. 					These images will be drawn above each other. 
	 * @param img2 Source image 2. 					These images will be drawn above each other. 
	 * @param alpha true if generated dest image should have alpha channel
	 * @return New BufferedImage with given images painted. 
	 */
	public static BufferedImage composeImage( BufferedImage img1, BufferedImage img2, boolean alpha)
	{
		// Make some basic sanity checks. 
		assertSameDimensions(img1, img2);

		// Compose a new image
		int destType = alpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_INT_RGB;

		// The size comes from img1 alone, and assertSameDimensions has already made sure img2
		// matches.
		BufferedImage dest = new BufferedImage(img1.getWidth(), img1.getHeight(), destType);
		Graphics2D g = dest.createGraphics();

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Draw all images on dest image
		g.drawImage(img1, 0, 0, null);
		// img2 is drawn last: where it is opaque it covers img1, and where it is transparent img1
		// shows through.
		g.drawImage(img2, 0, 0, null);

		g.dispose();
		return dest; 
	}

	/**
	 * Asserts that img1 and img2 are of same dimensions. 
	 * @param img1 Image 1
	 * @param img2 Image 2
	 */
	private static void assertSameDimensions(BufferedImage img1, BufferedImage img2)
	{
		if(img1.getWidth() != img2.getWidth())
		{
			throw new RuntimeException("Images are of different width img1:" + img1.getWidth() + " img2:" + img2.getWidth());
		}
		else if(img1.getHeight() != img2.getHeight())
		{
			throw new RuntimeException("Images are of different height img1:" + img1.getHeight() + " img2:" + img2.getHeight());
		}
	}

	/**
	 * Removes an alphachannel from given image and returns image in the same
	 * format without alpha channel.
	 * 
	 * @param source	Image from which alpha channel will be stripped
	 * @return 			New Image without having an alpha channel 
	 */
	public static BufferedImage removeAlphaChannel(BufferedImage source)
	{
		BufferedImage dest;

		int type = source.getType();

		if(type == BufferedImage.TYPE_3BYTE_BGR || type == BufferedImage.TYPE_INT_RGB)
		{
			// Images without alpha are returned as they are, not copied.
			return source; 
		}

		if(type == BufferedImage.TYPE_4BYTE_ABGR || type == BufferedImage.TYPE_4BYTE_ABGR_PRE)
		{
			// Convert image in desired format

			int destType = BufferedImage.TYPE_INT_RGB;
			dest = new BufferedImage(source.getWidth(), source.getHeight(), destType);
			Graphics2D g = dest.createGraphics();

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			// The new TYPE_INT_RGB image starts out black, so transparent pixels end up black and
			// partly transparent ones are blended toward black.
			g.drawImage(source, 0, 0, null);

			g.dispose();
			return dest; 
		}
		else
		{
			throw new RuntimeException("Unpexpected input format, type: " + type);
		}
	}

	/**
	 * Takes 4 images and composes them together into one. 
	 * 
	 * @param tl Top left image, null if none
	 * @param tr Top right image, null if none
	 * @param bl Bottom left image, null if none
	 * @param br Bottom right image, null if none
	 * @param alpha true if generated dest image should have alpha channel
	 * @return Combined image as a BufferedImage
	 */
	public static BufferedImage concatImages(Image tl, Image tr, Image bl, Image br, boolean alpha)
	{
		// Compute dimension needed for the image based on the first image existing
		int srcW = getWidth(tl, tr, bl, br);
		int srcH = getHeight(tl, tr, bl, br);

		// Calculate size of dest image based on input images
		int w = 2 * srcW;
		int h = 2 * srcH;

		// Compose a new image
		int type = alpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_INT_RGB;

		BufferedImage dest = new BufferedImage(w, h, type);
		Graphics2D g = dest.createGraphics();

		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// With alpha, quadrants that get no tile stay fully transparent. Without alpha they show
		// this gray.
		if (!alpha) // clear background with some gray
		{
			g.setColor(Color.lightGray);
			g.fillRect(0, 0, w, h);
		}

		// Paint sub images into dest image
		if(tl != null)
		{
			g.drawImage(tl, 0, 0, null);
		}

		if(tr != null)
		{
			// Each offset is exactly one tile width or height, so each tile lands in its own
			// quarter.
			g.drawImage(tr, srcW, 0, null);
		}

		if(bl != null)
		{
			g.drawImage(bl, 0, srcH, null);
		}

		if(br != null)
		{
			g.drawImage(br, srcW, srcH, null);
		}

		g.dispose();
		return dest;
	}

	/**
	 * convert Image to BufferedImage
	 * @param src image
	 * @return BufferedImage
	 */
	public static BufferedImage toBufferedImage(Image src) {
		return toBufferedImage(src, false);
	}

	/**
	 * convert Image to BufferedImage
	 * @param src image
 	 * @param alpha true if generated image should have alpha channel
	 * @return BufferedImage
	 */
	public static BufferedImage toBufferedImage(Image src, boolean alpha) {
		int w = src.getWidth(null);
		int h = src.getHeight(null);
		int type = alpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_INT_RGB;
		BufferedImage dest = new BufferedImage(w, h, type);

		Graphics2D g2 = dest.createGraphics();
		if (!alpha) {
			g2.setBackground(Color.GRAY);
			g2.clearRect(0, 0, w, h);
		}

		g2.drawImage(src, 0, 0, null);
		g2.dispose();

		return dest;
	}

	/**
	 * Loads image from disk. If the default loading fails, the image is
	 * loaded as raster. <br>
	 * 
	 * @param f File to load
	 * @return loaded image, Exception is thrown on loading error. 
	 */
	public static BufferedImage loadImage(File f) throws Exception
	{
		try
		{
			return ImageIO.read(f);
		}
		catch(Exception e)
		{
			// Try another way to load the image. 
			System.out.println("Problem loading image '" + f + "'");
		}

		// Reached only when ImageIO.read throws. The fallback uses a JPEG reader, so it can only
		// recover JPEG files.
		return loadImageCmyk(f);
	}

	/**
	 * Loads image as raster. 
	 */
	private static BufferedImage loadImageCmyk(File f) throws Exception
	{
		// Try another way to load the image. 
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("JPEG");

		ImageReader reader = null;
		while(readers.hasNext()) 
		{
			reader = readers.next();
			if(reader.canReadRaster()) 
			{
				break;
			}
		}

		ImageInputStream input = ImageIO.createImageInputStream(f);
		Raster raster;
		try {
			reader.setInput(input);

			// readRaster returns the decoded samples without colour conversion. They are copied band
			// by band into a 4-band image.
			raster = reader.readRaster(0, null);
		}
		finally {
			reader.dispose();
			input.close();
		}

		BufferedImage bi = new BufferedImage(raster.getWidth(), raster.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
		bi.getRaster().setRect(raster);

		// With the image's own size both ratios are 1, so this is a same-size copy into a
		// TYPE_INT_RGB image without alpha.
		return resizeImageProportional(bi, bi.getWidth(), bi.getHeight());			// TODO: Is there another way to create the image without having to resize it? 
	}
}
