/*
 * Turns a RouteInput into a RoutePlan: which speech-recognition route to use (local model, cloud
 * or none), which text route to use (local model, cloud, multimodal text fallback, raw passthrough
 * or blocked), the live-write and vision flags, and a user-facing badge. resolveRoute first checks
 * for a secure field, then hands off by offline mode to one of three resolvers. Each resolver
 * picks the ASR route first, derives the text route from it, and then computes the flags and badge
 * from the pair. A local model counts only if isModelEffective accepts it, while
 * isSelectedSlotBroken decides whether a block is reported as a broken local model. The object
 * keeps no state of its own, and resolveReadiness reuses the whole planner with the task forced to
 * DICTATE.
 */
package com.elsalin.core.offline

/**
 * Pure domain planner for offline/hybrid model routing.
 *
 * Kept free of Android dependencies.
 */
object OfflineRoutePlanner {

    /**
     * Tasks that need an ASR stage. In every mode, a task in this set with no ASR route is blocked
     * before any text routing happens.
     */
    private val VOICE_TASKS = setOf(
        AiTask.DICTATE,
        AiTask.SPEAK_TO_EDIT,
        AiTask.HELP_ME_WRITE,
        AiTask.TRANSLATE,
        AiTask.NOTE_TRANSCRIBE
    )

    /**
     * Tasks that check for a dedicated cloud before the general LLM. They are also the only tasks
     * for which computeJevVisionAllowed can return true.
     */
    private val JEV_TASKS = setOf(
        AiTask.JEV_COPILOT,
        AiTask.BUBBLE_COPILOT
    )

    fun resolveRoute(input: RouteInput): RoutePlan {
        // Checked before the mode dispatch, so no offline mode can route voice or AI inside a
        // secure field. The badge is built inline, but it carries the same labels as buildBadge's
        // SECURE_FIELD case.
        if (input.isSecureField) {
            val reason = RouteBlockReason.SECURE_FIELD
            return RoutePlan(
                AsrRoute.None,
                TextRoute.Blocked(reason),
                false,
                false,
                false,
                input.isIncognito,
                RouteBadge(
                    shortLabel = "安全输入域禁用",
                    detailedLabel = "密码框或安全输入域已禁用语音与 AI 推理",
                    isPureOffline = false,
                    isHybrid = false
                )
            )
        }

        // The when is exhaustive over OfflineMode, so adding a mode forces a new resolver.
        // isIncognito is passed through as clearLocalStateAfterRun.
        return when (input.offline.mode) {
            OfflineMode.OFF -> resolveOffMode(input, input.isIncognito)
            OfflineMode.HYBRID -> resolveHybridMode(input, input.isIncognito)
            OfflineMode.OFFLINE_ONLY -> resolveOfflineOnlyMode(input, input.isIncognito)
        }
    }

    fun resolveReadiness(input: RouteInput): ReadinessState {
        // Readiness is judged for dictation only, whatever task the caller set. For example, a
        // non-voice task that would be blocked can still report Ready here if dictation can run.
        val plan = resolveRoute(input.copy(task = AiTask.DICTATE))
        return when (val text = plan.text) {
            is TextRoute.Blocked -> {
                ReadinessState.NotReady(reasonMessageFor(text.reason))
            }
            is TextRoute.RawPassthrough -> {
                // Raw passthrough with local ASR counts as degraded. Raw passthrough with cloud
                // ASR, such as dual-stage cloud with polish off, is reported as fully Ready.
                if (plan.asr is AsrRoute.Local) {
                    // The detail text separates "polish switched off by the user" from "no local
                    // or cloud polish available".
                    val detail = if (!input.cloud.llmPolishEnabled) {
                        "听写润色已关闭，当前仅本机语音转写直出"
                    } else {
                        "仅本机语音转写直出（无本机大脑或云端润色）"
                    }
                    ReadinessState.DegradedRawOnly(plan.badge, detail)
                } else {
                    ReadinessState.Ready(plan.badge)
                }
            }
            is TextRoute.Local,
            is TextRoute.Cloud,
            is TextRoute.CloudMultimodalTextFallback -> {
                ReadinessState.Ready(plan.badge)
            }
        }
    }

