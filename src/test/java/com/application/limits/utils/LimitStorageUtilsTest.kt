/*
 * Checks LimitStorageUtils against the Robolectric application: the stored list of limited apps,
 * the single running record, and which package names are ignored.
 */
package com.application.limits.utils

import com.application.limits.app
import com.application.limits.entity.LimitRecord
import com.application.limits.entity.LimitedApp
import com.application.limits.entity.RecordStatus

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LimitStorageUtilsTest {

    @Test
    fun listRules() {
        // The list starts empty, so the equality check at the end sees only what this test saved
        // and changed.
        assertTrue(LimitStorageUtils.getLimitedAppList(app).isEmpty())
        LimitStorageUtils.saveLimitedAppList(app, listOf(LimitedApp("a", true, false), LimitedApp("b", true, false)))
        // A null package name is looked up without throwing and finds nothing.
        assertNull(LimitStorageUtils.queryLimitedApp(app, null))
        LimitStorageUtils.updateLimitedApp(app, "b") { it.forceExit = true }
        // Updating or removing a package that is not in the list changes nothing: the final list
        // holds only "b", with forceExit set by the earlier update and "a" removed.
        LimitStorageUtils.updateLimitedApp(app, "missing") { it.enabled = false }
        LimitStorageUtils.removeLimitedApp(app, "missing")
        LimitStorageUtils.removeLimitedApp(app, "a")
        assertEquals(listOf(LimitedApp("b", true, true)), LimitStorageUtils.getLimitedAppList(app))
    }

    @Test
    fun runningRecordRules() {
        // Terminating when no record is stored must not throw, and it does not create one.
        LimitStorageUtils.terminateRunningRecord(app)
        assertNull(LimitStorageUtils.getRunningRecord(app))
        LimitStorageUtils.setRunningRecord(app, LimitRecord("a", 60000))
        LimitStorageUtils.terminateRunningRecord(app)
        // Terminating keeps the stored record and only changes its status to Ended.
        assertEquals(RecordStatus.Ended, LimitStorageUtils.getRunningRecord(app)!!.status)

        // The empty name, this app's own package and the system UI count as ignored, while a
        // launcher does not.
        assertTrue(listOf("", app.packageName, "com.android.systemui").all { LimitStorageUtils.isIgnoredPackage(it) })
        assertFalse(LimitStorageUtils.isIgnoredPackage("com.android.launcher3"))
    }
}
