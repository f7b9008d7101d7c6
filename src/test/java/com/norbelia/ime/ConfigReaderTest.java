/*
 * Tests ConfigReader's port lookup: built-in defaults when no ini file exists, and values read
 * from a temporary ini file when the config path points to it.
 */
package com.norbelia.ime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class ConfigReaderTest {

    @Test
    public void defaultsWithoutIniFile() {
        // Relies on the default config path having no file in the test environment.
        ConfigReader reader = new ConfigReader();
        assertEquals(6321, reader.getInputMethodPort());
        assertEquals(9873, reader.getAppChangePort());
        assertEquals(9874, reader.getTianTianAdbPort());
    }

    @Test
    public void readsPortsFromIniFile() throws Exception {
        File ini = File.createTempFile("TianTian", ".ini");
        // Expected results for this file: InputMethodPort=7000 counts, the '#' line is ignored,
        // AppChangePort=7001 counts although it sits under [Other], and the adb port line with
        // spaces around '=' is not taken, which leaves its default of 9874.
        Files.write(ini.toPath(), ("[Ime]\nInputMethodPort=7000\n#AppChangePort=1\n[Other]\n"
                + "AppChangePort=7001\nTianTianAdbPort = 1\n").getBytes());
        // The path is a static field, so it is swapped through reflection and restored in finally.
        // This keeps later tests on the default path even when an assertion fails.
        String old = ReflectionHelpers.getStaticField(ConfigReader.class, "TianTianPortConfigfile");
        ReflectionHelpers.setStaticField(ConfigReader.class, "TianTianPortConfigfile", ini.getPath());
        try {
            ConfigReader reader = new ConfigReader();
            assertEquals(7000, reader.getInputMethodPort());
            assertEquals(7001, reader.getAppChangePort());
            assertEquals(9874, reader.getTianTianAdbPort());
        } finally {
            ReflectionHelpers.setStaticField(ConfigReader.class, "TianTianPortConfigfile", old);
            ini.delete();
        }
    }
}
