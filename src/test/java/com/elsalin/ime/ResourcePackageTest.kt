package com.elsalin.ime

import android.app.Application
import org.junit.Assert.assertEquals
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
}
