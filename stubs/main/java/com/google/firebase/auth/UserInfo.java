/* Stand-in for Firebase Authentication's UserInfo (firebase-auth is not served): one provider's profile. */
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {
    String getUid();

    String getProviderId();

    String getDisplayName();

    Uri getPhotoUrl();
}
