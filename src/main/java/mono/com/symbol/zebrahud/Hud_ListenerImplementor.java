/*
 * A Java implementation of Hud.Listener that forwards each callback to managed code. The static
 * block registers the class with the Mono runtime. Its method table has four entries, one per
 * line, each naming a native method, its JNI signature and the managed handler that binds to it.
 * Each public callback passes its argument unchanged to the matching native method. The
 * constructor activates the managed counterpart only for exact instances of this class.
 */
package mono.com.symbol.zebrahud;

public class Hud_ListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.symbol.zebrahud.Hud.Listener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCameraImage:(Landroid/graphics/Bitmap;)V:GetOnCameraImage_Landroid_graphics_Bitmap_Handler:Symbol.Zebrahud.Hud/IListenerInvoker, HLSDK.Android.Binding.Zebra\n" +
			"n_onCameraImageRawJpeg:([B)V:GetOnCameraImageRawJpeg_arrayBHandler:Symbol.Zebrahud.Hud/IListenerInvoker, HLSDK.Android.Binding.Zebra\n" +
			"n_onConnected:(Z)V:GetOnConnected_ZHandler:Symbol.Zebrahud.Hud/IListenerInvoker, HLSDK.Android.Binding.Zebra\n" +
			"n_onImageUpdated:([B)V:GetOnImageUpdated_arrayBHandler:Symbol.Zebrahud.Hud/IListenerInvoker, HLSDK.Android.Binding.Zebra\n" +
			"";
		mono.android.Runtime.register ("Symbol.Zebrahud.Hud+IListenerImplementor, HLSDK.Android.Binding.Zebra", Hud_ListenerImplementor.class, __md_methods);
	}


	public Hud_ListenerImplementor ()
	{
		super ();
		// The empty signature string and empty argument array match the parameterless constructor.
		if (getClass () == Hud_ListenerImplementor.class)
			mono.android.TypeManager.Activate ("Symbol.Zebrahud.Hud+IListenerImplementor, HLSDK.Android.Binding.Zebra", "", this, new java.lang.Object[] {  });
	}


	public void onCameraImage (android.graphics.Bitmap p0)
	{
		n_onCameraImage (p0);
	}

	private native void n_onCameraImage (android.graphics.Bitmap p0);


	public void onCameraImageRawJpeg (byte[] p0)
	{
		n_onCameraImageRawJpeg (p0);
	}

	private native void n_onCameraImageRawJpeg (byte[] p0);


	public void onConnected (boolean p0)
	{
		// The connection state arrives as a primitive boolean, matching the (Z)V signature in the
		// table.
		n_onConnected (p0);
	}

	private native void n_onConnected (boolean p0);


	public void onImageUpdated (byte[] p0)
	{
		n_onImageUpdated (p0);
	}

	private native void n_onImageUpdated (byte[] p0);

	private java.util.ArrayList refList;
	/**
	 * Lazily creates the list, so references are held only once the runtime adds one.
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
