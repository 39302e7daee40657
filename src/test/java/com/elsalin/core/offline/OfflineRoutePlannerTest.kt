/*
 * Checks how OfflineRoutePlanner.resolveRoute turns a RouteInput into ASR and text routes, an
 * egress flag and a badge. The input holds the task, offline mode, installed-model registry, cloud
 * availability, and thermal and secure-field flags. Each test builds its input through input(),
 * which defaults to dictation, both selected models installed and both cloud services present. It
 * then varies one factor with a named argument or copy(). resolveReadiness and isModelEffective
 * are checked against the same fixtures.
 */
package com.elsalin.core.offline

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OfflineRoutePlannerTest {

    private val asrId = "asr_sensevoice_small"
    private val slmId = "slm_core_0_8b"

    /**
     * Builds a snapshot holding only the given records, with the SLM engine available; called with
     * no pairs it yields an empty registry, which the offline-only test uses for its no-model
     * case.
     */
    private fun registry(vararg installed: Pair<String, LocalModelInstallStatus>) = LocalModelRegistrySnapshot(
        records = installed.associate { (id, st) -> id to LocalModelRecord(id, st) },
        slmEngineAvailable = true,
    )

    /**
     * Default registry: the same ASR and SLM ids that input() selects, both INSTALLED, so local
     * routing is possible unless a test swaps the registry.
     */
    private val bothInstalled = registry(asrId to LocalModelInstallStatus.INSTALLED, slmId to LocalModelInstallStatus.INSTALLED)
    private val cloud = CloudAvailability(hasCloudStt = true, hasCloudLlm = true)

    /**
     * The offline config always selects asrId and slmId, so only mode, task, registry, cloud and
     * throttling vary here; the secure-field and network flags are changed afterwards through
     * copy().
     */
    private fun input(
        mode: OfflineMode,
        task: AiTask = AiTask.DICTATE,
        reg: LocalModelRegistrySnapshot = bothInstalled,
        cloudAvail: CloudAvailability = cloud,
        throttled: Boolean = false,
    ) = RouteInput(
        task = task,
        offline = OfflineModelConfigData(mode = mode, selectedAsrModelId = asrId, selectedSlmModelId = slmId),
        registry = reg,
        cloud = cloudAvail,
        isThermalThrottled = throttled,
    )

    @Test
    fun secureFieldBlocksEveryMode() {
        // Hybrid with every model and both cloud services present is the most permissive input, so
        // a block here shows the secure-field flag outranks the mode.
        val plan = OfflineRoutePlanner.resolveRoute(input(OfflineMode.HYBRID).copy(isSecureField = true))
        assertEquals(AsrRoute.None, plan.asr)
        assertEquals(TextRoute.Blocked(RouteBlockReason.SECURE_FIELD), plan.text)
        assertFalse(plan.egressAllowed)
    }

    @Test
    fun offModeUsesCloudAndKeepsNotesRaw() {
        val plan = OfflineRoutePlanner.resolveRoute(input(OfflineMode.OFF))
        assertEquals(AsrRoute.Cloud, plan.asr)
        assertEquals(TextRoute.Cloud, plan.text)
        // In OFF mode a note is transcribed but not rewritten: its text route is a raw passthrough
        // rather than the cloud.
        assertEquals(TextRoute.RawPassthrough, OfflineRoutePlanner.resolveRoute(input(OfflineMode.OFF, AiTask.NOTE_TRANSCRIBE)).text)
        // With the network down, OFF mode does not fall back to the installed local models, so
        // text is blocked.
        val offline = OfflineRoutePlanner.resolveRoute(input(OfflineMode.OFF).copy(isNetworkAvailable = false))
        assertEquals(TextRoute.Blocked(RouteBlockReason.NO_CLOUD_OR_LOCAL_AVAILABLE), offline.text)
    }

    @Test
    fun hybridPrefersLocalPrimaryUnlessThrottled() {
        val plan = OfflineRoutePlanner.resolveRoute(input(OfflineMode.HYBRID))
        assertEquals(AsrRoute.Local(asrId), plan.asr)
        assertEquals(TextRoute.Local(slmId, isFallbackTier = false), plan.text)
        assertTrue(plan.badge.isHybrid)
        assertFalse(plan.badge.isPureOffline)

        // Thermal throttling moves hybrid text to the cloud while a cloud LLM is available.
        assertEquals(TextRoute.Cloud, OfflineRoutePlanner.resolveRoute(input(OfflineMode.HYBRID, throttled = true)).text)
        // With throttling and a default CloudAvailability, the local SLM is still used but flagged
        // as the fallback tier.
        val noCloud = input(OfflineMode.HYBRID, cloudAvail = CloudAvailability(), throttled = true)
        assertEquals(TextRoute.Local(slmId, isFallbackTier = true), OfflineRoutePlanner.resolveRoute(noCloud).text)
    }

    @Test
    fun offlineOnlyNeverEgressesAndNamesTheBlockReason() {
        val ready = OfflineRoutePlanner.resolveRoute(input(OfflineMode.OFFLINE_ONLY))
        assertFalse(ready.egressAllowed)
        assertTrue(ready.badge.isPureOffline)
        assertFalse(ready.badge.isHybrid)

        // An empty registry has neither model, which gives OFFLINE_ONLY_NO_MODEL while the badge
        // still reports pure offline.
        val noModel = OfflineRoutePlanner.resolveRoute(input(OfflineMode.OFFLINE_ONLY, reg = registry()))
        assertEquals(TextRoute.Blocked(RouteBlockReason.OFFLINE_ONLY_NO_MODEL), noModel.text)
        assertTrue(noModel.badge.isPureOffline)

        // A registry whose only record is a CORRUPTED ASR model gets a different reason from the
        // empty registry: LOCAL_MODEL_UNAVAILABLE.
        val corrupt = registry(asrId to LocalModelInstallStatus.CORRUPTED)
        assertEquals(
            TextRoute.Blocked(RouteBlockReason.LOCAL_MODEL_UNAVAILABLE),
            OfflineRoutePlanner.resolveRoute(input(OfflineMode.OFFLINE_ONLY, reg = corrupt)).text,
        )
        // Both models are installed here, yet ASK_AI_CARD is blocked in offline-only mode as a
        // task it does not support.
        assertEquals(
            TextRoute.Blocked(RouteBlockReason.OFFLINE_ONLY_UNSUPPORTED_TASK),
            OfflineRoutePlanner.resolveRoute(input(OfflineMode.OFFLINE_ONLY, AiTask.ASK_AI_CARD)).text,
        )
    }

    @Test
    fun asrWithoutSlmDegradesToRawTranscript() {
        // Only the ASR model is installed, so speech can be handled locally; with no SLM the text
        // passes through raw and readiness reports DegradedRawOnly.
        val asrOnly = input(OfflineMode.OFFLINE_ONLY, reg = registry(asrId to LocalModelInstallStatus.INSTALLED))
        assertEquals(TextRoute.RawPassthrough, OfflineRoutePlanner.resolveRoute(asrOnly).text)
        assertTrue(OfflineRoutePlanner.resolveReadiness(asrOnly) is ReadinessState.DegradedRawOnly)
    }

    @Test
    fun modelMustBelongToTheSlotAndTheLiveService() {
        // The ASR slot names the SLM id on purpose, so one installed model is checked against both
        // slots.
        val config = OfflineModelConfigData(mode = OfflineMode.HYBRID, selectedAsrModelId = slmId, selectedSlmModelId = slmId)
        assertFalse(OfflineRoutePlanner.isModelEffective(config, bothInstalled, LocalModelSlot.ASR, slmId))
        assertTrue(OfflineRoutePlanner.isModelEffective(config, bothInstalled, LocalModelSlot.SLM, slmId))
        // The config and records stay the same, but with the local service marked not alive the
        // SLM no longer counts as effective.
        assertFalse(OfflineRoutePlanner.isModelEffective(config, bothInstalled.copy(localServiceAlive = false), LocalModelSlot.SLM, slmId))
    }
}