    /**
     * A model is effective only if it passes every check in turn: mode not OFF, a non-blank id, a
     * live local service, its slot switched on with this id selected, installed in the registry,
     * present in the catalog under the same slot, and within the supported engine and
     * prompt-template versions. Example: HYBRID mode with ASR slot on and selectedAsrModelId "m",
     * installed, catalog slot ASR and minEngineVersion 1 gives true; the same model with
     * minEngineVersion 2 gives false.
     */
    fun isModelEffective(
        config: OfflineModelConfigData,
        registry: LocalModelRegistrySnapshot,
        slot: LocalModelSlot,
        modelId: String?
    ): Boolean {
        if (config.mode == OfflineMode.OFF) return false
        if (modelId.isNullOrBlank()) return false
        if (!registry.localServiceAlive) return false

        val slotOn = when (slot) {
            LocalModelSlot.ASR -> config.asrSlotOn && config.selectedAsrModelId == modelId
            // An SLM selection also needs the registry to report the SLM engine available. ASR has
            // no such engine check.
            LocalModelSlot.SLM -> {
                config.slmSlotOn &&
                    config.selectedSlmModelId == modelId &&
                    registry.slmEngineAvailable
            }
        }
        if (!slotOn) return false
        if (!registry.isInstalled(modelId)) return false

        // An installed id missing from the catalog is treated as not effective rather than raising
        // an error.
        val descriptor = OfflineModelCatalog.findById(modelId) ?: return false
        if (descriptor.slot != slot) return false
        // Only engine version 1 is accepted. Any descriptor requiring a higher version is rejected
        // even if it is installed.
        if (descriptor.minEngineVersion > 1) return false
        if (slot == LocalModelSlot.SLM &&
            descriptor.promptTemplateVersion != 1
        ) {
            return false
        }
        return true
    }

    /**
     * OFF mode uses only cloud routes: local slots are never consulted, and an unreachable network
     * blocks the text stage outright.
     */
    private fun resolveOffMode(input: RouteInput, clearLocalStateAfterRun: Boolean): RoutePlan {
        val reachable = input.isNetworkAvailable
        val asr = when {
            // Non-voice tasks get no ASR route even when cloud ASR is configured.
            input.task in VOICE_TASKS && canUseCloudAsr(input.cloud, reachable) -> AsrRoute.Cloud
            else -> AsrRoute.None
        }
        val text = resolveCloudOnlyTextRoute(input.task, asr, input.cloud, reachable)
        val liveWrite = computeLiveWriteCapable(input, asr, text)
        val jevVision = computeJevVisionAllowed(input.task, egressAllowed = true, text, input.cloud)
        val badge = buildBadge(input, asr, text, egressAllowed = true)
        // The third argument is true here and in hybrid mode but false in offline-only mode,
        // matching the egressAllowed value each resolver passes to buildBadge.
        return RoutePlan(
            asr,
            text,
            true,
            liveWrite,
            jevVision,
            clearLocalStateAfterRun,
            badge
        )
    }

