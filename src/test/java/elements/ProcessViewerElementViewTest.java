/*
 * Checks that constructing ProcessViewerElementView registers the class under its managed type
 * name and records an activation. The activation carries the constructor's parameter types as a
 * signature string and its arguments in order. An anonymous subclass records no activation for
 * that type.
 */
package elements;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.AttributeSet;

import mono.android.Runtime;
import mono.android.TypeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** M1: the Java peer registers with the Mono runtime and activates its managed type. */
@RunWith(RobolectricTestRunner.class)
public class ProcessViewerElementViewTest {

    /**
     * The managed type name followed by its assembly, expected in both the registration and the
     * activation.
     */
    private static final String MANAGED_TYPE =
            "Ifs.Uma.Framework.UI.Elements.ProcessViewerElementView, Ifs.Uma.Framework.Android";

    @Test
    public void constructingActivatesTheManagedTypeWithTheConstructorsSignature() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet().build();

        ProcessViewerElementView view = new ProcessViewerElementView(context, attrs, 7);

        assertEquals(MANAGED_TYPE, Runtime.registrationOf(ProcessViewerElementView.class).managedType);
        TypeManager.Activation activation = TypeManager.activationOf(view);
        assertEquals(MANAGED_TYPE, activation.managedType);
        // One entry per constructor parameter, separated by colons, each a managed type followed
        // by its assembly.
        assertEquals("Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib",
                activation.signature);
        assertArrayEquals(new Object[] {context, attrs, 7}, activation.args);
    }

    @Test
    public void aSubclassIsNotActivatedAsThisManagedType() {
        // The braces make an anonymous subclass, whose class differs from
        // ProcessViewerElementView.
        ProcessViewerElementView view =
                new ProcessViewerElementView(RuntimeEnvironment.getApplication()) { };

        assertNull(TypeManager.activationOf(view));
    }
}
