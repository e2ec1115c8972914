/*
 * STAND-IN for the part of the host that Robolectric lacks when it reads an APK's signatures:
 * getPackageArchiveInfo with GET_SIGNING_CERTIFICATES needs the incremental-file check answered
 * (IncrementalManager), and SigningInfo then falls back to the signing details that the parser
 * read (SigningInfo). Registered in robolectric.properties.
 */
package de.veltalor.android.stubs;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.incremental.IncrementalManager;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;

public final class ArchiveSigningShadows {
  private ArchiveSigningShadows() { }

  @Implements(value = IncrementalManager.class, isInAndroidSdk = false)
  public static class Incremental {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor descriptor) { return true; }
  }

  @Implements(SigningInfo.class)
  public static class Signing extends ShadowSigningInfo {
    @RealObject private SigningInfo real;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
      Signature[] set = super.getApkContentsSigners();
      return set != null || real.getSigningDetails() == null ? set : real.getSigningDetails().getSignatures();
    }
  }
}
