/*
 * Forwards each Foreground.Listener callback to a matching native method that is bound on the
 * managed side of the mono runtime. The static block registers the method table when the class
 * loads, and the constructor activates the managed counterpart. refList keeps objects passed to
 * monodroidAddReference reachable until they are cleared.
 */
package mono.com.renvevex.lime.hlsdk.misc;

public class Foreground_ListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.renvevex.lime.hlsdk.misc.Foreground.Listener
{
	public static final String __md_methods;
	static {
		// Each line pairs a native method and its JNI signature (()V for the void callbacks, ()Z
		// for the boolean one) with a handler name and a managed type.
		__md_methods = 
			"n_onBecameBackground:()V:GetOnBecameBackgroundHandler:TorvaTor.SDK.Android.Binding.Foreground/IListenerInvoker, HLSDK.Android.Binding.Core\n" +
			"n_onBecameForeground:()V:GetOnBecameForegroundHandler:TorvaTor.SDK.Android.Binding.Foreground/IListenerInvoker, HLSDK.Android.Binding.Core\n" +
			"n_shouldAutoRemove:()Z:GetShouldAutoRemoveHandler:TorvaTor.SDK.Android.Binding.Foreground/IListenerInvoker, HLSDK.Android.Binding.Core\n" +
			"";
		mono.android.Runtime.register ("TorvaTor.SDK.Android.Binding.Foreground+IListenerImplementor, HLSDK.Android.Binding.Core", Foreground_ListenerImplementor.class, __md_methods);
	}

	public Foreground_ListenerImplementor ()
	{
		// Only a direct instance activates the managed type here, with an empty signature and no
		// arguments; a subclass skips this call.
		if (getClass () == Foreground_ListenerImplementor.class)
			mono.android.TypeManager.Activate ("TorvaTor.SDK.Android.Binding.Foreground+IListenerImplementor, HLSDK.Android.Binding.Core", "", this, new java.lang.Object[] {  });
	}


	public void onBecameBackground ()
	{
		n_onBecameBackground ();
	}

	private native void n_onBecameBackground ();


	public void onBecameForeground ()
	{
		n_onBecameForeground ();
	}

	private native void n_onBecameForeground ();


	public boolean shouldAutoRemove ()
	{
		return n_shouldAutoRemove ();
	}

	private native boolean n_shouldAutoRemove ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on first use, and clearing it keeps the empty list allocated.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
