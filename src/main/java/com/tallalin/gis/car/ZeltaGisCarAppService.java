package com.tallalin.gis.car;

import androidx.annotation.NonNull;
import androidx.car.app.CarAppService;
import androidx.car.app.Session;
import androidx.car.app.validation.HostValidator;

/**
 * The entry point the car host binds: every connection gets a ZeltaGisCarSession.
 */
public class ZeltaGisCarAppService extends CarAppService {

    @NonNull
    @Override
    public HostValidator createHostValidator() {
        // A read-only viewer of the phone's own synced data: any host may connect.
        return HostValidator.ALLOW_ALL_HOSTS_VALIDATOR;
    }

    @NonNull
    @Override
    public Session onCreateSession() {
        return new ZeltaGisCarSession();
    }
}
