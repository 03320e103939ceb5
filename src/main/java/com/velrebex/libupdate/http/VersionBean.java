package com.velrebex.libupdate.http;

import java.io.Serializable;

/**
 * App's version information
 */
public class VersionBean implements Serializable
{
    // the game's id in service
    public int game_id;

    // the version string of game
    public String version;

    // the highest version code of apk
    public int version_code;

    // the lowest version code of apk
    public int version_code_min;

    // the change log info of this version
    public String changelog;

    // the download url of apk
    public String install_url;

    // the hash code of apk file
    public String apk_hash;

    // the size of apk
    public int apk_size;
}
