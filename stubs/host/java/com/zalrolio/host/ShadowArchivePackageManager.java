/*
 * Host side (Robolectric as the device): the package manager's signer checks. Robolectric parses an APK's
 * manifest but cannot collect its signatures on this JVM, and has no hasSigningCertificate. Here an archive's
 * signers come from its JAR (v1) signature, which java.util.jar verifies entry by entry (an unsigned or
 * altered entry gives no signers, so no PackageInfo); hasSigningCertificate compares a certificate with the
 * installed package's signers.
 */
package com.zalrolio.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
    private static final int CERTIFICATES = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~CERTIFICATES);
        if (info == null || (flags & CERTIFICATES) == 0) return info;
        List<Signature> signers = jarSigners(path);
        if (signers.isEmpty()) return null;
        info.signatures = signers.toArray(new Signature[0]);
        info.signingInfo = signingInfo(info.signatures);
        return info;
    }

    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) {
        try {
            SigningInfo installed = getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            if (installed == null || type != PackageManager.CERT_INPUT_RAW_X509) return false;
            Signature[] known = installed.hasMultipleSigners()
                    ? installed.getApkContentsSigners() : installed.getSigningCertificateHistory();
            return Arrays.asList(known).contains(new Signature(certificate));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Signing information as the device holds it for a package signed by these signers. */
    public static SigningInfo signingInfo(Signature[] signers) {
        SigningInfo info = new SigningInfo();
        Shadows.shadowOf(info).setSignatures(signers);
        return info;
    }

    /** The certificates that sign every entry of the archive; none when any entry is unsigned or altered. */
    private static List<Signature> jarSigners(String path) {
        List<Signature> signers = new ArrayList<>();
        try (JarFile jar = new JarFile(path, true)) {
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // reading to the end checks the entry's digest
                    }
                }
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null) return Collections.emptyList();
                List<Signature> entrySigners = new ArrayList<>();
                for (Certificate certificate : certificates) entrySigners.add(new Signature(certificate.getEncoded()));
                if (!signers.isEmpty() && !signers.equals(entrySigners)) return Collections.emptyList();
                signers = entrySigners;
            }
        } catch (Exception e) {
            return Collections.emptyList();
        }
        return signers;
    }
}
