package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class ApiProxy {
    public static long length(File file) {
        return file.length();
    }

    public static long lastModified(File file) {
        return file.lastModified();
    }

    /**
     * All flags (-1) include MATCH_FACTORY_ONLY on newer systems, which hides an installed app.
     */
    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags) throws PackageManager.NameNotFoundException {
        return pm.getPackageInfo(packageName, flags & ~PackageManager.MATCH_FACTORY_ONLY);
    }
}
