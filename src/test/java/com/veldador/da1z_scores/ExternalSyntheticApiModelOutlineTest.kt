/*
 * Runs under Robolectric and checks four calls through the imported bridge class against platform
 * objects: the class of the first result, the activity's back dispatcher, a view's autofill
 * setting after the call, and the parent of a returned class loader.
 */
package com.veldador.da1z_scores

import android.media.ImageReader
import android.view.View
import com.google.android.gms.common.util.`zzc$$ExternalSyntheticApiModelOutline0` as Bridge
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExternalSyntheticApiModelOutlineTest {
    @Test
    fun bridgesReturnWhatTheyWrapAtSdk35() {
        assertEquals(ImageReader.Builder::class.java, Bridge.m(640, 480).javaClass)
        val activity = Host.start()
        assertSame(activity.onBackInvokedDispatcher, Bridge.m(activity))
        val view = FlutterView(activity)
        // This call's return value is not checked; its effect is read back from the view on the
        // next line.
        Bridge.m(view, View.IMPORTANT_FOR_AUTOFILL_NO)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, view.importantForAutofill)
        val parent = javaClass.classLoader
        assertSame(parent, Bridge.m("", parent).parent)
    }
}
