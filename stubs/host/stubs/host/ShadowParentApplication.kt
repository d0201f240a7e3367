// Part of the device stand-in (see AppHost.kt): Android creates an app's manifest content
// providers (here androidx.startup's, which initialises WorkManager) before Application.onCreate;
// Robolectric creates them only when first resolved. This makes the app start in Android's order.
// robolectric.properties applies it.
package stubs.host

import com.teltara.parentapp.ParentApplication
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(ParentApplication::class)
class ShadowParentApplication : ShadowApplication() {
    @RealObject
    private lateinit var real: ParentApplication

    @Implementation
    protected fun onCreate() {
        real.contentResolver.acquireContentProviderClient("${real.packageName}.androidx-startup")?.close()
        reflector(Direct::class.java, real).onCreate()
    }

    @ForType(ParentApplication::class)
    private interface Direct {
        @org.robolectric.util.reflector.Direct
        fun onCreate()
    }
}
