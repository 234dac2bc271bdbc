/*
 * Stand-in for the TFS (Taobao File System) client: no registry serves it and no TFS server can be had here.
 * It keeps each file in a local folder under the system temp folder, named by the key it hands out.
 */
package com.taobao.common.tfs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;

public class DefaultTfsManager {

    private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "tfs");

    private File file(String tfsFileName, String suffix) {
        return new File(DIR, tfsFileName + (suffix == null ? "" : suffix));
    }

    public String saveFile(byte[] data, String tfsFileName, String suffix) {
        String name = "T" + UUID.randomUUID().toString().replace("-", "");
        try {
            DIR.mkdirs();
            Files.write(file(name, suffix).toPath(), data);
            return name;
        } catch (IOException e) {
            return null;
        }
    }

    public boolean fetchFile(String tfsFileName, String suffix, OutputStream output) {
        File f = file(tfsFileName, suffix);
        if (!f.isFile()) {
            return false;
        }
        try {
            Files.copy(f.toPath(), output);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