    /**
     * Hybrid mode prefers a local ASR model and falls back to cloud ASR. The text stage then runs
     * through the ordered cases below, and the first match wins.
     */
    private fun resolveHybridMode(input: RouteInput, clearLocalStateAfterRun: Boolean): RoutePlan {
        val reachable = input.isNetworkAvailable
        val voiceTask = input.task in VOICE_TASKS
        val effectiveAsr = effectiveDescriptor(input.offline, input.registry, LocalModelSlot.ASR)
        val effectiveSlm = effectiveDescriptor(input.offline, input.registry, LocalModelSlot.SLM)
        // "Broken" only affects which block reason is reported. Routing itself uses the effective
        // descriptors.
        val brokenAsr = isSelectedSlotBroken(input.offline, input.registry, LocalModelSlot.ASR)
        val brokenSlm = isSelectedSlotBroken(input.offline, input.registry, LocalModelSlot.SLM)

        val asr = when {
            !voiceTask -> AsrRoute.None
            effectiveAsr != null -> AsrRoute.Local(effectiveAsr.id)
            canUseCloudAsr(input.cloud, reachable) -> AsrRoute.Cloud
            else -> AsrRoute.None
        }

        // Order matters: the NOTE_TRANSCRIBE and polish-off DICTATE cases must come before the
        // general cloud-multimodal case, or they would be sent to cloud text instead of passing
        // through raw.
        val text = when {
            // Voice tasks without any ASR route are blocked up front.
            voiceTask && asr == AsrRoute.None -> TextRoute.Blocked(
                if (brokenAsr) RouteBlockReason.LOCAL_MODEL_UNAVAILABLE
                else RouteBlockReason.NO_CLOUD_OR_LOCAL_AVAILABLE
            )
            input.task == AiTask.NOTE_TRANSCRIBE -> TextRoute.RawPassthrough
            input.task == AiTask.DICTATE && !input.cloud.llmPolishEnabled -> {
                // 润色关闭：hybrid 下听写直出 ASR 原文；
                // 云端 ASR 仅由单阶段多模态模型提供时，文本仍交给该多模态云端。
                if (asr is AsrRoute.Cloud &&
                    !input.cloud.hasCloudStt &&
                    input.cloud.pipelineHint != CloudPipelineHint.DUAL_STAGE &&
                    input.cloud.hasCloudMultimodal
                ) {
                    TextRoute.Cloud
                } else {
                    TextRoute.RawPassthrough
                }
            }
            // Example: a non-voice task has AsrRoute.None and skips this case. A TRANSLATE task
            // with multimodal cloud ASR and no STT lands here, even if a local SLM could handle
            // it.
            asr is AsrRoute.Cloud &&
                !input.cloud.hasCloudStt &&
                input.cloud.pipelineHint != CloudPipelineHint.DUAL_STAGE &&
                input.cloud.hasCloudMultimodal -> {
                // ASR 走云端多模态且无独立 STT 时，文本阶段回到同一多模态云端。
                TextRoute.Cloud
            }
            else -> resolveHybridTextStage(
                task = input.task,
                asr = asr,
                effectiveSlm = effectiveSlm,
                slmBroken = brokenSlm,
                cloud = input.cloud,
                cloudReachable = reachable,
                thermalThrottled = input.isThermalThrottled
            )
        }

        val liveWrite = computeLiveWriteCapable(input, asr, text)
        val jevVision = computeJevVisionAllowed(input.task, egressAllowed = true, text, input.cloud)
        val badge = buildBadge(input, asr, text, egressAllowed = true)
        return RoutePlan(
            asr,
            text,
            true,
            liveWrite,
            jevVision,
            clearLocalStateAfterRun,
            badge
        )
    }

    /**
     * Works out the text stage for hybrid mode once ASR has been chosen. localPrimary and
     * localFallback can only be true when effectiveSlm is non-null, and the !! below relies on
     * that.
     */
    private fun resolveHybridTextStage(
        task: AiTask,
        asr: AsrRoute,
        effectiveSlm: LocalModelDescriptor?,
        slmBroken: Boolean,
        cloud: CloudAvailability,
        cloudReachable: Boolean,
        thermalThrottled: Boolean
    ): TextRoute {
        // Primary and fallback tiers come from the descriptor's own task lists. A task in neither
        // list never runs locally here.
        val localPrimary = effectiveSlm?.primaryTasks?.contains(task) == true
        val localFallback = effectiveSlm?.fallbackTasks?.contains(task) == true
        val asrIsLocal = asr is AsrRoute.Local

        // The cloud route is computed up front but is only used once the non-throttled local
        // primary case has been passed.
        val cloudTextRoute = resolveCloudTextForStage(
            task = task,
            cloud = cloud,
            cloudReachable = cloudReachable,
            asrIsLocal = asrIsLocal
        )

        // Healthy local preferably handles its primary tasks even when cloud is available,
        // as long as thermal normal. When throttled, defer to cloud if available.
        if (localPrimary && !thermalThrottled) {
            return TextRoute.Local(effectiveSlm!!.id, isFallbackTier = false)
        }

        // Prefer cloud when available.
        cloudTextRoute?.let { return it }

        // Cloud unavailable: local primary tasks degrade gracefully.
        if (localPrimary) {
            // Example: a primary task while thermally throttled with cloud unreachable still runs
            // locally, but it is marked as the fallback tier.
            return TextRoute.Local(effectiveSlm!!.id, isFallbackTier = true)
        }
        if (localFallback) {
            // Fallback tasks run on local, degraded.
            return TextRoute.Local(effectiveSlm!!.id, isFallbackTier = true)
        }
        // Dictation with local ASR and no text model still gives output by passing the transcript
        // through unchanged, instead of being blocked.
        if (task == AiTask.DICTATE && asrIsLocal) {
            return TextRoute.RawPassthrough
        }

        // A selected-but-broken SLM is reported specifically. Otherwise the generic "nothing
        // configured" reason is used.
        val blockReason = when {
            slmBroken -> RouteBlockReason.LOCAL_MODEL_UNAVAILABLE
            else -> RouteBlockReason.NO_CLOUD_OR_LOCAL_AVAILABLE
        }
        return TextRoute.Blocked(blockReason)
    }

