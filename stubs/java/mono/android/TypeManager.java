/*
 * Stand-in for the Xamarin (.NET for Android) runtime's TypeManager, a host that isn't here:
 * Activate() creates the managed peer of a Java object with the constructor whose managed
 * signature is given. This one records each activation so that a run can read it back.
 */
package mono.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TypeManager {
    public static final class Activation {
        public final String managedType;
        public final String signature;
        final Object instance;
        public final Object[] args;

        Activation(String managedType, String signature, Object instance, Object[] args) {
            this.managedType = managedType;
            this.signature = signature;
            this.instance = instance;
            this.args = args;
        }
    }

    private static final List<Activation> activations = new CopyOnWriteArrayList<>();

    private TypeManager() {
    }

    public static void Activate(String managedType, String signature, Object instance, Object[] args) {
        activations.add(new Activation(managedType, signature, instance, args));
    }

    public static Activation activationOf(Object instance) {
        for (Activation activation : activations) {
            if (activation.instance == instance) {
                return activation;
            }
        }
        return null;
    }
}
