/*
 * Bound service that creates a PcaAuthenticator when the service is created and returns that
 * authenticator's binder to every client that binds.
 */
package com.mivalin.nemofive.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {

    private PcaAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new PcaAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent i) {
        return mAuthenticator.getIBinder();
    }

}
