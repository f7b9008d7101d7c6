/*
 * Top-level update response; VersionManager reads only applist and uses its first entry.
 */
package com.zalrezo.lbs.bean;

import java.util.List;

public class UpdateInfoJson {

    public int statecodeid;
    public boolean isok;
    public String description;
    public List<UpdateInfo> applist;
}
