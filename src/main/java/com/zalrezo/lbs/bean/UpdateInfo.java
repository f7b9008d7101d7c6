/*
 * One application entry from the update response, filled by Gson from JSON fields of the same
 * names, plus two fields that only the download code sets.
 */
package com.zalrezo.lbs.bean;

import java.io.Serializable;

public class UpdateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String appid;
    public String appname;
    public String appvername;
    public String appvercode;
    public String apppicurl;
    public String appsize;
    public String updatedatetime;
    public String updateinfo;
    public String downloadurl;
    public String cfgdownloadurl;
    public String ttcfgdownloadurl;
    public String packageName;
    public String Package;
    public String VersionCode;
    public String VersionName;

    /**
     * Running count of bytes written. downloadApk adds each read to it and compares the total with
     * the response's content length.
     */
    public int downloadSize;
    public boolean isDownloaded;

}
