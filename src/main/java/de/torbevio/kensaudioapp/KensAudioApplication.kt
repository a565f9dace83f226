package de.torbevio.kensaudioapp

import android.app.Application

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class KensAudioApplication : Application() {
    lateinit var container: AppContainer
        private set

    /** The start-up cleanup below. It deletes audio files that no row names, so an import that runs
     *  alongside it can lose its copy; tests wait for it before they import. */
    lateinit var startupCleanup: Job
        private set

    override fun onCreate() {
        super.onCreate()
        // Must be assigned before the cleanup coroutine starts, because it reads container.
        container = AppContainer(this)
        // Clean up interrupted imports and restores; a failure of one step does not stop the other
        startupCleanup = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // runCatching swallows each exception, so a failing cleanup never crashes app startup.
            runCatching { container.audioRepository.cleanupInterruptedImports() }
            runCatching { container.backupRepository.cleanupInterruptedRestores() }
        }
    }
}
