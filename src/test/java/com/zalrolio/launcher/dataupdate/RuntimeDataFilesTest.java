/*
 * Pins which top-level file names count as runtime seeds, and when an existing seed is kept
 * instead of replaced by an update. Name matching ignores case and rejects names with a folder or
 * an extra suffix. The numbered .b files pass for 1 and 10 but not for 0, 11 or no number at all.
 */
package com.zalrolio.launcher.dataupdate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Which top-level runtime files an update keeps once they exist locally. */
public class RuntimeDataFilesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recognisesOnlyTopLevelSeedNames() {
        for (String name : new String[] {"gtasatelem.set", "GTA_SA.SET", "gtasamp1.b", "gtasamp10_.b", "GTASASF9.b"}) {
            assertTrue(name, RuntimeDataFiles.isSeed(name));
        }
        for (String name : new String[] {"gtasamp0.b", "gtasamp11.b", "gtasamp.b", "data/gta_sa.set", "data\\gta_sa.set", "gta_sa.set.bak"}) {
            assertFalse(name, RuntimeDataFiles.isSeed(name));
        }
    }

    @Test
    public void preservesExistingSeedsButReplacesEmptyOnes() throws IOException {
        File full = tmp.newFile("a");
        Files.write(full.toPath(), new byte[] {1});
        File empty = tmp.newFile("b");
        // A gta_sa.set with content is kept, but an empty one is replaced, so a zero-length file
        // does not block the update.
        assertTrue(RuntimeDataFiles.preserveExisting("gta_sa.set", full));
        assertFalse(RuntimeDataFiles.preserveExisting("gta_sa.set", empty));
        // gtasatelem.set is kept even when empty, and the name is matched regardless of case.
        assertTrue(RuntimeDataFiles.preserveExisting("GTASATELEM.SET", empty));
        // A missing file is never preserved, and a name outside the seed list is not preserved
        // however full the file is.
        assertFalse(RuntimeDataFiles.preserveExisting("gtasatelem.set", new File(tmp.getRoot(), "missing")));
        assertFalse(RuntimeDataFiles.preserveExisting("other.set", full));
    }
}
