/*
 * Host-side stand-in for the sign-in service's refusals: a Robolectric shadow of the Firebase Auth stand-in that,
 * while the run has set a failure (a network error, a disabled account), answers signInWithCredential with it as
 * the service would. Otherwise the stand-in signs in as usual.
 */
package com.zalrolio.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@DoNotInstrument
@Implements(FirebaseAuth.class)
public class ShadowFirebaseAuth {
    /** The service's answer to the next sign-ins; null signs in. */
    public static volatile Exception failure;

    @RealObject
    private FirebaseAuth real;

    @Implementation
    protected Task<AuthResult> signInWithCredential(AuthCredential credential) {
        Exception refused = failure;
        if (refused != null) return Tasks.forException(refused);
        return reflector(Original.class, real).signInWithCredential(credential);
    }

    @ForType(FirebaseAuth.class)
    interface Original {
        @Direct
        Task<AuthResult> signInWithCredential(AuthCredential credential);
    }
}
