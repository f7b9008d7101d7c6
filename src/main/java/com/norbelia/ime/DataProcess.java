/*
 * Builds and recognises the text markers of a clipboard and connection command protocol. Outgoing
 * text is either prefixed with the clipboard marker, with newlines swapped for a marker, or framed
 * between a begin marker and a continue or end marker. Incoming text is classified by processText,
 * and the matching process method strips the markers to recover the payload.
 */
package com.norbelia.ime;

public class DataProcess {

    /**
     * 剪贴板粘贴命令
     */
    private static final String CLIP_TEXT = "_CLIP-BXBF-TEXT";

    /**
     * 拷贝命令
     */
    private static final String COPY_TEXT = "_COPY-BXBF-TEXT";

    /**
     * 剪贴命令
     */
    private static final String CUT_TEXT = "_CUT-BXBF-TEXT";

    /**
     * 粘贴文本命令
     */
    private static final String PASTE_TEXT = "_PASTE-BXBF-TEXT";

    private final static String DATA_BEGIN = "_BXBF_DATA_BEGIN";
    private final static String DATA_END = "_BXBF_DATA_END";
    private final static String DATA_CNT = "_BXBF_DATA_CNT";

    /**
     * 回车命令-- 表明"\n"转换为"_BXBF_DATA_ENTER"了
     */
    private final static String CLIP_ENTER = "_BXBF_DATA_ENTER";
    
    /**
     * 建立连接命令
     */
    protected final static String ESTABLISH_CONNECTION = "_ESTABLISH_CONNECTION";
    
    /**
     * 查询连接命令
     */
    protected final static String QUERY_CONNECTION = "_BXBF_QUERY_CONNECTION";
    
    /**
     * 将剪贴板转换文本内容中的"\n"字信息转换成"_BXBF_DATA_ENTER"
     * @param sourceStr
     * @return
     */
    public static String replaceAllClipEnter(String sourceStr) {
        // replaceAll takes a regex; "\n" matches a newline, so "a\nb" becomes
        // "a_BXBF_DATA_ENTERb".
        return sourceStr.replaceAll("\n", CLIP_ENTER);
    }
    
    /**
     * 将接收端的转换文本内容中的"_BXBF_DATA_ENTER"字信息转换成"\n"
     * @param sourceStr
     * @return
     */
    public static String replaceAllClipEnterStr(String sourceStr) {
        // The marker contains only letters and underscores, so as a regex it matches itself
        // literally.
        return sourceStr.replaceAll(CLIP_ENTER, "\n");
    }

    public static String processClipboardPaste(String text) {
        // The prefix is not checked; the first CLIP_TEXT.length() characters are dropped, so
        // "_CLIP-BXBF-TEXThi" gives "hi".
        if (text.length() >= CLIP_TEXT.length()) {
            return text.substring(CLIP_TEXT.length());
        } else {
            return null;
        }
    }

    public static ProcessType processText(String text) {

        // The three clipboard markers match anywhere in the text and are tested in the order
        // paste, copy, cut, so text containing both the clip and copy markers counts as
        // CLIPBOARDPASTE. The remaining commands must equal the whole text.
        if (text.indexOf(CLIP_TEXT) != -1) {
            return ProcessType.CLIPBOARDPASTE;
        }

        if (text.indexOf(COPY_TEXT) != -1) {
            return ProcessType.CLIPBOARDCOPY;
        }
        if (text.indexOf(CUT_TEXT) != -1) {
            return ProcessType.CLIPBOARDCUT;
        }
        if (text.equals(PASTE_TEXT)) {
            return ProcessType.PASTETEXT;
        }
        
        if (text.equals(QUERY_CONNECTION)) {
            return ProcessType.QUERY_CONNECTION;
        }
        
        if (text.equals(ESTABLISH_CONNECTION)) {
            return ProcessType.ESTABLISH_CONNECTION;
        }

        return ProcessType.UNKOWNTYPE;
    }

    public static boolean hasLeftData(String msg) {
        // A chunk ending in the continue marker means more chunks follow; isEndData marks the last
        // one.
        return msg.startsWith(DATA_BEGIN) && msg.endsWith(DATA_CNT);
    }

    public static boolean isEndData(String msg) {
        return msg.startsWith(DATA_BEGIN) && msg.endsWith(DATA_END);
    }

    public static String processEndData(String msg) {
        // Precondition is that isEndData is true; "_BXBF_DATA_BEGINabc_BXBF_DATA_END" yields
        // "abc".
        return msg.substring(DATA_BEGIN.length(), msg.length() - DATA_END.length());
    }

    public static String processLeftData(String msg) {
        return msg.substring(DATA_BEGIN.length(), msg.length() - DATA_CNT.length());
    }

    public static String wrapClipCmd(String msg) {
        // The receiving side reverses this with processClipboardPaste and then
        // replaceAllClipEnterStr.
        return CLIP_TEXT + replaceAllClipEnter(msg);
    }

    public static String wrapDataCnt(String msg) {
        return DATA_BEGIN + msg + DATA_CNT;
    }

    public static String wrapDataEnd(String msg) {
        return DATA_BEGIN + msg + DATA_END;
    }
}
