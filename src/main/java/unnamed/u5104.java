package unnamed;

import java.io.File;

public class u5104 {
    public static long length(File file) {
        return ApiProxy.length(file);
    }

    public static long lastModified(File file) {
        return ApiProxy.lastModified(file);
    }
}