    /**
     * Offline-only mode never looks at cloud routes. It passes false for egress and for vision, so
     * cloud settings only affect the polish switch and the badge fallback.
     */
    private fun resolveOfflineOnlyMode(
        input: RouteInput,
        clearLocalStateAfterRun: Boolean
    ): RoutePlan {
        val voiceTask = input.task in VOICE_TASKS
        val effectiveAsr = effectiveDescriptor(input.offline, input.registry, LocalModelSlot.ASR)
        val effectiveSlm = effectiveDescriptor(input.offline, input.registry, LocalModelSlot.SLM)
        val brokenAsr = isSelectedSlotBroken(input.offline, input.registry, LocalModelSlot.ASR)
        val brokenSlm = isSelectedSlotBroken(input.offline, input.registry, LocalModelSlot.SLM)

        val asr = when {
            !voiceTask -> AsrRoute.None
            effectiveAsr != null -> AsrRoute.Local(effectiveAsr.id)
            else -> AsrRoute.None
        }

        val text = when {
            // With no cloud fallback, a missing ASR model is reported as the offline-only "no
            // model" reason unless the selected ASR model is broken.
            voiceTask && asr == AsrRoute.None -> TextRoute.Blocked(
                if (brokenAsr) RouteBlockReason.LOCAL_MODEL_UNAVAILABLE
                else RouteBlockReason.OFFLINE_ONLY_NO_MODEL
            )
            input.task == AiTask.NOTE_TRANSCRIBE -> TextRoute.RawPassthrough
            // Polish-off dictation skips the SLM even if one is effective.
            input.task == AiTask.DICTATE && !input.cloud.llmPolishEnabled -> TextRoute.RawPassthrough
            effectiveSlm != null && input.task in effectiveSlm.primaryTasks -> {
                TextRoute.Local(effectiveSlm.id, isFallbackTier = false)
            }
            effectiveSlm != null && input.task in effectiveSlm.fallbackTasks -> {
                TextRoute.Local(effectiveSlm.id, isFallbackTier = true)
            }
            // Reached when the SLM is absent or doesn't list DICTATE, so dictation falls back to
            // raw local transcription.
            input.task == AiTask.DICTATE && asr is AsrRoute.Local -> TextRoute.RawPassthrough
            else -> {
                // Checked in order. Example: an effective SLM that lacks the task gives
                // UNSUPPORTED_TASK, while no SLM with the engine available and a task other than
                // ASK_AI_CARD gives NO_MODEL.
                val reason = when {
                    brokenSlm -> RouteBlockReason.LOCAL_MODEL_UNAVAILABLE
                    effectiveSlm != null -> RouteBlockReason.OFFLINE_ONLY_UNSUPPORTED_TASK
                    input.task == AiTask.ASK_AI_CARD -> RouteBlockReason.OFFLINE_ONLY_UNSUPPORTED_TASK
                    // SLM engine unavailable: report as unsupported rather than a missing model.
                    !input.registry.slmEngineAvailable ->
                        RouteBlockReason.OFFLINE_ONLY_UNSUPPORTED_TASK
                    else -> RouteBlockReason.OFFLINE_ONLY_NO_MODEL
                }
                TextRoute.Blocked(reason)
            }
        }

        val liveWrite = computeLiveWriteCapable(input, asr, text)
        val badge = buildBadge(input, asr, text, egressAllowed = false)
        return RoutePlan(
            asr,
            text,
            false,
            liveWrite,
            false,
            clearLocalStateAfterRun,
            badge
        )
    }

