package com.velrebex.libupdate.extra.util.http.download.bean;

import java.io.Serializable;

/**
 * File download configure bean
 *
 * <item>
 * <br>
 * <b>
 * filepath
 * </b>
 * <br>
 * file's save absolute path
 * </item>
 * <item>
 * <br>
 * <b>
 * url
 * </b>
 * <br>
 * file's download url
 * </item>
 * <item>
 * <br>
 * <b>
 * hash
 * </b>
 * <br>
 * file's hash
 * </item>
 */
public class CfgBean implements Serializable {
    //file's save absolute path
    public String filepath;
    //file's download url
    public String url;
    //file's hash
    public String hash;
}
