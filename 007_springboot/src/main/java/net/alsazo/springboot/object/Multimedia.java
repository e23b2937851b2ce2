/*
 * Identifies raw bytes or a base64 string as image, audio or video by content sniffing with Tika,
 * and records the bare MIME type, a file extension, a one-letter type code and the byte count.
 * Width and height are not derived; they stay 0 until set through their chaining setters. Any
 * other top-level MIME type is rejected by the constructor.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;

import net.alsazo.springboot.util.BeanUtil;

import org.apache.commons.codec.binary.Base64;
import org.apache.tika.Tika;

public final class Multimedia implements Serializable {

	private static final long serialVersionUID = -8204656425592317183L;
	
	public static final char IMAGE = 'I';
	public static final char AUDIO = 'A';
	public static final char VIDEO = 'V';
	
	private static final String BASE64 			= "base64,";
	
	private static final String MIME_IMAGE 		= "image/";
	private static final String MIME_AUDIO 		= "audio/";
	private static final String MIME_VIDEO 		= "video/";
	
	private static final String[][] mapImage = new String[][] {
		{"vnd.microsoft.icon", "ico"},
		{"svg+xml", "svg"}
	};
	
	/**
	 * Lookups match by substring in array order, so 3gpp2 must stay before 3gpp: with subtype
	 * 3gpp2 the first row yields 3g2, whereas the reverse order would yield 3gp.
	 */
	private static final String[][] mapAudio = new String[][] {
		{"x-midi", "mid"},
		{"midi", "mid"},
		{"mpeg", "mp3"},
		{"ogg", "oga"},
		{"webm", "weba"},
		{"3gpp2", "3g2"},
		{"3gpp", "3gp"}
	};
	
	private static final String[][] mapVideo = new String[][] {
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
	
	private Multimedia(byte[] bytes) {
		Tika tika = new Tika();
		String mime = tika.detect(bytes);
		// Parameters after ';' are dropped, so a detected type with a charset suffix keeps only
		// type/subtype.
		int i = mime.indexOf(";");
		mime = i == -1 ? mime : mime.substring(0, i);
		String extension;
		char type = 0;
		if (mime.startsWith(MIME_IMAGE)) {
			type 	  = IMAGE;
			extension = getExtention(mime.substring(MIME_IMAGE.length()), mapImage);
		} else if (mime.startsWith(MIME_AUDIO)) {
			type 	  = AUDIO;
			extension = getExtention(mime.substring(MIME_AUDIO.length()), mapAudio);
		} else if (mime.startsWith(MIME_VIDEO)) {
			type 	  = VIDEO;
			extension = getExtention(mime.substring(MIME_VIDEO.length()), mapVideo);
		} else {
			throw BeanUtil.exception("Unsupported mime type: " + mime);
		}
		this.bytes 	 	 = bytes;
		this.size 	     = bytes.length;
		this.type   	 = type;
		this.mime 	  	 = mime;
		this.extention 	 = extension;
	}
	
	public byte[] getBytes() {
		return bytes;
	}
	
	public String getMime() {
		return mime;
	}
	
	public String getExtention() {
		return extention;
	}

	public char getType() {
		return type;
	}
	
	public int getSize() {
		return size;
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
	 * Returns the extension of the first row whose key occurs anywhere in the subtype, otherwise
	 * the subtype itself, e.g. audio/mpeg gives mp3 and image/png gives png.
	 */
	private static String getExtention(String subtype, String[][] mapExtension) {
    	for (String[] map : mapExtension) {
    		if (subtype.indexOf(map[0]) != -1) {
    			return map[1];
    		}
    	}
    	return subtype;
	}
	
	public static Multimedia of(byte[] bytes) {
		return new Multimedia(bytes);
	}
	
	public static Multimedia of(String base64) {
		if (base64 == null) {
			return null;
		}
		String string = String.valueOf(base64.trim());
		// Everything up to and including "base64," is cut off, which removes a data URI prefix; a
		// null input yields null rather than an exception.
		int i = string.indexOf(BASE64);
		if (i != -1) {
			string = string.substring(i + BASE64.length());
		}
		byte[] bytes = Base64.decodeBase64(string);
		return new Multimedia(bytes);
	}
	
	
}