    /**
     * Text routing for OFF mode. Voice tasks follow the cloud pipeline hint, and non-voice tasks
     * go straight to the generic cloud text choice.
     */
    private fun resolveCloudOnlyTextRoute(
        task: AiTask,
        asr: AsrRoute,
        cloud: CloudAvailability,
        cloudReachable: Boolean
    ): TextRoute {
        if (!cloudReachable) {
            return TextRoute.Blocked(RouteBlockReason.NO_CLOUD_OR_LOCAL_AVAILABLE)
        }

        val voiceTask = task in VOICE_TASKS
        // Matches the ASR choice in resolveOffMode: a voice task with no cloud ASR can't produce
        // text.
        if (voiceTask && asr == AsrRoute.None) {
            return TextRoute.Blocked(RouteBlockReason.NO_CLOUD_OR_LOCAL_AVAILABLE)
        }
        // 笔记转写必须保留转写原文，即使已配置云端 LLM 也不改写。
        if (task == AiTask.NOTE_TRANSCRIBE) return TextRoute.RawPassthrough
        if (voiceTask) {
            // Exhaustive over the pipeline hints. Every branch returns, so voice tasks never reach
            // the generic call at the end.
            when (cloud.pipelineHint) {
                CloudPipelineHint.MULTIMODAL_GEMINI,
                CloudPipelineHint.MULTIMODAL_OPENAI_AUDIO -> {
                    // 单阶段多模态模型同时具备"听 + 写"，语音任务直接交给多模态云端。
                    if (cloud.hasCloudMultimodal) return TextRoute.Cloud
                    // 听写润色关闭且有独立 STT：直出 STT 文本，不调用云端润色。
                    if (task == AiTask.DICTATE && !cloud.llmPolishEnabled && cloud.hasCloudStt) {
                        return TextRoute.RawPassthrough
                    }
                    // 有独立 STT 与云端文本 LLM 时走云端文本链。
                    if (cloud.hasCloudStt && cloud.hasCloudLlm) {
                        return TextRoute.Cloud
                    }
                    // Multimodal hint but neither a multimodal model nor STT plus LLM: the voice
                    // task is blocked.
                    return TextRoute.Blocked(RouteBlockReason.NO_CLOUD_OR_LOCAL_AVAILABLE)
                }
                CloudPipelineHint.DUAL_STAGE -> {
                    // 听写润色关闭：直出 STT，不再走文本润色。
                    if (task == AiTask.DICTATE && !cloud.llmPolishEnabled) return TextRoute.RawPassthrough
                    // asrIsLocal is false because OFF mode never uses local ASR. This also lets
                    // the multimodal fallback depend only on the hint.
                    val textRoute = resolveCloudTextForStage(
                        task = task,
                        cloud = cloud,
                        cloudReachable = true,
                        asrIsLocal = false
                    )
                    return textRoute
                        ?: TextRoute.Blocked(RouteBlockReason.NO_CLOUD_OR_LOCAL_AVAILABLE)
                }
            }
        }

        return resolveCloudTextForStage(
            task = task,
            cloud = cloud,
            cloudReachable = true,
            asrIsLocal = false
        ) ?: TextRoute.Blocked(RouteBlockReason.NO_CLOUD_OR_LOCAL_AVAILABLE)
    }

    /**
     * Returns null when cloud text is unreachable or nothing suitable is configured, and callers
     * turn that into a block or a local fallback. The multimodal model is used as a text-only
     * fallback when the hint is MULTIMODAL_OPENAI_AUDIO or the audio was transcribed locally.
     * Example: a non-JEV task with no LLM, a multimodal model and hint MULTIMODAL_GEMINI gives
     * Cloud with cloud ASR, but CloudMultimodalTextFallback with local ASR.
     */
    private fun resolveCloudTextForStage(
        task: AiTask,
        cloud: CloudAvailability,
        cloudReachable: Boolean,
        asrIsLocal: Boolean
    ): TextRoute? {
        if (!cloudReachable) return null
        return if (task in JEV_TASKS) {
            when {
                // JEV tasks take a dedicated cloud first, then the general LLM.
                cloud.hasDedicatedJevCloud -> TextRoute.Cloud
                cloud.hasCloudLlm -> TextRoute.Cloud
                cloud.hasCloudMultimodal &&
                    (cloud.pipelineHint == CloudPipelineHint.MULTIMODAL_OPENAI_AUDIO || asrIsLocal) ->
                    TextRoute.CloudMultimodalTextFallback
                cloud.hasCloudMultimodal -> TextRoute.Cloud
                else -> null
            }
        } else {
            when {
                // 优先使用云端文本 LLM，其次回落到多模态。
                cloud.hasCloudLlm -> TextRoute.Cloud
                cloud.hasCloudMultimodal &&
                    (cloud.pipelineHint == CloudPipelineHint.MULTIMODAL_OPENAI_AUDIO || asrIsLocal) ->
                    TextRoute.CloudMultimodalTextFallback
                cloud.hasCloudMultimodal -> TextRoute.Cloud
                else -> null
            }
        }
    }

