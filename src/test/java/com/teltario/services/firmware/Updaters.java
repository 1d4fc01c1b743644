/*
 * Each install writes a script into /system/bin, makes it executable and adds the file to one
 * static list shared by all callers; removeAll deletes every listed file and then empties the
 * list.
 */
package com.teltario.services.firmware;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Installs firmware updaters in /system/bin as a device has them, and removes them again. */
final class Updaters {
    private static final List<File> installed = new ArrayList<>();

    /** The stand-in from stubs/bin, which answers 0 to -c and -u. */
    static void install(String name) throws IOException {
        install(name, new String(Files.readAllBytes(Paths.get("stubs/bin/fw_update"))));
    }

    static void install(String name, String script) throws IOException {
        File file = new File("/system/bin", name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), script.getBytes());
        file.setExecutable(true);
        // A name installed twice is listed twice, so removeAll's second delete of it just finds no
        // file.
        installed.add(file);
    }

    static void removeAll() {
        for (File file : installed) {
            file.delete();
        }
        installed.clear();
    }
}
