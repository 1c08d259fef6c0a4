// Small stand-in for the push service's token source (Google Play services, which Robolectric
// lacks), written for this project: a Firebase component providing FirebaseInstanceIdInternal,
// which FirebaseMessaging uses for getToken() when present. Compiled into the app and registered
// in the manifest's ComponentDiscoveryService.
package com.garvavo.stubs.push;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class StubPushRegistrar implements ComponentRegistrar {
    /** The token this device is given; null makes getToken() fail as it does without the service. */
    public static volatile String token = "stub-push-token";

    @Override
    public List<Component<?>> getComponents() {
        return Collections.singletonList(Component.builder(FirebaseInstanceIdInternal.class)
                .factory(container -> new InstanceId()).build());
    }

    private static class InstanceId implements FirebaseInstanceIdInternal {
        @Override
        public String getId() {
            return "stub-instance";
        }

        @Override
        public String getToken() {
            return token;
        }

        @Override
        public Task<String> getTokenTask() {
            String current = token;
            return current != null ? Tasks.forResult(current) : Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }

        @Override
        public void deleteToken(String senderId, String scope) {
        }

        @Override
        public void addNewTokenListener(NewTokenListener listener) {
        }
    }
}