    /**
     * Dual-stage pipelines need a separate STT. Multimodal hints accept either the multimodal
     * model or a separate STT.
     */
    private fun canUseCloudAsr(cloud: CloudAvailability, cloudReachable: Boolean): Boolean {
        if (!cloudReachable) return false
        return when (cloud.pipelineHint) {
            CloudPipelineHint.DUAL_STAGE -> cloud.hasCloudStt
            CloudPipelineHint.MULTIMODAL_GEMINI,
            CloudPipelineHint.MULTIMODAL_OPENAI_AUDIO -> cloud.hasCloudMultimodal || cloud.hasCloudStt
        }
    }

    /**
     * Returns the catalog descriptor for the selected model only when isModelEffective passes;
     * otherwise null, which callers read as "no usable local model in this slot".
     */
    private fun effectiveDescriptor(
        config: OfflineModelConfigData,
        registry: LocalModelRegistrySnapshot,
        slot: LocalModelSlot
    ): LocalModelDescriptor? {
        val modelId = when (slot) {
            LocalModelSlot.ASR -> config.selectedAsrModelId
            LocalModelSlot.SLM -> config.selectedSlmModelId
        }
        if (!isModelEffective(config, registry, slot, modelId)) return null
        return modelId?.let { OfflineModelCatalog.findById(it) }
    }

    /**
     * Separate from effectiveness: a selection is broken only when the slot is on and a model is
     * selected, and then either the local service is down or the model's status is CORRUPTED or
     * UNSUPPORTED_ON_DEVICE. A model that simply isn't installed is not broken, so it gets the
     * generic reason.
     */
    private fun isSelectedSlotBroken(
        config: OfflineModelConfigData,
        registry: LocalModelRegistrySnapshot,
        slot: LocalModelSlot
    ): Boolean {
        if (config.mode == OfflineMode.OFF) return false
        val slotOn = when (slot) {
            LocalModelSlot.ASR -> config.asrSlotOn
            // With the SLM engine unavailable, the SLM slot is treated as off here, so it is never
            // reported as broken.
            LocalModelSlot.SLM -> config.slmSlotOn && registry.slmEngineAvailable
        }
        if (!slotOn) return false
        val modelId = when (slot) {
            LocalModelSlot.ASR -> config.selectedAsrModelId
            LocalModelSlot.SLM -> config.selectedSlmModelId
        }
        if (modelId == null) return false
        if (!registry.localServiceAlive) return true
        val status = registry.statusOf(modelId)
        return status == LocalModelInstallStatus.CORRUPTED ||
            status == LocalModelInstallStatus.UNSUPPORTED_ON_DEVICE
    }

    /**
     * Live write needs the setting on, a task other than NOTE_TRANSCRIBE, a text route that isn't
     * blocked, and a streaming-capable ASR route.
     */
    private fun computeLiveWriteCapable(
        input: RouteInput,
        asr: AsrRoute,
        text: TextRoute
    ): Boolean {
        if (!input.liveWriteSettingEnabled) return false
        if (input.task == AiTask.NOTE_TRANSCRIBE) return false
        if (text is TextRoute.Blocked) return false
        return when (asr) {
            is AsrRoute.Local -> {
                // A local model counts only if its catalog entry reports true streaming. A missing
                // catalog entry gives false.
                val descriptor = OfflineModelCatalog.findById(asr.modelId)
                descriptor?.supportsTrueStreaming == true
            }
            is AsrRoute.Cloud -> {
                // Cloud live write is only possible with a dual-stage pipeline whose STT reports
                // live-write support. Multimodal cloud ASR never qualifies.
                input.cloud.pipelineHint == CloudPipelineHint.DUAL_STAGE &&
                    input.cloud.cloudSttSupportsLiveWrite
            }
            AsrRoute.None -> false
        }
    }

    /**
     * Vision needs egress, a JEV task, a cloud or multimodal-fallback text route, and the cloud
     * flag. A local or raw route disables vision even for JEV tasks.
     */
    private fun computeJevVisionAllowed(
        task: AiTask,
        egressAllowed: Boolean,
        text: TextRoute,
        cloud: CloudAvailability
    ): Boolean {
        if (!egressAllowed) return false
        if (task !in JEV_TASKS) return false
        if (text !is TextRoute.Cloud && text !is TextRoute.CloudMultimodalTextFallback) return false
        return cloud.jevCanUseVision
    }

