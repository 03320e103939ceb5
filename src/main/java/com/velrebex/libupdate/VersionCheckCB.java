/*
 * Callback for the outcome of a version check: a force flag, a new-version flag and the version
 * details.
 */
package com.velrebex.libupdate;

import com.velrebex.libupdate.http.VersionBean;

public interface VersionCheckCB
{
    void onResult(boolean forceUpgrade, boolean newVersion, VersionBean version);
}
