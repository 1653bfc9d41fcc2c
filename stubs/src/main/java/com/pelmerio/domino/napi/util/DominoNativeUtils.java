/* Stand-in for the vendor's native binding (not in this repository): helpers on note IDs, item values,
 * design names, formula strings, XML text and MIME types (from the JDK's file name map). */
package com.pelmerio.domino.napi.util;

import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.wrap.NSFBase;
import com.pelmerio.domino.napi.wrap.NSFItem;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum DominoNativeUtils {
	;

	private static final int DELETED_BIT = 0x80000000;
	private static final List<String> EXTENSIONS = Arrays.asList("jpg", "png", "gif", "bmp", "tif", "svg", "txt", "html", "xml", "json", "pdf", "zip", "doc", "xls", "ppt", "mp3", "mp4");

	public static boolean isDeletedId(int noteId) {
		return (noteId & DELETED_BIT)!=0;
	}

	public static int toNonDeletedId(int noteId) {
		return noteId & ~DELETED_BIT;
	}

	/** All values of the items, in order. */
	public static Object[] concatNSFItemValues(List<NSFItem> items) throws DominoException {
		List<Object> r = new ArrayList<Object>();
		for(NSFItem i : items) {
			r.addAll(Arrays.asList(i.getValue()));
		}
		return r.toArray();
	}

	/** Frees the native objects among the values. */
	public static void free(Object[] values) {
		if(values!=null) {
			for(Object o : values) {
				if(o instanceof NSFBase) {
					((NSFBase)o).free();
				}
			}
		}
	}

	/** The names a design element answers to: its title and aliases. */
	public static List<String> getEffectiveDesignNames(String title, List<String> aliases) {
		List<String> r = new ArrayList<String>();
		for(String n : title==null ? new String[0] : title.split("\\|")) {
			if(!n.trim().isEmpty()) {
				r.add(n.trim());
			}
		}
		if(aliases!=null) {
			r.addAll(aliases);
		}
		return r;
	}

	public static boolean matchesDesignName(String title, List<String> aliases, String name) {
		for(String n : getEffectiveDesignNames(title, aliases)) {
			if(n.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/** A formula string literal for the text. */
	public static String quoteForFormulaString(String value) {
		return "\""+value.replace("\\", "\\\\").replace("\"", "\\\"")+"\"";
	}

	public static String xmlEncode(String value) {
		return value==null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	public static String getMIMETypeForExtension(String extension) {
		String t = URLConnection.getFileNameMap().getContentTypeFor("file."+extension);
		return t==null ? "application/octet-stream" : t;
	}

	/** A usual extension for the MIME type, or null. */
	public static String getExtensionForMIMEType(String mimeType) {
		FileNameMap map = URLConnection.getFileNameMap();
		for(String e : EXTENSIONS) {
			if(mimeType!=null && mimeType.equalsIgnoreCase(map.getContentTypeFor("file."+e))) {
				return e;
			}
		}
		return null;
	}
}
