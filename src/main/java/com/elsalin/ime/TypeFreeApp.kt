/*
 * Builds the app's process-wide services when the process starts and exposes them through a static
 * instance and read-only properties. onCreate first checks which process it is running in. In the
 * local AI process it runs only that process's setup and returns. Otherwise it builds the
 * repository, AI client, model registry, AI pipeline, Rime data manager and Rime input engine in
 * dependency order, then starts two background jobs on an IO scope: loading the Flypy dictionary
 * and deploying Rime. Atomic flags keep at most one of each job in flight, and a mutex makes loads
 * and reloads publish their dictionaries one at a time.
 */
package com.elsalin.ime

import android.app.Application
import com.elsalin.ime.bubble.TypeFreeBubbleController
import com.elsalin.ime.data.AppRepository
import com.elsalin.ime.ime.engine.RimeDataManager
import com.elsalin.ime.ime.engine.RimeDeploymentState
import com.elsalin.ime.ime.engine.RimeInputEngine
import com.elsalin.ime.ime.flypy.FlypyDictionary
import com.elsalin.ime.localai.LocalAiProcessInit
import com.elsalin.ime.localai.LocalAiServiceClient
import com.elsalin.ime.localai.LocalInferenceEngineBootstrap
import com.elsalin.ime.localai.LocalModelRegistry
import com.elsalin.ime.localai.ProcessUtil
import com.elsalin.ime.network.AiPipelineEngine
import com.elsalin.ime.pro.PrivacyComplianceHelper
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TypeFreeApp : Application() {
    /**
     * The loading and deployment calls are synchronous, so they run on the IO dispatcher; every
     * launch catches its own exceptions, and SupervisorJob keeps one failed child from cancelling
     * the scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val flypyLoading = AtomicBoolean(false)
    private val flypyLoadMutex = Mutex()
    private val rimeDeploying = AtomicBoolean(false)
    /**
     * Holds an empty dictionary until the first load succeeds, so collectors always get a value
     * and should check isLoaded.
     */
    private val _flypyDictionary = MutableStateFlow(FlypyDictionary.empty())
    val flypyDictionary: StateFlow<FlypyDictionary> = _flypyDictionary.asStateFlow()

    override fun onCreate() {
        super.onCreate()
        // Set before the process check, so the instance is available in both kinds of process.
        instance = this

        if (ProcessUtil.isLocalAiProcess(this)) {
            // 当前进程是本地 AI 服务进程——只做该进程所需的初始化
            LocalAiProcessInit.init(this)
            // Returning here leaves every lateinit service below unassigned in this process, and
            // reading one throws UninitializedPropertyAccessException.
            return
        }

        // 主 UI / IME 进程：完整初始化
        LocalInferenceEngineBootstrap.initialize(this)
        // The repository comes first because the input engine reads its settings, and the AI
        // client comes before the registry and pipeline because they take it as a dependency.
        repository = AppRepository(this)
        localAiClient = LocalAiServiceClient(this)
        localModelRegistry = LocalModelRegistry(this, localAiClient)
        aiEngine = AiPipelineEngine(localAiClient = localAiClient, localModelRegistry = localModelRegistry)
        rimeDataManager = RimeDataManager(this)
        // The lambdas call rimeDataManager each time they run, so the engine always sees the
        // manager's current state.
        rimeInputEngine = RimeInputEngine(
            rimeBridge = rimeDataManager.rimeBridge,
            initialScheme = repository.settings.value.inputScheme,
            externalEnhancedSchemePredicate = { scheme -> rimeDataManager.isSchemeHandledByEnhancedEngine(scheme) },
            customSchemaIdProvider = {
                rimeDataManager.resolveCustomSchemaId()
            },
            initialDoublePinyinLayout = repository.settings.value.doublePinyinLayout,
            onEnsureSchemaDeployed = { scheme ->
                rimeDataManager.ensureBuiltInSchemaDeployedSync(scheme)
            },
        ).apply {
            setFixedCandidateOrder(repository.settings.value.fixedCandidateOrder)
        }
        // The bubble service is synced only when the privacy check says no consent is required.
        if (!PrivacyComplianceHelper.isCnPrivacyConsentRequired(repository.settings.value)) {
            TypeFreeBubbleController.syncBubbleService(this)
        }
        // Both calls only launch coroutines and return at once, so onCreate does not wait for the
        // dictionary or for Rime.
        ensureFlypyDictionaryLoaded()
        ensureRimeDeployed()
    }

    /** 在后台异步部署 Rime（已就绪或正在部署时跳过）。 */
    fun ensureRimeDeployed() {
        // If Rime is already ready, this returns. If another deploy is running, compareAndSet
        // fails and this returns, so only one deploy runs at a time.
        if (rimeDataManager.isReady || !rimeDeploying.compareAndSet(false, true)) return
        appScope.launch {
            try {
                val settings = repository.settings.value
                val state = rimeDataManager.deployDefaultSync(
                    settings.inputScheme,
                    settings.doublePinyinLayout,
                )
                // Settings are read again after deploying because the user may have switched
                // scheme or layout while the deploy ran.
                val synced = repository.settings.value
                val scheme = synced.inputScheme
                // 若当前方案由增强引擎处理，预先激活该方案。
                if (rimeDataManager.isSchemeHandledByEnhancedEngine(scheme)) {
                    rimeDataManager.activateEnhancedSchemeSync(scheme)
                }
                rimeInputEngine.setInputScheme(scheme, synced.doublePinyinLayout)
                rimeInputEngine.setFixedCandidateOrder(synced.fixedCandidateOrder)
                // Only a Ready state is logged; any other state returned by the deploy passes
                // without a log entry.
                if (state is RimeDeploymentState.Ready) {
                    android.util.Log.i(
                        "TypeFreeRime",
                        "librime(${rimeDataManager.rimeBridge.version}) deployed in background: " +
                            "words=${state.wordCount}, schema=${state.activeSchemaId}, " +
                            "full=${state.hasFullRimeIce}, durationMs=${state.deployDurationMs}",
                    )
                }
            } catch (error: Exception) {
                android.util.Log.e("TypeFreeRime", "Failed to deploy Rime in background", error)
            } finally {
                // The flag is cleared even after a failure, so a later call can try the deploy
                // again.
                rimeDeploying.set(false)
            }
        }
    }

    /** 确保 Flypy 词库已加载（原子保护，防止并发重复加载）。 */
    fun ensureFlypyDictionaryLoaded() {
        // If the dictionary is already loaded, this returns. If a load is running, compareAndSet
        // fails and this returns.
        if (_flypyDictionary.value.isLoaded || !flypyLoading.compareAndSet(false, true)) {
            return
        }
        appScope.launch {
            try {
                // Holding the mutex that reloadFlypyDictionary also uses makes each load finish
                // and publish its dictionary before the next one starts.
                val dict = flypyLoadMutex.withLock {
                    FlypyDictionary.load(this@TypeFreeApp).also { _flypyDictionary.value = it }
                }
                android.util.Log.i(
                    "TypeFreeFlypy",
                    "Loaded Flypy dictionary: codes=${dict.codeCount}, dz=${dict.reverseCharCount}, isCustom=${FlypyDictionary.isCustomDictionaryActive(this@TypeFreeApp)}",
                )
            } catch (error: Exception) {
                android.util.Log.e("TypeFreeFlypy", "Failed to load Flypy dictionary", error)
            } finally {
                // The flag is cleared even after a failure, so a later call can load again.
                flypyLoading.set(false)
            }
        }
    }

    /** 强制重新加载 Flypy 词库（不经过原子保护）。 */
    fun reloadFlypyDictionary() {
        // This does not check flypyLoading; it waits for any in-flight load, so the dictionary
        // read last is the one kept.
        appScope.launch {
            try {
                val reloaded = flypyLoadMutex.withLock {
                    FlypyDictionary.load(this@TypeFreeApp).also { _flypyDictionary.value = it }
                }
                android.util.Log.i(
                    "TypeFreeFlypy",
                    "Reloaded Flypy dictionary: codes=${reloaded.codeCount}, isCustom=${FlypyDictionary.isCustomDictionaryActive(this@TypeFreeApp)}",
                )
            } catch (error: Exception) {
                // When the reload fails, the dictionary already in the flow stays in place.
                android.util.Log.e("TypeFreeFlypy", "Failed to reload Flypy dictionary", error)
            }
        }
    }

    companion object {
        /**
         * Assigned only in onCreate, and that runs before any other code in the process can read
         * it.
         */
        lateinit var instance: TypeFreeApp
            private set
    }

    lateinit var repository: AppRepository
        private set

    lateinit var localAiClient: LocalAiServiceClient
        private set

    internal lateinit var localModelRegistry: LocalModelRegistry
        private set

    lateinit var aiEngine: AiPipelineEngine
        private set

    lateinit var rimeDataManager: RimeDataManager
        private set

    lateinit var rimeInputEngine: RimeInputEngine
        private set
}
