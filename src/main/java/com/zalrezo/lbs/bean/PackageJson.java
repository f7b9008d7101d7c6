/*
 * Request payload that VersionManager fills and serializes with Gson: a hash string plus a list of
 * package-and-version entries.
 */
package com.zalrezo.lbs.bean;

import java.util.List;

public class PackageJson {

    public String Enc_String;
    public List<PackageBean> AppList;

    public static class PackageBean {

        public String Package;
        public String VersionCode;
        public String VersionName;
    }
}
