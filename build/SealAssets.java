/*
 * Build step (process-classes): makes the app's assets folder target/assets from src/main/assets and
 * writes each file of src/main/sealed/ in the format SpcAssets.open reads: u/<sha256 of its name>, a
 * 12-byte nonce, then AES-GCM (name as associated data) over its gzip. The key is the app's own:
 * SpcDataKey for the two data settings, SpcAssetKey for the rest, read from the compiled classes.
 * The sealed files also go into the linked resource APK target/app.ap_, where Robolectric reads assets.
 * Usage: java -cp target/classes build/SealAssets.java
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SealAssets {
    public static void main(String[] args) throws Exception {
        Path out = Paths.get("target/assets");
        copy(Paths.get("src/main/assets"), out);
        Path sealed = Paths.get("src/main/sealed");
        if (!Files.isDirectory(sealed)) return;
        List<Path> files;
        try (Stream<Path> walk = Files.walk(sealed)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        Files.createDirectories(out.resolve("u"));
        SecureRandom random = new SecureRandom();
        FileSystem apk = FileSystems.newFileSystem(Paths.get("target/app.ap_"));
        Files.createDirectories(apk.getPath("assets/u"));
        for (Path file : files) {
            String name = sealed.relativize(file).toString().replace('\\', '/');
            boolean data = name.equals("data_download.json") || name.equals("secure_download.json");
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(Files.readAllBytes(file));
            }
            byte[] nonce = new byte[12];
            random.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(data ? "SpcDataKey" : "SpcAssetKey"), "AES"),
                    new GCMParameterSpec(128, nonce));
            byte[] label = name.getBytes(StandardCharsets.UTF_8);
            cipher.updateAAD(label);
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            result.write(nonce);
            result.write(cipher.doFinal(zipped.toByteArray()));
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(label)) hex.append(String.format("%02x", b));
            Files.write(out.resolve("u").resolve(hex.toString()), result.toByteArray());
            Files.write(apk.getPath("assets/u", hex.toString()), result.toByteArray());
        }
        apk.close();
    }

    private static byte[] key(String holder) throws Exception {
        Field value = Class.forName("com.zalrolio.online." + holder).getDeclaredField("VALUE");
        value.setAccessible(true);
        return (byte[]) value.get(null);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
