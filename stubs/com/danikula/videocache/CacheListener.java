// Replacement for the video cache library, which no registry reachable here serves: told how much
// of a url's cached file is there.
package com.danikula.videocache;

import java.io.File;

public interface CacheListener
{
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
