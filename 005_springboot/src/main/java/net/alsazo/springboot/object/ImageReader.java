/*
 * Decodes the first image from an input stream with ImageIO and keeps the BufferedImage and the
 * format name reported by the reader. The first matching reader is used, and both the reader and
 * the stream wrapper are released before the method returns.
 */
package net.alsazo.springboot.object;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.stream.ImageInputStream;

public final class ImageReader {

	private final BufferedImage image;
	private final String format;
	
	private ImageReader(BufferedImage image, String format) {
		this.image = image;
		this.format = format;
	}
	
	public BufferedImage getImage() {
		return image;
	}
	public String getFormat() {
		return format;
	}
	
	/**
	 * Metadata is ignored by default.
	 */
	public static ImageReader of(InputStream inputStream) throws Exception {
		return ImageReader.of(inputStream, true);
	}
	
	public static ImageReader of(InputStream inputStream, boolean ignoreMetadata) throws Exception {
		ImageInputStream stream = null;
		try {
			stream = ImageIO.createImageInputStream(inputStream); 
			Iterator<javax.imageio.ImageReader> readers = ImageIO.getImageReaders(stream);
			// No registered reader recognises the stream's data.
			if (!readers.hasNext()) {
				throw new Exception("ImageReaders is not found");
			}
			javax.imageio.ImageReader reader = readers.next();
			try {
			ImageReadParam param = reader.getDefaultReadParam();
            reader.setInput(stream, true, ignoreMetadata);
            // Only image index 0 is read, so later frames of a multi-image file are skipped.
            BufferedImage image = reader.read(0, param);
            String format = reader.getFormatName();
            return new ImageReader(image, format);
			} finally {
				reader.dispose();
			}
		} finally {
            // Close failures are swallowed so they cannot hide the result or an earlier exception.
            if (stream != null) try { stream.close(); } catch (Exception ignore) {}
		}
	}
	
	
}
