/*
 * Checks how MimeTypeUtils.getMimeType turns a URL or file name into a MIME type under
 * Robolectric. The extension is the text after the last dot and before any query. An empty or
 * absent extension raises NoExtensionException. A fallback table answers only for extensions the
 * platform's own type map lacks, and null comes back when neither knows the extension.
 */
package com.fenvivik.cordova.plugin.contentplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimeTypeUtilsTest {

    @Test
    public void extensionIsTheTextAfterTheLastDotBeforeTheQuery() throws Exception {
        // The dot inside the query value 1.zip is ignored, so the type comes from pdf.
        assertEquals("application/pdf", MimeTypeUtils.getMimeType("http://h/a.pdf?x=1.zip"));
        // With two extensions only the last one counts: a.tar.zip gives zip, not tar.
        assertEquals("application/zip", MimeTypeUtils.getMimeType("http://h/a.tar.zip"));
        // An empty extension throws, also with no dot in the file name.
        for (String name : new String[] {"http://h/file.", "", "a.?x=1", "readme", "http://h/v1.2/readme"}) {
            try {
                MimeTypeUtils.getMimeType(name);
                // Reached only when no exception was thrown; the offending name becomes the
                // failure message.
                fail(name);
            } catch (MimeTypeUtils.NoExtensionException expected) {
            }
        }
    }

    @Test
    public void fallbackTableAnswersOnlyWhatThePlatformDoesNotKnow() throws Exception {
        // The upper-case PICT still matches, so the lookup does not depend on case.
        assertEquals("image/pict", MimeTypeUtils.getMimeType("x.PICT"));
        assertEquals("application/octet-stream", MimeTypeUtils.getMimeType("lib.so"));
        assertEquals("x-conference/x-cooltalk", MimeTypeUtils.getMimeType("a.ice"));
        // The platform's answer wins over the table's application/msword.
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                MimeTypeUtils.getMimeType("a.docx"));
        // An extension that neither source knows gives null instead of throwing.
        assertNull(MimeTypeUtils.getMimeType("a.unknownext"));
    }
}
