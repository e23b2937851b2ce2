/*
 * Wraps raw or base64-encoded media bytes, detecting the MIME type from the content with Tika and
 * classifying it as image, audio or video along with a file extension. Both of() factories end in
 * the private constructor, which strips MIME parameters, picks the type letter and maps the
 * subtype through the matching table. Any other MIME type makes construction fail.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;

import net.alsazo.springboot.helper.ErrorHelper;

import org.apache.commons.codec.binary.Base64;
import org.apache.tika.Tika;

public final class Multimedia implements Serializable {

	private static final long serialVersionUID = -8204656425592317183L;

	public static final char IMAGE	= 'I';
	public static final char AUDIO	= 'A';
	public static final char VIDEO	= 'V';
	
	private static final String BASE64 = "base64,";
	
	private static final String MIME_IMAGE 	= "image/";
	private static final String MIME_AUDIO	= "audio/";
	private static final String MIME_VIDEO	= "video/";
	
	private static final String[][] mapImage = {
		{"vnd.microsoft.icon", "ico"},
		{"svg+xml", "svg"}
	};
	
	// Matched by substring in order, so longer subtypes come before their prefixes
	private static final String[][] mapAudio = {
		{"x-midi", "mid"},
		{"midi", "mid"},
		{"mpeg", "mp3"},
		{"ogg", "oga"},
		{"webm", "weba"},
		{"3gpp2", "3g2"},
		{"3gpp", "3gp"}
	};

	/**
	 * Matched the same way as mapAudio, so "3gpp2" must stay ahead of "3gpp".
	 */
	private static final String[][] mapVideo = {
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

	/**
	 * Example: content detected as "audio/ogg; codecs=opus" is cut to "audio/ogg", gets type 'A'
	 * and is given the extension "oga".
	 */
	private Multimedia(byte[] bytes) {
		Tika tika = new Tika();
		String mime = tika.detect(bytes);
		
		char type = 0;
		String extention = null;
		
		int idx = mime.indexOf(";");
		if (idx != -1) {
			mime = mime.substring(0, idx);
		}
		
		if (mime.startsWith(MIME_IMAGE)) {
			type = 'I';
			extention = getExtention(mime.substring(MIME_IMAGE.length()), mapImage);
		} 
		else if (mime.startsWith(MIME_AUDIO)) {
			type = 'A';
			extention = getExtention(mime.substring(MIME_AUDIO.length()), mapAudio);
		}
		else if (mime.startsWith(MIME_VIDEO)) {
			type = 'V';
			extention = getExtention(mime.substring(MIME_VIDEO.length()), mapVideo);
		} 
		else {
			String fmime = mime;
			throw ErrorHelper.exception(() -> "Unsupported mime type: " + fmime);
		}
		
		this.bytes 		= bytes;
		this.size 		= bytes.length;
		this.type 		= type;
		this.mime 		= mime;
		this.extention = extention;
		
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
	
	/**
	 * Returns the extension of the first entry whose key occurs anywhere in the subtype; when
	 * nothing matches, the subtype itself is the extension, e.g. "png" for "image/png".
	 */
	private static String getExtention(String subtype, String[][] map) {
		for (String[] entry : map) {
			int idx = subtype.indexOf(entry[0]);
			if (idx != -1) {
				return entry[1];
			}
		}
		return subtype;
	}
	
	public static Multimedia of(byte[] bytes) {
		return new Multimedia(bytes);
	}
	
	/**
	 * Null input gives null rather than an error. Only the text after the first "base64," is
	 * decoded, so a data URI prefix is dropped, while bare base64 is decoded whole.
	 */
	public static Multimedia of(String base64String) {
		if (base64String == null) {
			return null;
		}
		String data = base64String.trim();
		int idx = data.indexOf(BASE64);
		if (idx != -1) {
			data = data.substring(idx + BASE64.length());
		}
		byte[] bytes = Base64.decodeBase64(data);
		return new Multimedia(bytes);
	}
	
}
