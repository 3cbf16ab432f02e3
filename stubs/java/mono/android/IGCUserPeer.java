/*
 * Stand-in for the Xamarin (.NET for Android) runtime's IGCUserPeer: the interface every Java peer
 * of a managed object implements. Not the runtime's code.
 */
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
