/*
 * Stand-in for the device's part of reading an APK's signers, which Robolectric cannot do here:
 * its parser gives no package info when GET_SIGNING_CERTIFICATES is asked for. The archive is
 * parsed without that flag, and its signers are read from its JAR (v1) signature, which must cover
 * every entry with the same certificates; an archive that fails this check gives null, as an
 * unsigned or tampered APK does on a device.
 */
package xyz.telsalio.tongpin.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageArchives extends ShadowApplicationPackageManager {
    @Override
    @Implementation
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path,
                flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
        try {
            List<Signature> signers = signers(path);
            if (signers == null) return null;
            info.signingInfo = new SigningInfo();
            Shadows.shadowOf(info.signingInfo).setSignatures(signers.toArray(new Signature[0]));
            return info;
        } catch (IOException | GeneralSecurityException | SecurityException unsigned) {
            return null;
        }
    }

    /** The certificates that sign every entry, or null when an entry is unsigned or differs. */
    private static List<Signature> signers(String path)
            throws IOException, GeneralSecurityException {
        List<Signature> signers = null;
        try (JarFile jar = new JarFile(path, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Certificates are known only once the entry has been read and its digest checked.
                try (InputStream input = jar.getInputStream(entry)) {
                    input.readAllBytes();
                }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null) return null;
                List<Signature> entrySigners = new ArrayList<>();
                for (Certificate certificate : certificates) {
                    entrySigners.add(new Signature(certificate.getEncoded()));
                }
                if (signers != null && !signers.equals(entrySigners)) return null;
                signers = entrySigners;
            }
        }
        return signers;
    }
}
