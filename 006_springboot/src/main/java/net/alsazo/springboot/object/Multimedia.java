/*
 * Wraps image, audio or video bytes together with facts derived from them at construction. Apache
 * Tika sniffs the MIME type from the content, which gives a media kind of IMAGE, AUDIO or VIDEO, a
 * file extension and the byte count. Instances are built by the two of factories, one taking raw
 * bytes and one taking Base64 text that may carry a data URL prefix. Those derived values are
 * fixed once built. Width and height are set afterwards through chaining setters and stay 0 until
 * then.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;

import net.alsazo.springboot.util.FrameworkUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.tika.Tika;

public final class Multimedia implements Serializable {
	
	private static final long serialVersionUID = -8204656425592317183L;
	
	public static final char IMAGE  = 'I';
	public static final char AUDIO  = 'A';
	public static final char VIDEO  = 'V';
	
	private static final String BASE64 			= "base64,";
	private static final String MIME_IMAGE		= "image/";
	private static final String MIME_AUDIO 		= "audio/";
	private static final String MIME_VIDEO 		= "video/";
	
	/**
	 * Subtypes absent from a table fall back to the subtype itself, so image/png gives "png".
	 */
	private static final String mapImage[][] = {
		{"vnd.microsoft.icon", "ico"},
		{"svg+xml", "svg"}
	};
	
	// matched by substring, so longer subtypes must come before their prefixes
	private static final String mapAudio[][] = {
		{"x-midi", "mid"},
		{"midi", "mid"},
		{"mpeg", "mp3"},
		{"ogg", "oga"},
		{"webm", "weba"},
		{"3gpp2", "3g2"},
		{"3gpp", "3gp"},
	};
	
	/**
	 * Unlisted subtypes such as mp4 or webm pass through unchanged as the extension.
	 */
	private static final String mapVideo[][] = {
		{"quicktime", "mp4"},
		{"x-msvideo", "avi"},
		{"ogg", "ogv"},
		{"mp2t", "ts"},
		{"3gpp2", "3g2"},
		{"3gpp", "3gp"}
	};
	
	private final byte[] bytes;
	private final String mime;
	private final String extention;
	private final char type;
	private final int size;
	private int width;
	private int height;
	
	/**
	 * Example: bytes Tika reports as audio/mpeg give type AUDIO, subtype "mpeg" and extension
	 * "mp3".
	 */
	private Multimedia(byte[] bytes) {
		Tika tika = new Tika();
		char   _type = '\0';
		String _mime	= tika.detect(bytes);
		String _extent	= null;
		// Drops any parameters after a semicolon so the prefix tests and table lookups see only
		// type/subtype.
		int index = _mime.indexOf(";");
		if (index != -1) {
			_mime = _mime.substring(0, index);
		}
		if (_mime.startsWith(MIME_IMAGE)) {
			_type = IMAGE;
			_extent = getExtention(_mime.substring(MIME_IMAGE.length()), mapImage);
		} else if (_mime.startsWith(MIME_AUDIO)) {
			_type = AUDIO;
			_extent = getExtention(_mime.substring(MIME_AUDIO.length()), mapAudio);
		} else if (_mime.startsWith(MIME_VIDEO)) {
			_type = VIDEO;
			_extent = getExtention(_mime.substring(MIME_VIDEO.length()), mapVideo);
		} else {
			// Any other top-level type, including application/octet-stream for unrecognized
			// content, makes construction fail.
			throw FrameworkUtil.exception("Unsupported mime type: " + _mime);
		}
		// The array is stored by reference, so later changes by the caller show through getBytes.
		this.bytes 		= bytes;
		this.size		= bytes.length;
		this.type 		= _type;
		this.mime 		= _mime;
		this.extention	= _extent;
	}
	
	public byte[] getBytes() {
		return this.bytes;
	}
	
	public String getMime() {
		return this.mime;
	}
	
	public String getExtention() {
		return this.extention;
	}
	
	public char getType() {
		return this.type;
	}
	
	public int getSize() {
		return this.size;
	} 
	
	public int getWidth() {
		return width;
	}

	public Multimedia setWidth(int width) {
		this.width = width;
		return this;
	}

	public int getHeight() {
		return height;
	}

	public Multimedia setHeight(int height) {
		this.height = height;
		return this;
	}

	
	/**
	 * Returns the value of the first entry whose key occurs anywhere in the subtype, else the
	 * subtype unchanged; for example "x-msvideo" gives "avi".
	 */
	private static String getExtention(String subtype, String map[][]) {
		for (String img[] : map) {
			if (subtype.indexOf(img[0]) != -1) {
				return img[1];
			}
		}
		return subtype;
	}
	
	public static Multimedia of(byte[] bytes) {
		return new Multimedia(bytes);
	}
	
	/**
	 * Null input yields null rather than an exception.
	 */
	public static Multimedia of(String base64String) {
		if (base64String == null) {
			return null;
		}
		String base64 = String.valueOf(base64String.trim());
		// Everything up to and including the first "base64," is dropped, so a data URL such as
		// data:image/png;base64,<payload> is reduced to its payload. The type declared in the
		// prefix is ignored, and the decoded bytes are sniffed instead.
		int index = base64.indexOf(BASE64);
		if (index != -1) {
			base64 = base64.substring(index + BASE64.length());
		}
		byte[] bytes = Base64.decodeBase64(base64);
		return new Multimedia(bytes);
	}
}
