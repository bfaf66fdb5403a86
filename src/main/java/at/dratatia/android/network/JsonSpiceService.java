/*
 * Supplies the request service's cache: a CacheManager holding one persister that stores String
 * results in files for the application, so String-typed request results can be kept on disk
 * between runs.
 */
package at.dratatia.android.network;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.string.InFileStringObjectPersister;

public class JsonSpiceService extends SpiceService {


    @Override
    public CacheManager createCacheManager(Application application) {
        CacheManager cacheManager = new CacheManager();

        InFileStringObjectPersister inFileStringObjectPersister = null;

        try {
            inFileStringObjectPersister = new InFileStringObjectPersister(this.getApplication());
        } catch (CacheCreationException e) {
            e.printStackTrace();
        }

        cacheManager.addPersister(inFileStringObjectPersister);

        return cacheManager;
    }


}
