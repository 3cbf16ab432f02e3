/*
 * A Java implementation of ZebraHud.ImuListener that forwards its single callback, onImuData, to
 * managed code through a native method bound by the Mono runtime. The one-entry method table
 * registered at class load links n_onImuData and its signature to the managed handler. The
 * constructor activates the managed counterpart only for exact instances of this class.
 */
package mono.com.symbol.zebrahud;

public class ZebraHud_ImuListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.symbol.zebrahud.ZebraHud.ImuListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onImuData:(Lcom/symbol/zebrahud/ImuData;)V:GetOnImuData_Lcom_symbol_zebrahud_ImuData_Handler:Symbol.Zebrahud.ZebraHud/IImuListenerInvoker, HLSDK.Android.Binding.Zebra\n" +
			"";
		mono.android.Runtime.register ("Symbol.Zebrahud.ZebraHud+IImuListenerImplementor, HLSDK.Android.Binding.Zebra", ZebraHud_ImuListenerImplementor.class, __md_methods);
	}


	public ZebraHud_ImuListenerImplementor ()
	{
		super ();
		if (getClass () == ZebraHud_ImuListenerImplementor.class)
			mono.android.TypeManager.Activate ("Symbol.Zebrahud.ZebraHud+IImuListenerImplementor, HLSDK.Android.Binding.Zebra", "", this, new java.lang.Object[] {  });
	}


	public void onImuData (com.symbol.zebrahud.ImuData p0)
	{
		// The ImuData object is handed on as is, with no copy or check.
		n_onImuData (p0);
	}

	private native void n_onImuData (com.symbol.zebrahud.ImuData p0);

	private java.util.ArrayList refList;
	/**
	 * The list is created on the first call and keeps each added object reachable until cleared.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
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
