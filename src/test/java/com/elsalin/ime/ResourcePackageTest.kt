/*
 * Uses Robolectric to check that the packaged resources and manifest match the code. Strings
 * resolve through the R ids compiled into the app. Every declared service, activity and provider,
 * and the application class, loads by name. The inference service resolves to the separate
 * :local_ai process.
 */
package com.elsalin.ime

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import com.elsalin.ime.localai.LocalAiInferenceService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcePackageTest {
    @Test
    fun readsStringsThroughTheCommittedRIds() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("TypeFree", context.getString(R.string.app_name))
        assertEquals("Clear", context.getString(R.string.action_clear))
    }

    @Test
    fun manifestComponentsResolveToClassesThatLoad() {
        val context = RuntimeEnvironment.getApplication()
        val pm = context.packageManager
        val info = pm.getPackageInfo(
            context.packageName,
            PackageManager.GET_SERVICES or PackageManager.GET_ACTIVITIES or PackageManager.GET_PROVIDERS
        )
        // The !! calls rely on the component flags requested above; Class.forName then throws,
        // failing the test, for any manifest name without a loadable class.
        val names = info.services!!.map { it.name } + info.activities!!.map { it.name } +
            info.providers!!.map { it.name } + info.applicationInfo!!.className
        // The manifest is expected to declare exactly four services.
        assertEquals(4, info.services!!.size)
        names.forEach { Class.forName(it) }
        // LocalAiServiceClient binds the :local_ai process with this intent.
        val resolved = pm.resolveService(Intent(context, LocalAiInferenceService::class.java), 0)
        assertNotNull(resolved)
        assertEquals("com.elsalin.ime:local_ai", resolved!!.serviceInfo.processName)
    }
}
