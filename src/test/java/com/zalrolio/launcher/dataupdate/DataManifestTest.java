package com.zalrolio.launcher.dataupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update list's checks: data id, cleanup entries, file entries, paths and their destinations. */
@RunWith(RobolectricTestRunner.class)
public class DataManifestTest {
    private static final String HASH = "ab".repeat(32);

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static String manifest(String cleanup, String files) {
        return "{\"data_id\":\"d1\"" + (cleanup == null ? "" : ",\"cleanup\":[" + cleanup + "]")
                + (files == null ? "" : ",\"files\":[" + files + "]") + "}";
    }

    private static String file(String path, String size, String hash) {
        return "{\"path\":\"" + path + "\",\"size\":" + size + ",\"sha256\":\"" + hash + "\"}";
    }

    private static DataUpdateFailure refused(String json, DataUpdateFailure.Code code) {
        DataUpdateFailure f = assertThrows(DataUpdateFailure.class, () -> DataManifest.parse(json, "d1"));
        assertEquals(code, f.code);
        return f;
    }

    @Test
    public void parsesAndNormalisesAValidList() throws IOException {
        DataManifest m = DataManifest.parse(manifest("{\"id\":\"mods\",\"path\":\"SAMP\\\\ModLoader\\\\old\"}",
                file("data\\\\a.txt", "12", HASH.toUpperCase()) + "," + file("b.txt", "\"30\"", HASH)), "d1");
        assertEquals("data/a.txt", m.files.get(0).path);
        assertEquals(HASH, m.files.get(0).sha256);
        assertEquals(30, m.files.get(1).size);
        assertEquals(42, m.totalBytes);
        assertEquals("SAMP/ModLoader/old", m.cleanup.get(0).path);
    }

    @Test
    public void refusesAnotherDataId() {
        String json = manifest(null, file("a", "1", HASH));
        DataUpdateFailure f = refused(json.replace("d1", "d2"), DataUpdateFailure.Code.MANIFEST_VERSION);
        assertEquals("data_id esperado: d1\ndata_id recebido: d2", f.detail);
        f = assertThrows(DataUpdateFailure.class, () -> DataManifest.parse(json.replace("\"data_id\":\"d1\",", ""), ""));
        assertEquals(DataUpdateFailure.Code.MANIFEST_VERSION, f.code);
        assertEquals("data_id esperado: \ndata_id recebido: <ausente>", f.detail);
    }

    @Test
    public void refusesBadFileEntries() {
        String ok = file("a.txt", "1", HASH);
        refused(manifest(null, null), DataUpdateFailure.Code.MANIFEST_INVALID);
        refused(manifest(null, ""), DataUpdateFailure.Code.MANIFEST_INVALID);
        assertEquals("Local: entrada 2", refused(manifest(null, ok + "," + file("../x", "1", HASH)), DataUpdateFailure.Code.MANIFEST_INVALID).detail);
        DataUpdateFailure f = refused(manifest(null, file("b.txt", "-1", HASH)), DataUpdateFailure.Code.MANIFEST_INVALID);
        assertEquals("Local: b.txt", f.detail);
        assertEquals("A lista de arquivos recebida é inválida.", f.getMessage());
        refused(manifest(null, file("b.txt", "1.5", HASH)), DataUpdateFailure.Code.MANIFEST_INVALID);
        refused(manifest(null, file("b.txt", "1", "ab".repeat(31))), DataUpdateFailure.Code.MANIFEST_INVALID);
        assertEquals("Local: A.TXT", refused(manifest(null, ok + "," + file("A.TXT", "1", HASH)), DataUpdateFailure.Code.MANIFEST_INVALID).detail);
        // Too long for a long, and a total that overflows: read errors, not silent wrap-around.
        String max = String.valueOf(Long.MAX_VALUE);
        for (String files : new String[] {file("b.txt", "\"99999999999999999999\"", HASH),
                file("b.txt", max, HASH) + "," + file("c.txt", max, HASH)}) {
            assertEquals("Não foi possível ler a lista de arquivos recebida.",
                    refused(manifest(null, files), DataUpdateFailure.Code.MANIFEST_INVALID).getMessage());
        }
    }

    @Test
    public void refusesBadCleanupEntries() {
        String ok = file("a.txt", "1", HASH);
        String[] bad = {
                "{\"id\":\"bad id\",\"path\":\"SAMP/modloader/x\"}",
                "{\"id\":\"m\",\"path\":\"SAMP/other\"}",
                "{\"id\":\"m\",\"path\":\"SAMP/modloader\"}",
                "{\"id\":\"mod_a\",\"path\":\"SAMP/modloader/x\"},{\"id\":\"Mod_A\",\"path\":\"SAMP/modloader/y\"}",
        };
        for (String c : bad) {
            DataUpdateFailure f = refused(manifest(c, ok), DataUpdateFailure.Code.MANIFEST_INVALID);
            assertEquals(c, c.contains("Mod_A") ? "Local: cleanup 2" : "Local: cleanup 1", f.detail);
        }
        String many = String.join(",", java.util.Collections.nCopies(1001, "{}"));
        assertEquals("Quantidade de limpezas: 1001", refused(manifest(many, ok), DataUpdateFailure.Code.MANIFEST_INVALID).detail);
    }

    @Test
    public void normalisesBackslashesAndRefusesUnsafePaths() throws IOException {
        assertEquals("mods/a.txt", DataManifest.normalizePath("mods\\a.txt"));
        for (String raw : new String[] {null, "", "/etc/x", "\\x", "C:x", "a\u0001b", "../x", "a/../b", "./a", "a//b", "a/"}) {
            assertThrows(String.valueOf(raw), IOException.class, () -> DataManifest.normalizePath(raw));
        }
    }

    @Test
    public void destinationsStayInsideTheRoot() throws IOException {
        File root = tmp.newFolder("game");
        File outside = tmp.newFolder("outside");
        DataManifest.Entry inside = new DataManifest.Entry("data/a.txt", 1, HASH);
        assertEquals(new File(root, "data/a.txt"), inside.destination(root));
        // normalizePath passes these texts; only canonical resolution sees the links leave the root.
        Files.createSymbolicLink(new File(root, "link").toPath(), outside.toPath());
        new File(root, "SAMP").mkdir();
        Files.createSymbolicLink(new File(root, "SAMP/modloader").toPath(), outside.toPath());
        assertThrows(IOException.class, () -> new DataManifest.Entry("link/a.txt", 1, HASH).destination(root));
        assertThrows(IOException.class, () -> new DataManifest.Cleanup("m", "SAMP/modloader/old").destination(root));
    }
}
