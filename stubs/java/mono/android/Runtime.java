/*
 * Stand-in for the Xamarin (.NET for Android) runtime, a host that isn't here: register() binds a
 * Java peer class to its managed type. This one records each registration so that a run can read
 * it back; the n_* natives of the peers stay unbound.
 */
package mono.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Runtime {
    public static final class Registration {
        public final String managedType;

        Registration(String managedType) {
            this.managedType = managedType;
        }
    }

    private static final Map<Class<?>, Registration> registrations = new ConcurrentHashMap<>();

    private Runtime() {
    }

    public static void register(String managedType, Class<?> javaClass, String methods) {
        registrations.put(javaClass, new Registration(managedType));
    }

    public static Registration registrationOf(Class<?> javaClass) {
        return registrations.get(javaClass);
    }
}
