/*
 * Plain JUnit tests of DataProcess's text framing, command classification and clipboard escaping,
 * run without Android.
 */
package com.norbelia.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataProcessTest {

    @Test
    public void framingRoundTrips() {
        // A piece of text is wrapped either as an end frame (the last or only piece) or as a
        // continuation frame. Each kind must match exactly one predicate and unwrap back to its
        // payload.
        String end = DataProcess.wrapDataEnd("ab");
        String cnt = DataProcess.wrapDataCnt("cd");
        assertTrue(DataProcess.isEndData(end));
        assertFalse(DataProcess.hasLeftData(end));
        assertTrue(DataProcess.hasLeftData(cnt));
        assertFalse(DataProcess.isEndData(cnt));
        assertEquals("ab", DataProcess.processEndData(end));
        assertEquals("cd", DataProcess.processLeftData(cnt));
    }

    @Test
    public void classifiesText() {
        // A string with both the copy and the clip markers is a paste, not a copy. The copy marker
        // after other text ('x') still counts as a copy.
        assertEquals(ProcessType.CLIPBOARDPASTE, DataProcess.processText("_COPY-BXBF-TEXT_CLIP-BXBF-TEXT"));
        assertEquals(ProcessType.CLIPBOARDCOPY, DataProcess.processText("x_COPY-BXBF-TEXT"));
        assertEquals(ProcessType.CLIPBOARDCUT, DataProcess.processText("_CUT-BXBF-TEXT"));
        assertEquals(ProcessType.PASTETEXT, DataProcess.processText("_PASTE-BXBF-TEXT"));
        assertEquals(ProcessType.QUERY_CONNECTION, DataProcess.processText(DataProcess.QUERY_CONNECTION));
        assertEquals(ProcessType.ESTABLISH_CONNECTION, DataProcess.processText(DataProcess.ESTABLISH_CONNECTION));
        // Text that matches no marker is UNKOWNTYPE, which ImeService types as it is.
        assertEquals(ProcessType.UNKOWNTYPE, DataProcess.processText("hello"));
    }

    @Test
    public void clipCommandRoundTrips() {
        // wrapClipCmd escapes the newline. processClipboardPaste followed by
        // replaceAllClipEnterStr must undo both the command wrapping and the escape.
        String cmd = DataProcess.wrapClipCmd("a\nb");
        assertEquals("a\nb", DataProcess.replaceAllClipEnterStr(DataProcess.processClipboardPaste(cmd)));
    }
}