    /**
     * A blocked route takes its label from the block reason. Otherwise the first matching ASR/text
     * pair below is used. Any other combination, including cloud ASR with any text route or no ASR
     * with cloud text, gets a label chosen only by the cloud pipeline hint.
     */
    private fun buildBadge(
        input: RouteInput,
        asr: AsrRoute,
        text: TextRoute,
        egressAllowed: Boolean
    ): RouteBadge {
        if (text is TextRoute.Blocked) {
            return when (text.reason) {
                RouteBlockReason.SECURE_FIELD -> RouteBadge(
                    shortLabel = "安全输入域禁用",
                    detailedLabel = "密码框或安全输入域已禁用语音与 AI 推理",
                    isPureOffline = false,
                    isHybrid = false
                )
                RouteBlockReason.OFFLINE_ONLY_NO_MODEL -> RouteBadge(
                    shortLabel = "纯离线未就绪",
                    detailedLabel = "纯离线锁已开启，请先下载并启用所需本机模型",
                    isPureOffline = true,
                    isHybrid = false
                )
                RouteBlockReason.OFFLINE_ONLY_UNSUPPORTED_TASK -> RouteBadge(
                    shortLabel = "纯离线不支持",
                    detailedLabel = "纯离线锁已开启，当前任务不支持离线执行",
                    isPureOffline = true,
                    isHybrid = false
                )
                // Shared by hybrid and offline-only modes, so the pure-offline flag follows
                // egressAllowed instead of being fixed.
                RouteBlockReason.LOCAL_MODEL_UNAVAILABLE -> RouteBadge(
                    shortLabel = "本机模型不可用",
                    detailedLabel = "已选本机模型损坏或离线推理服务不可用",
                    isPureOffline = !egressAllowed,
                    isHybrid = false
                )
                RouteBlockReason.NO_CLOUD_OR_LOCAL_AVAILABLE -> RouteBadge(
                    shortLabel = "未配置引擎",
                    detailedLabel = "当前无可用本机模型或云端配置",
                    isPureOffline = false,
                    isHybrid = false
                )
            }
        }
        // In these local branches isDegraded follows the mode and ignores
        // TextRoute.Local.isFallbackTier.
        if (asr is AsrRoute.Local && text is TextRoute.Local) {
            val asrTag = shortModelTag(asr.modelId)
            val textTag = shortModelTag(text.modelId)
            return if (egressAllowed) {
                // 有云端进阶能力时，文案注明进阶任务走云端。
                val hasAdvancedCloud = input.cloud.hasCloudLlm ||
                    input.cloud.hasCloudMultimodal ||
                    input.cloud.hasDedicatedJevCloud
                if (hasAdvancedCloud) {
                    RouteBadge(
                        shortLabel = "⚡ 混合 · 本机净写 + 云端进阶",
                        detailedLabel = "混合模式：本机听音（$asrTag）+ 本机大脑（$textTag），进阶任务走云端",
                        isPureOffline = false,
                        isHybrid = true
                    )
                } else {
                    RouteBadge(
                        shortLabel = "⚡ 混合 · $asrTag + $textTag",
                        detailedLabel = "混合模式：本机听音（$asrTag）+ 本机大脑（$textTag）",
                        isPureOffline = false,
                        isHybrid = true
                    )
                }
            } else {
                RouteBadge(
                    shortLabel = "📱 纯离线 · $asrTag + $textTag",
                    detailedLabel = "纯离线模式：本机听音（$asrTag）+ 本机大脑（$textTag），零数据出网",
                    isPureOffline = true,
                    isHybrid = false
                )
            }
        }
        // CloudMultimodalTextFallback gets the same "local listening + cloud polish" label as
        // plain cloud text.
        if (asr is AsrRoute.Local && (text is TextRoute.Cloud || text is TextRoute.CloudMultimodalTextFallback)) {
            val asrTag = shortModelTag(asr.modelId)
            return RouteBadge(
                shortLabel = "⚡ 混合 · 本机听音 + 云端润色",
                detailedLabel = "混合模式：本机听音（$asrTag）+ 云端润色（转写文本会发往云端）",
                isPureOffline = false,
                isHybrid = true
            )
        }
        if (asr is AsrRoute.Local && text is TextRoute.RawPassthrough) {
            val asrTag = shortModelTag(asr.modelId)
            return if (egressAllowed) {
                RouteBadge(
                    shortLabel = "📱 本机听音 · 仅转写",
                    detailedLabel = "本机听音（$asrTag）原始直出，不经过云端润色",
                    isPureOffline = true,
                    isHybrid = false
                )
            } else {
                RouteBadge(
                    shortLabel = "📱 纯离线 · 仅转写 ($asrTag)",
                    detailedLabel = "纯离线模式：仅本机听音直出（$asrTag），零数据出网",
                    isPureOffline = true,
                    isHybrid = false
                )
            }
        }
        // Covers non-voice tasks handled by the local SLM, since ASR is None for them.
        if (asr is AsrRoute.None && text is TextRoute.Local) {
            val textTag = shortModelTag(text.modelId)
            return if (egressAllowed) {
                RouteBadge(
                    shortLabel = "⚡ 混合 · 本机大脑 ($textTag)",
                    detailedLabel = "混合模式：当前任务由本机大脑（$textTag）执行",
                    isPureOffline = false,
                    isHybrid = true
                )
            } else {
                RouteBadge(
                    shortLabel = "📱 纯离线 · $textTag",
                    detailedLabel = "纯离线模式：本机大脑（$textTag），零数据出网",
                    isPureOffline = true,
                    isHybrid = false
                )
            }
        }
        // 纯云端 fallback
        return when (input.cloud.pipelineHint) {
            CloudPipelineHint.DUAL_STAGE -> RouteBadge(
                shortLabel = "☁️ 云端 · 双阶段",
                detailedLabel = "云端模式：语音与文本由已配置的云端接口处理",
                isPureOffline = false,
                isHybrid = false
            )
            CloudPipelineHint.MULTIMODAL_GEMINI -> RouteBadge(
                shortLabel = "☁️ 云端 · Gemini 多模态",
                detailedLabel = "云端模式：语音与文本由已配置的云端接口处理",
                isPureOffline = false,
                isHybrid = false
            )
            CloudPipelineHint.MULTIMODAL_OPENAI_AUDIO -> RouteBadge(
                shortLabel = "☁️ 云端 · 音频直连",
                detailedLabel = "云端模式：语音与文本由已配置的云端接口处理",
                isPureOffline = false,
                isHybrid = false
            )
        }
    }

