/*
 * Message kinds that DataProcess.processText reports, with UNKOWNTYPE returned when no marker
 * matches.
 */
package com.norbelia.ime;

public enum ProcessType {
    /**
     * 剪贴板粘贴命令
     */
    CLIPBOARDPASTE,
    /**
     * 拷贝命令
     */
    CLIPBOARDCOPY,
    /**
     * 剪贴命令
     */
    CLIPBOARDCUT,
    /**
     * 粘贴文本命令
     */
    PASTETEXT,
    /**
     * 未知类型
     */
    UNKOWNTYPE,
    
    /**
     * 查询连接命令
     */
    QUERY_CONNECTION,
    
    /**
     * 建立连接命令
     */
    ESTABLISH_CONNECTION
}
