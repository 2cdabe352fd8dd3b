/*
 * Entry point the car host binds to. It decides which hosts may connect, then opens a session
 * whose first and only root screen is DevicesScreen.
 */
package org.quatanor.android.keleshtracker.car;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.CarAppService;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

import org.quatanor.android.keleshtracker.R;

public class KeleshCarAppService extends CarAppService {
    @NonNull
    @Override
    public HostValidator createHostValidator() {
        // FLAG_DEBUGGABLE is set only on debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Compatible with ALL the hosts during development
            return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
        } else {
            // Release builds only accept the hosts in the allow list resource
            return new HostValidator.Builder(getApplicationContext())
                    .addAllowedHosts(R.array.hosts_allowlist_sample)
                    .build();
        }
    }

    @NonNull
    @Override
    public Session onCreateSession() {
        // Each session is created fresh for a host connection.
        return new Session() {
            @NonNull
            @Override
            public Screen onCreateScreen(@Nullable Intent intent) {
                // The screen is the same whatever intent started the session.
                return new DevicesScreen(getCarContext());
            }
        };
    }
}
