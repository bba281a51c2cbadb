/*
 * Maps a file name or URL to a MIME type string using the text after the last dot of its last path
 * segment, once any query string is removed. The platform's MimeTypeMap is asked first. Only when
 * it returns null does the private fallback table supply a value, and that table also returns null
 * for an extension it does not list. A name with no usable extension returns nothing and instead
 * throws the nested checked NoExtensionException, so callers must catch that and also handle a
 * null result. No state is kept between calls; every call recomputes from its argument.
 */
package com.fenvivik.cordova.plugin.contentplayer;

import android.webkit.MimeTypeMap;

/**
 * This class is used for mime type lookup util methods.
 */

public class MimeTypeUtils{

    /**
     * determines the mime type of the file. Typically used for determining file url extension.
     * 
     * @param fileName
     * @return Mime type
     * 
     */
    public static String getMimeType( final String fileName ) throws NoExtensionException{
        String extension;
        // The parameter is final, so trimming works on this copy. A null fileName fails with a
        // NullPointerException on the first contains call, before any lookup.
        String path = fileName;

        // drop any query string before looking for the extension
        if( path.contains( "?" ) ){
            // split takes a regular expression, so the question mark is escaped; element 0 is the
            // text before the first '?'. For example, "song.mp3?a=1?b=2" becomes "song.mp3".
            // Anything after a '?', including dots, is never seen by the extension search.
            path = path.split( "\\?" )[0];
        }

        // When the name has no slash, lastIndexOf("/") gives -1, so any dot at index 0 or later
        // passes the test below: ".mp3" has its dot at 0 and gives "mp3". When there is no dot
        // either, both indexes are -1 and the test fails. Only '/' counts as a separator, so a
        // backslash path is searched as one segment.
        final int dot = path.lastIndexOf( "." );
        // The dot must be in the last path segment. With no dot, or a dot only in a directory
        // name such as "v1.2/readme", the extension is empty.
        if( dot > path.lastIndexOf( "/" ) ){
            // Only the text after the last dot counts.
            // "course.tar.gz" gives "gz". "video.mp4?token=1", trimmed above to "video.mp4" with
            // the dot at index 5, gives "mp4". A trailing dot, as in "file.", gives an empty
            // extension.
            extension = path.substring( dot + 1 );
        }else{
            extension = "";
        }

        // An empty extension, from a name with no dot in its last segment, ending in a dot or an
        // empty name, skips both lookups and reaches the throw below.
        if( extension != null && extension.length() > 0 ){
            // The extension goes to the platform map exactly as written, with no case change. The
            // fallback table, by contrast, compares ignoring case.
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension );
            // Either source may answer. When the platform map knows nothing, the fallback decides,
            // and when the fallback also knows nothing this returns null rather than throwing. The
            // exception is therefore only for a missing extension, not an unknown one.
            return mimeType == null ? getMimeTypeWhenNullFromExtension( extension ) : mimeType;
        }
        // Reached only when the extension is empty. A known dot followed by an unlisted extension
        // returns null above instead.
        throw new NoExtensionException();
    }

    /**
     * Fallback used only after the platform map returns null. It walks one if/else chain of
     * equalsIgnoreCase tests, and the first branch that matches sets the result, so "JPG", "jpg"
     * and "Jpeg" all give "image/jpeg". Several branches group extensions that share a type. An
     * extension matching no branch leaves the result null.
     */
    private static String getMimeTypeWhenNullFromExtension( final String extension ){
    	// There is no final else in the chain, so this null is what comes back for any extension
    	// the table lacks.
    	String value = null; // set the default value

		if( extension.equalsIgnoreCase( "ez" ) ){
			value = "application/andrew-inset";
		}else if( extension.equalsIgnoreCase( "atom" ) ){
			value = "application/atom+xml";
		}else if( extension.equalsIgnoreCase( "hqx" ) ){
			value = "application/mac-binhex40";
		}else if( extension.equalsIgnoreCase( "cpt" ) ){
			value = "application/mac-compactpro";
		}else if( extension.equalsIgnoreCase( "mathml" ) ){
			value = "application/mathml+xml";
		}else if( extension.equalsIgnoreCase( "doc" ) || extension.equalsIgnoreCase( "docx" ) ){
			// Both "doc" and "docx" share this branch, so a "docx" name reaching the fallback gets
			// the same type as "doc".
			value = "application/msword";
		}else if( extension.equalsIgnoreCase( "bin" ) || extension.equalsIgnoreCase( "class" ) || extension.equalsIgnoreCase( "dll" ) || extension.equalsIgnoreCase( "dmg" ) || extension.equalsIgnoreCase( "dms" ) || extension.equalsIgnoreCase( "exe" ) || extension.equalsIgnoreCase( "lza" ) || extension.equalsIgnoreCase( "lzh" ) || extension.equalsIgnoreCase( "so" ) ){
			// Nine extensions share this branch, and all of them get the generic binary type
			// rather than a specific one.
			value = "application/octet-stream";
		}else if( extension.equalsIgnoreCase( "oda" ) ){
			value = "application/oda";
		}else if( extension.equalsIgnoreCase( "ogg" ) ){
			value = "application/ogg";
		}else if( extension.equalsIgnoreCase( "pdf" ) ){
			value = "application/pdf";
		}else if( extension.equalsIgnoreCase( "ai" ) || extension.equalsIgnoreCase( "eps" ) || extension.equalsIgnoreCase( "ps" ) ){
			value = "application/postscript";
		}else if( extension.equalsIgnoreCase( "rdf" ) ){
			value = "application/rdf+xml";
		}else if( extension.equalsIgnoreCase( "gram" ) ){
			value = "application/srgs";
		}else if( extension.equalsIgnoreCase( "grxml" ) ){
			value = "application/srgs+xml";
		}else if( extension.equalsIgnoreCase( "smi" ) || extension.equalsIgnoreCase( "smil" ) ){
			value = "application/smil";
		}else if( extension.equalsIgnoreCase( "mif" ) ){
			value = "application/vnd.mif";
		}else if( extension.equalsIgnoreCase( "xul" ) ){
			value = "application/vnd.mozilla.xul+xml";
		}else if( extension.equalsIgnoreCase( "xls" ) ){
			value = "application/vnd.ms-excel";
		}else if( extension.equalsIgnoreCase( "ppt" ) ){
			value = "application/vnd.ms-powerpoint";
		}else if( extension.equalsIgnoreCase( "rm" ) ){
			value = "application/vnd.rn-realmedia";
		}else if( extension.equalsIgnoreCase( "wbxml" ) ){
			value = "application/vnd.wap.wbxml";
		}else if( extension.equalsIgnoreCase( "wmlc" ) ){
			value = "application/vnd.wap.wmlc";
		}else if( extension.equalsIgnoreCase( "wmlsc" ) ){
			value = "application/vnd.wap.wmlscriptc";
		}else if( extension.equalsIgnoreCase( "vxml" ) ){
			value = "application/voicexml+xml";
		}else if( extension.equalsIgnoreCase( "bcpio" ) ){
			value = "application/x-bcpio";
		}else if( extension.equalsIgnoreCase( "vcd" ) ){
			value = "application/x-cdlink";
		}else if( extension.equalsIgnoreCase( "pgn" ) ){
			value = "application/x-chess-pgn";
		}else if( extension.equalsIgnoreCase( "cpio" ) ){
			value = "application/x-cpio";
		}else if( extension.equalsIgnoreCase( "csh" ) ){
			value = "application/x-csh";
		}else if( extension.equalsIgnoreCase( "dcr" ) || extension.equalsIgnoreCase( "dir" ) || extension.equalsIgnoreCase( "dxr" ) ){
			value = "application/x-director";
		}else if( extension.equalsIgnoreCase( "dvi" ) ){
			value = "application/x-dvi";
		}else if( extension.equalsIgnoreCase( "spl" ) ){
			value = "application/x-futuresplash";
		}else if( extension.equalsIgnoreCase( "gtar" ) ){
			value = "application/x-gtar";
		}else if( extension.equalsIgnoreCase( "hdf" ) ){
			value = "application/x-hdf";
		}else if( extension.equalsIgnoreCase( "jnlp" ) ){
			value = "application/x-java-jnlp-file";
		}else if( extension.equalsIgnoreCase( "js" ) ){
			value = "application/x-javascript";
		}else if( extension.equalsIgnoreCase( "skd" ) || extension.equalsIgnoreCase( "skm" ) || extension.equalsIgnoreCase( "skp" ) || extension.equalsIgnoreCase( "skt" ) ){
			value = "application/x-koan";
		}else if( extension.equalsIgnoreCase( "cdf" ) || extension.equalsIgnoreCase( "nc" ) ){
			value = "application/x-netcdf";
		}else if( extension.equalsIgnoreCase( "sh" ) ){
			value = "application/x-sh";
		}else if( extension.equalsIgnoreCase( "shar" ) ){
			value = "application/x-shar";
		}else if( extension.equalsIgnoreCase( "swf" ) ){
			value = "application/x-shockwave-flash";
		}else if( extension.equalsIgnoreCase( "sit" ) ){
			value = "application/x-stuffit";
		}else if( extension.equalsIgnoreCase( "sv4cpio" ) ){
			value = "application/x-sv4cpio";
		}else if( extension.equalsIgnoreCase( "sv4crc" ) ){
			value = "application/x-sv4crc";
		}else if( extension.equalsIgnoreCase( "tar" ) ){
			value = "application/x-tar";
		}else if( extension.equalsIgnoreCase( "tcl" ) ){
			value = "application/x-tcl";
		}else if( extension.equalsIgnoreCase( "tex" ) ){
			value = "application/x-tex";
		}else if( extension.equalsIgnoreCase( "texi" ) || extension.equalsIgnoreCase( "texinfo" ) ){
			value = "application/x-texinfo";
		}else if( extension.equalsIgnoreCase( "roff" ) || extension.equalsIgnoreCase( "t" ) || extension.equalsIgnoreCase( "tr" ) ){
			// Single-letter "t" is matched here as well, so a name such as "notes.t" that the
			// platform map does not know gets "application/x-troff".
			value = "application/x-troff";
		}else if( extension.equalsIgnoreCase( "man" ) ){
			value = "application/x-troff-man";
		}else if( extension.equalsIgnoreCase( "me" ) ){
			value = "application/x-troff-me";
		}else if( extension.equalsIgnoreCase( "ms" ) ){
			value = "application/x-troff-ms";
		}else if( extension.equalsIgnoreCase( "ustar" ) ){
			value = "application/x-ustar";
		}else if( extension.equalsIgnoreCase( "src" ) ){
			value = "application/x-wais-source";
		}else if( extension.equalsIgnoreCase( "xht" ) || extension.equalsIgnoreCase( "xhtml" ) ){
			value = "application/xhtml+xml";
		}else if( extension.equalsIgnoreCase( "dtd" ) ){
			value = "application/xml-dtd";
		}else if( extension.equalsIgnoreCase( "xml" ) || extension.equalsIgnoreCase( "xsl" ) ){
			value = "application/xml";
		}else if( extension.equalsIgnoreCase( "xslt" ) ){
			value = "application/xslt+xml";
		}else if( extension.equalsIgnoreCase( "zip" ) ){
			value = "application/zip";
		}else if( extension.equalsIgnoreCase( "au" ) || extension.equalsIgnoreCase( "snd" ) ){
			value = "audio/basic";
		}else if( extension.equalsIgnoreCase( "kar" ) || extension.equalsIgnoreCase( "mid" ) || extension.equalsIgnoreCase( "midi" ) ){
			value = "audio/midi";
		}else if( extension.equalsIgnoreCase( "m4a" ) || extension.equalsIgnoreCase( "m4b" ) || extension.equalsIgnoreCase( "m4p" ) ){
			// The three "m4" audio extensions share one audio type. "m4v" and "m4u" are handled
			// separately in the video branches further down.
			value = "audio/mp4a-latm";
		}else if( extension.equalsIgnoreCase( "mp2" ) || extension.equalsIgnoreCase( "mp3" ) || extension.equalsIgnoreCase( "mpga" ) ){
			value = "audio/mpeg";
		}else if( extension.equalsIgnoreCase( "aif" ) || extension.equalsIgnoreCase( "aifc" ) || extension.equalsIgnoreCase( "aiff" ) ){
			value = "audio/x-aiff";
		}else if( extension.equalsIgnoreCase( "m3u" ) ){
			value = "audio/x-mpegurl";
		}else if( extension.equalsIgnoreCase( "ra" ) || extension.equalsIgnoreCase( "ram" ) ){
			value = "audio/x-pn-realaudio";
		}else if( extension.equalsIgnoreCase( "wav" ) ){
			value = "audio/x-wav";
		}else if( extension.equalsIgnoreCase( "pdb" ) ){
			value = "chemical/x-pdb";
		}else if( extension.equalsIgnoreCase( "xyz" ) ){
			value = "chemical/x-xyz";
		}else if( extension.equalsIgnoreCase( "bmp" ) ){
			value = "image/bmp";
		}else if( extension.equalsIgnoreCase( "cgm" ) ){
			value = "image/cgm";
		}else if( extension.equalsIgnoreCase( "gif" ) ){
			value = "image/gif";
		}else if( extension.equalsIgnoreCase( "ief" ) ){
			value = "image/ief";
		}else if( extension.equalsIgnoreCase( "jp2" ) ){
			value = "image/jp2";
		}else if( extension.equalsIgnoreCase( "jpe" ) || extension.equalsIgnoreCase( "jpeg" ) || extension.equalsIgnoreCase( "jpg" ) ){
			value = "image/jpeg";
		}else if( extension.equalsIgnoreCase( "pct" ) || extension.equalsIgnoreCase( "pic" ) || extension.equalsIgnoreCase( "pict" ) ){
			value = "image/pict";
		}else if( extension.equalsIgnoreCase( "png" ) ){
			value = "image/png";
		}else if( extension.equalsIgnoreCase( "svg" ) ){
			value = "image/svg+xml";
		}else if( extension.equalsIgnoreCase( "djv" ) || extension.equalsIgnoreCase( "djvu" ) ){
			value = "image/vnd.djvu";
		}else if( extension.equalsIgnoreCase( "wbmp" ) ){
			value = "image/vnd.wap.wbmp";
		}else if( extension.equalsIgnoreCase( "tif" ) || extension.equalsIgnoreCase( "tiff" ) ){
			value = "image/tiff";
		}else if( extension.equalsIgnoreCase( "ras" ) ){
			value = "image/x-cmu-raster";
		}else if( extension.equalsIgnoreCase( "ico" ) ){
			value = "image/x-icon";
		}else if( extension.equalsIgnoreCase( "mac" ) || extension.equalsIgnoreCase( "pnt" ) || extension.equalsIgnoreCase( "pntg" ) ){
			value = "image/x-macpaint";
		}else if( extension.equalsIgnoreCase( "pnm" ) ){
			value = "image/x-portable-anymap";
		}else if( extension.equalsIgnoreCase( "pbm" ) ){
			value = "image/x-portable-bitmap";
		}else if( extension.equalsIgnoreCase( "pgm" ) ){
			value = "image/x-portable-graymap";
		}else if( extension.equalsIgnoreCase( "ppm" ) ){
			value = "image/x-portable-pixmap";
		}else if( extension.equalsIgnoreCase( "qti" ) || extension.equalsIgnoreCase( "qtif" ) ){
			value = "image/x-quicktime";
		}else if( extension.equalsIgnoreCase( "rgb" ) ){
			value = "image/x-rgb";
		}else if( extension.equalsIgnoreCase( "xbm" ) ){
			value = "image/x-xbitmap";
		}else if( extension.equalsIgnoreCase( "xpm" ) ){
			value = "image/x-xpixmap";
		}else if( extension.equalsIgnoreCase( "xwd" ) ){
			value = "image/x-xwindowdump";
		}else if( extension.equalsIgnoreCase( "iges" ) || extension.equalsIgnoreCase( "igs" ) ){
			value = "model/iges";
		}else if( extension.equalsIgnoreCase( "mesh" ) || extension.equalsIgnoreCase( "silo" ) || extension.equalsIgnoreCase( "msh" ) ){
			value = "model/mesh";
		}else if( extension.equalsIgnoreCase( "wrl" ) || extension.equalsIgnoreCase( "vrml" ) ){
			value = "model/vrml";
		}else if( extension.equalsIgnoreCase( "ics" ) || extension.equalsIgnoreCase( "ifb" ) ){
			value = "text/calendar";
		}else if( extension.equalsIgnoreCase( "css" ) ){
			value = "text/css";
		}else if( extension.equalsIgnoreCase( "html" ) || extension.equalsIgnoreCase( "htm" ) ){
			value = "text/html";
		}else if( extension.equalsIgnoreCase( "asc" ) || extension.equalsIgnoreCase( "txt" ) ){
			value = "text/plain";
		}else if( extension.equalsIgnoreCase( "rtf" ) ){
			value = "text/rtf";
		}else if( extension.equalsIgnoreCase( "rtx" ) ){
			value = "text/richtext";
		}else if( extension.equalsIgnoreCase( "sgm" ) || extension.equalsIgnoreCase( "sgml" ) ){
			value = "text/sgml";
		}else if( extension.equalsIgnoreCase( "tsv" ) ){
			value = "text/tab-separated-values";
		}else if( extension.equalsIgnoreCase( "wml" ) ){
			value = "text/vnd.wap.wml";
		}else if( extension.equalsIgnoreCase( "wmls" ) ){
			value = "text/vnd.wap.wmlscript";
		}else if( extension.equalsIgnoreCase( "etx" ) ){
			value = "text/x-setext";
		}else if( extension.equalsIgnoreCase( "mp4" ) ){
			// This entry is reached only when the platform map returned null for "mp4". The same
			// holds for every other branch in this chain.
			value = "video/mp4";
		}else if( extension.equalsIgnoreCase( "mpe" ) || extension.equalsIgnoreCase( "mpeg" ) || extension.equalsIgnoreCase( "mpg" ) ){
			value = "video/mpeg";
		}else if( extension.equalsIgnoreCase( "mov" ) || extension.equalsIgnoreCase( "qt" ) ){
			value = "video/quicktime";
		}else if( extension.equalsIgnoreCase( "m4u" ) || extension.equalsIgnoreCase( "mxu" ) ){
			value = "video/vnd.mpegurl";
		}else if( extension.equalsIgnoreCase( "dif" ) || extension.equalsIgnoreCase( "dv" ) ){
			value = "video/x-dv";
		}else if( extension.equalsIgnoreCase( "m4v" ) ){
			value = "video/x-m4v";
		}else if( extension.equalsIgnoreCase( "avi" ) ){
			value = "video/x-msvideo";
		}else if( extension.equalsIgnoreCase( "movie" ) ){
			value = "video/x-sgi-movie";
		}else if( extension.equalsIgnoreCase( "ice" ) ){
			value = "x-conference/x-cooltalk";
		}
		
		// Returned as is. getMimeType hands a null from here straight to its own caller without
		// converting it.
		return value;
	}

    /**
     * A checked exception with no message or extra fields, so a caller learns only that the name
     * had no extension after its last slash and last dot. It is a static nested class, so it can
     * be created without an instance of the outer class. getMimeType is the only thrower shown.
     */
    public static class NoExtensionException extends Exception{

        /**
         * Exception is Serializable, and a fixed value keeps the serialized form stable when the
         * class is recompiled.
         */
        private static final long serialVersionUID = 1L;

    }

}
