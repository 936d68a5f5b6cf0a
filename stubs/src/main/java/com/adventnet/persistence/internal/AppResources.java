// Stand-in for the host server's AppResources: only the server's home directory.
package com.adventnet.persistence.internal;

import java.nio.file.Paths;

public class AppResources {

    /** From system property server.home, else the working directory. */
    public static final String SERVER_HOME = Paths.get(System.getProperty("server.home", System.getProperty("user.dir"))).toAbsolutePath().normalize().toString(); //NO I18N
}
