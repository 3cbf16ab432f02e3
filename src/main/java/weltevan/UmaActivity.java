/*
 * Routes an AppCompat activity's lifecycle, menu, fragment-attach and navigation-drawer callbacks
 * into a managed activity through the Mono runtime. Each override calls a private native
 * counterpart and returns its boolean where the framework expects one; none of them calls the
 * superclass method directly. The static initializer registers the method table when the class
 * loads, before the framework can construct the activity. The two constructors activate the
 * managed peer with matching argument signatures, and refList keeps runtime-supplied objects
 * reachable for the peer's lifetime.
 */
package weltevan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import mono.android.IGCUserPeer;
import mono.android.TypeManager;

public class UmaActivity extends AppCompatActivity implements IGCUserPeer, NavigationView.OnNavigationItemSelectedListener {
    /**
     * Each newline-separated entry binds one native method, by name and JNI signature, to a
     * handler getter. Only the navigation entry also names an invoker type and assembly, because
     * it comes from the Material NavigationView listener interface rather than the activity base
     * class.
     */
    public static final String __md_methods = "n_onAttachFragment:(Landroidx/fragment/app/Fragment;)V:GetOnAttachFragment_Landroidx_fragment_app_Fragment_Handler\nn_onActivityResult:(IILandroid/content/Intent;)V:GetOnActivityResult_IILandroid_content_Intent_Handler\nn_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\nn_setContentView:(I)V:GetSetContentView_IHandler\nn_onResume:()V:GetOnResumeHandler\nn_onPause:()V:GetOnPauseHandler\nn_onBackPressed:()V:GetOnBackPressedHandler\nn_onCreateOptionsMenu:(Landroid/view/Menu;)Z:GetOnCreateOptionsMenu_Landroid_view_Menu_Handler\nn_onPrepareOptionsMenu:(Landroid/view/Menu;)Z:GetOnPrepareOptionsMenu_Landroid_view_Menu_Handler\nn_onOptionsItemSelected:(Landroid/view/MenuItem;)Z:GetOnOptionsItemSelected_Landroid_view_MenuItem_Handler\nn_onNavigationItemSelected:(Landroid/view/MenuItem;)Z:GetOnNavigationItemSelected_Landroid_view_MenuItem_Handler:Google.Android.Material.Navigation.NavigationView/IOnNavigationItemSelectedListenerInvoker, Xamarin.Google.Android.Material\n";
    private ArrayList refList;

    private native void n_onActivityResult(int i, int i2, Intent intent);

    private native void n_onAttachFragment(Fragment fragment);

    private native void n_onBackPressed();

    private native void n_onCreate(Bundle bundle);

    private native boolean n_onCreateOptionsMenu(Menu menu);

    private native boolean n_onNavigationItemSelected(MenuItem menuItem);

    private native boolean n_onOptionsItemSelected(MenuItem menuItem);

    private native void n_onPause();

    private native boolean n_onPrepareOptionsMenu(Menu menu);

    private native void n_onResume();

    private native void n_setContentView(int i);

    // Registers the native method bindings with the Mono runtime.
    static {
        mono.android.Runtime.register("Ifs.Uma.UI.Controls.UmaActivity, Ifs.Uma.UI.Android", UmaActivity.class, __md_methods);
    }

    public UmaActivity() {
        if (getClass() == UmaActivity.class) {
            TypeManager.Activate("Ifs.Uma.UI.Controls.UmaActivity, Ifs.Uma.UI.Android", "", this, new Object[0]);
        }
    }

    /**
     * Passes the layout id to the AppCompatActivity constructor first. It then activates the
     * managed peer with the same value boxed and described as a managed Int32, so the managed side
     * receives it as well.
     */
    public UmaActivity(int i) {
        super(i);
        if (getClass() == UmaActivity.class) {
            TypeManager.Activate("Ifs.Uma.UI.Controls.UmaActivity, Ifs.Uma.UI.Android", "System.Int32, mscorlib", this, new Object[]{Integer.valueOf(i)});
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        n_onAttachFragment(fragment);
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        n_onActivityResult(i, i2, intent);
    }

    /**
     * The bundle is passed on as received: it is null on a first launch and holds saved state when
     * the activity is re-created.
     */
    @Override
    public void onCreate(Bundle bundle) {
        n_onCreate(bundle);
    }

    @Override
    public void setContentView(int i) {
        // Only the resource-id overload is routed; the View-based setContentView overloads are
        // inherited unchanged.
        n_setContentView(i);
    }

    @Override
    public void onResume() {
        n_onResume();
    }

    @Override
    public void onPause() {
        n_onPause();
    }

    @Override
    public void onBackPressed() {
        n_onBackPressed();
    }

    /**
     * The returned boolean decides whether Android shows the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return n_onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return n_onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return n_onOptionsItemSelected(menuItem);
    }

    /**
     * Returning true marks the drawer item as selected, as NavigationView treats this listener's
     * result.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        return n_onNavigationItemSelected(menuItem);
    }

    @Override
    public void monodroidAddReference(Object obj) {
        if (this.refList == null) {
            this.refList = new ArrayList();
        }
        this.refList.add(obj);
    }

    @Override
    public void monodroidClearReferences() {
        ArrayList arrayList = this.refList;
        if (arrayList != null) {
            arrayList.clear();
        }
    }
}