    /**
     * Known model ids map to fixed short tags. Other ids use the catalog display name, and if the
     * id isn't in the catalog either, the raw id itself is shown.
     */
    private fun shortModelTag(modelId: String): String = when (modelId) {
        "asr_sensevoice_small" -> "SenseVoice"
        "asr_streaming_paraformer_zh_en" -> "Paraformer 流式"
        "asr_funasr_nano" -> "Fun-ASR-Nano"
        "asr_qwen3_asr_0_6b" -> "Qwen3-ASR"
        "asr_firered2_ctc_zh_en" -> "FireRed2"
        "asr_paraformer_zh_small" -> "Paraformer"
        "asr_zipformer_bilingual" -> "Zipformer 双语"
        "asr_zipformer_zh_14m" -> "Zipformer 14M"
        "slm_plus_2b" -> "2B"
        "slm_pro_4b" -> "4B"
        "slm_core_0_8b" -> "0.8B"
        else -> OfflineModelCatalog.findById(modelId)?.displayName ?: modelId
    }

    /**
     * Used only by resolveReadiness. The when is exhaustive over RouteBlockReason, so adding a
     * reason forces a new message here, and the messages are separate from the badge texts in
     * buildBadge.
     */
    private fun reasonMessageFor(reason: RouteBlockReason): String = when (reason) {
        RouteBlockReason.SECURE_FIELD -> "当前为密码框或安全输入域，语音与 AI 已禁用"
        RouteBlockReason.OFFLINE_ONLY_NO_MODEL -> "纯离线锁已开启，请先下载并启用离线模型"
        RouteBlockReason.OFFLINE_ONLY_UNSUPPORTED_TASK -> "纯离线锁已开启，当前任务不支持离线执行"
        RouteBlockReason.LOCAL_MODEL_UNAVAILABLE -> "已选本机模型损坏或离线推理服务不可用，请重新校验或切换模型"
        RouteBlockReason.NO_CLOUD_OR_LOCAL_AVAILABLE -> "尚未配置云端 API 或启用本机离线模型"
    }
}
