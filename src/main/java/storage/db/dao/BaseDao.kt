/*
 * Gives each DAO the shared database helper and a coroutine scope on Dispatchers.IO under a
 * SupervisorJob, so a failed call does not cancel the others.
 */
package storage.db.dao

import app.core.CordialApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import storage.db.CordialSdkDbHelper
import kotlin.coroutines.CoroutineContext

abstract class BaseDao : CoroutineScope {

    private var job: Job
    internal var dbHelper: CordialSdkDbHelper

    init {
        job = SupervisorJob()

        dbHelper = (CordialSdkDbHelper.getInstance(
            CordialApi.init().appContext
        ))
    }

    fun doAsyncDbCall(dbCall: suspend (() -> Unit)) {
        // A cancelled job also counts as completed, so it is replaced before launching.
        if (job.isCompleted) {
            job = SupervisorJob()
        }

        launch { dbCall() }
    }

    fun getDbHelper(): CordialSdkDbHelper {
        return dbHelper
    }

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO
}
