/*
 * Decodes one image from an input stream with the first javax.imageio reader that accepts the
 * data, and keeps the decoded picture together with that reader's format name. The two static
 * factories are the only way to build one, and both stored values are fixed once built.
 */
package net.alsazo.springboot.object;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.stream.ImageInputStream;

import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.util.BeanUtil;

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

	public static ImageReader of(InputStream stream) throws CommonException {
		return of(stream, true);
	}
	
	/**
	 * Wraps the stream, reads image index 0 with the reader's default parameters, then disposes
	 * the reader and closes the wrapping stream on both success and failure; any exception raised
	 * along the way is rethrown as a CommonException.
	 */
	public static ImageReader of(InputStream stream, boolean ignoreMetadata) throws CommonException {
		ImageInputStream iis = null;
		try {
			iis = ImageIO.createImageInputStream(stream);
			Iterator<javax.imageio.ImageReader> imageReaders = ImageIO.getImageReaders(iis);
			if (!imageReaders.hasNext()) {
				throw new CommonException("ImageReaders is not found");
			} 
			// Default read param
			javax.imageio.ImageReader reader = imageReaders.next();
			try {
			ImageReadParam param = reader.getDefaultReadParam();
			
			// seekForwardOnly is true, so only the first image can be read; the one-argument
			// factory passes true for ignoreMetadata.
			reader.setInput(iis, true, ignoreMetadata);
			BufferedImage image = reader.read(0, param);
			String format = reader.getFormatName();
			
			return new ImageReader(image, format);
			} finally {
				reader.dispose();
			}
		} catch (Exception e) {
			throw new CommonException(e);
		} finally {
			if (iis != null) {
				try {
					iis.close(); 
				} catch (Exception e) {
					BeanUtil.nothing();
				}
			}
		}
	}
	
}
