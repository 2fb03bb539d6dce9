/*
 * Implements GoogleSignInApi by forwarding each call to zzg. The sign-in intent is built from the
 * client's context and the GoogleSignInOptions returned by zzk on the client registered under
 * Auth.zzh. Sign-out passes the client and its context along with false, and the sign-in result is
 * read back from the returned Intent.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class zze implements GoogleSignInApi {
   public final Intent getSignInIntent(GoogleApiClient client) {
      Context context = client.getContext();
      GoogleSignInOptions options = zzc(client);
      return zzg.zzc(context, options);
   }

   public final PendingResult<Status> signOut(GoogleApiClient client) {
      Context context = client.getContext();
      return zzg.zzc(client, context, false);
   }

   public final GoogleSignInResult getSignInResultFromIntent(Intent intent) {
      return zzg.getSignInResultFromIntent(intent);
   }

   private static GoogleSignInOptions zzc(GoogleApiClient client) {
      return client.getClient(Auth.zzh).zzk();
   }
}
