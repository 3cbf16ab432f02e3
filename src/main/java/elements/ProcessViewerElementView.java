/*
 * A LinearLayout that stands on the Java side for a managed .NET view type. It registers itself
 * with the Mono runtime when the class loads, and it activates its managed counterpart when
 * constructed. Each constructor first passes its arguments to the matching LinearLayout super
 * constructor and then hands them to TypeManager.Activate. The reference list lets the runtime
 * attach Java objects to this view so they stay reachable while the view does.
 */
package elements;

public class ProcessViewerElementView
	extends android.widget.LinearLayout
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// The method table is empty, so no Java callback on this view is routed to managed code.
		__md_methods = 
			"";
		// Registration happens once, in the static initializer, so it is done before any
		// constructor can call Activate.
		mono.android.Runtime.register ("Ifs.Uma.Framework.UI.Elements.ProcessViewerElementView, Ifs.Uma.Framework.Android", ProcessViewerElementView.class, __md_methods);
	}


	public ProcessViewerElementView (android.content.Context p0)
	{
		super (p0);
		// Activation runs only when the instance is exactly this class; a subclass instance skips
		// this call.
		if (getClass () == ProcessViewerElementView.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Elements.ProcessViewerElementView, Ifs.Uma.Framework.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { p0 });
	}


	public ProcessViewerElementView (android.content.Context p0, android.util.AttributeSet p1)
	{
		super (p0, p1);
		// The signature string lists the managed parameter types, separated by colons, in the same
		// order as the Object array that follows.
		if (getClass () == ProcessViewerElementView.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Elements.ProcessViewerElementView, Ifs.Uma.Framework.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { p0, p1 });
	}


	public ProcessViewerElementView (android.content.Context p0, android.util.AttributeSet p1, int p2)
	{
		super (p0, p1, p2);
		if (getClass () == ProcessViewerElementView.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Elements.ProcessViewerElementView, Ifs.Uma.Framework.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1, p2 });
	}


	public ProcessViewerElementView (android.content.Context p0, android.util.AttributeSet p1, int p2, int p3)
	{
		super (p0, p1, p2, p3);
		if (getClass () == ProcessViewerElementView.class)
			mono.android.TypeManager.Activate ("Ifs.Uma.Framework.UI.Elements.ProcessViewerElementView, Ifs.Uma.Framework.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib:System.Int32, mscorlib", this, new java.lang.Object[] { p0, p1, p2, p3 });
	}

	/**
	 * Starts as null and is created on the first add, so a view that never receives a reference
	 * allocates no list.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it, so later adds reuse it.
		if (refList != null)
			refList.clear ();
	}
}
