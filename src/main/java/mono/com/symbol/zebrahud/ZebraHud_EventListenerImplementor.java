/*
 * A Java implementation of ZebraHud.EventListener with the same shape as Hud_ListenerImplementor:
 * the class registers at load, every callback goes to a native method bound by the Mono runtime,
 * and the managed counterpart is activated in the constructor. The difference is onConnected,
 * which takes a boxed Boolean with JNI signature Ljava/lang/Boolean; rather than a primitive
 * boolean. The table line for that callback must keep that signature. Its four entries name the
 * native methods that back the public callbacks.
 */
package mono.com.symbol.zebrahud;

public class ZebraHud_EventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.symbol.zebrahud.ZebraHud.EventListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCameraImage:(Landroid/graphics/Bitmap;)V:GetOnCameraImage_Landroid_graphics_Bitmap_Handler:Symbol.Zebrahud.ZebraHud/IEventListenerInvoker, HLSDK.Android.Binding.Zebra\n" +
			"n_onCameraImageRawJpeg:([B)V:GetOnCameraImageRawJpeg_arrayBHandler:Symbol.Zebrahud.ZebraHud/IEventListenerInvoker, HLSDK.Android.Binding.Zebra\n" +
			"n_onConnected:(Ljava/lang/Boolean;)V:GetOnConnected_Ljava_lang_Boolean_Handler:Symbol.Zebrahud.ZebraHud/IEventListenerInvoker, HLSDK.Android.Binding.Zebra\n" +
			"n_onImageUpdated:([B)V:GetOnImageUpdated_arrayBHandler:Symbol.Zebrahud.ZebraHud/IEventListenerInvoker, HLSDK.Android.Binding.Zebra\n" +
			"";
		mono.android.Runtime.register ("Symbol.Zebrahud.ZebraHud+IEventListenerImplementor, HLSDK.Android.Binding.Zebra", ZebraHud_EventListenerImplementor.class, __md_methods);
	}


	public ZebraHud_EventListenerImplementor ()
	{
		super ();
		// Activation happens only for exact instances of this class, not for subclasses.
		if (getClass () == ZebraHud_EventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Symbol.Zebrahud.ZebraHud+IEventListenerImplementor, HLSDK.Android.Binding.Zebra", "", this, new java.lang.Object[] {  });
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


	public void onConnected (java.lang.Boolean p0)
	{
		// The boxed value is passed on unchanged, including null.
		n_onConnected (p0);
	}

	private native void n_onConnected (java.lang.Boolean p0);


	public void onImageUpdated (byte[] p0)
	{
		n_onImageUpdated (p0);
	}

	private native void n_onImageUpdated (byte[] p0);

	private java.util.ArrayList refList;
	/**
	 * References are held in a list created on first use and emptied by monodroidClearReferences.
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
