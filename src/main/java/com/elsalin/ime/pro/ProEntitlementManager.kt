/*
 * Decides what a user is entitled to and holds the rules built on that decision. resolveSnapshot
 * tries a Play purchase, then an offline certificate, then the install-age trial, then the free
 * tier, and returns a ProEntitlementSnapshot that the lock and visibility checks read. License
 * text goes through extractNormalizedLicenseInput into verifyOfflineCertificate, which
 * activateCode reuses for pasted certificates and for certificates returned by the short-code
 * POST. The trial helpers never change the settings passed in; they return an updated AppSettings
 * copy, or null when nothing changes, for the caller to persist. All calls share one Gson instance
 * and one lazily built OkHttpClient.
 */
package com.elsalin.ime.pro

import android.content.Context
import android.provider.Settings
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.elsalin.core.theme.BuiltinLayoutCatalog
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.data.stats.SharePosterModule
import com.elsalin.ime.data.stats.SharePosterPreset
import com.elsalin.ime.data.stats.SharePosterSkin
import com.elsalin.ime.data.stats.StatsTimeRange
import com.elsalin.ime.i18n.AppLang
import com.elsalin.ime.i18n.AppStrings
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 单个激活码默认绑定设备数（单台设备）。 */
const val DEFAULT_SOLO_DEVICES_PER_CODE = 1

/** 扩展激活码绑定设备数上限（5 台）。 */
const val EXTENDED_DEVICES_PER_CODE = 5

/** 激活码最大绑定设备数。 */
const val MAX_DEVICES_PER_CODE = 3

/**
 * 会员权益仲裁中心 (统筹离线验签、Play 购买凭证、及 14 天限时试用)
 */
object ProEntitlementManager {

    /**
     * Length of the install-age trial; resolveSnapshot multiplies it by DAY_MS, so 14 gives a
     * window of 1,209,600,000 ms.
     */
    const val EARLY_BIRD_TRIAL_DAYS: Int = 14
    /** JEV 默认免费试用次数。 */
    const val DEFAULT_JEV_FREE_TRIAL_RUNS: Int = 30
    const val CN_EARLY_BIRD_PRICE_DISPLAY: String = ""
    const val CN_REGULAR_PRICE_DISPLAY: String = ""
    const val CN_MULTI_EARLY_BIRD_PRICE_DISPLAY: String = ""
    const val CN_MULTI_REGULAR_PRICE_DISPLAY: String = ""
    const val CN_EXTENDED_EARLY_BIRD_PRICE_DISPLAY: String = ""
    const val CN_EXTENDED_REGULAR_PRICE_DISPLAY: String = ""
    const val CN_SOLO_STAGE2_PRICE_DISPLAY: String = ""
    const val CN_MULTI_STAGE2_PRICE_DISPLAY: String = ""
    const val CN_EXTENDED_STAGE2_PRICE_DISPLAY: String = ""
    const val CN_NEXT_TIER_PRICE_DISPLAY: String = ""
    const val PLAY_EARLY_BIRD_PRICE_DISPLAY: String = "$14.99"
    const val PLAY_REGULAR_PRICE_DISPLAY: String = "$29"
    const val PLAY_MULTI_EARLY_BIRD_PRICE_DISPLAY: String = "$39"
    const val PLAY_MULTI_REGULAR_PRICE_DISPLAY: String = "$69"
    const val PLAY_EXTENDED_EARLY_BIRD_PRICE_DISPLAY: String = "$49"
    const val PLAY_EXTENDED_REGULAR_PRICE_DISPLAY: String = "$89"
    /**
     * Default for the two PLAY checks below; while it is false, PLAY shows the early-access card
     * instead of the purchase buttons.
     */
    const val PLAY_BILLING_ENABLED: Boolean = false

    /**
     * 早鸟价截止日（含当日）。
     * 仅影响快照中的早鸟价标记，不影响已激活用户的 Pro 权益。
     */
    val EARLY_BIRD_PRICE_CUTOFF: LocalDate = LocalDate.of(2026, 12, 31)

    const val DEFAULT_ECDSA_PUBLIC_KEY_SPKI_B64: String = ""
    /**
     * 本地化的一次买断承诺文案。
     */
    fun localizedLifetimePromise(lang: AppLang): String = AppStrings.pick(
        lang,
        zhCn = "一次买断，解锁全部本机客户端与自带 API 高阶功能（Pro 功能不拆分，按同时绑定设备台数 1 / 3 / 5 台选配，支持跨平台混绑与补差扩容），无订阅费。打字、自带 API 语音净写/帮写/问 AI 与 0.8B 离线净写保持免费；价格随新平台上新逐步恢复正式价，早鸟期已解锁席位长期有效。未来若推出消耗官方服务器算力的「免 Key 云端流量包」，将作为独立可选服务按需选购。",
        en = "One-time lifetime unlock for all on-device & BYOK Pro features — no feature splitting, priced simply by active device seats (1 / 3 / 5 devices across platforms, upgradeable anytime by paying the difference) with zero subscriptions. Core typing, BYOK voice polish / Help Write / Ask AI, and 0.8B on-device polish remain free forever. Early-bird seat licenses stay permanently valid as new platforms launch.",
    )

    /**
     * Builds the entitlement snapshot with a fixed priority: non-commercial build, then the Play
     * purchase flag, then a verified offline certificate, then the trial window measured from
     * first install, else the free tier. The clock values come in as parameters, with the current
     * time as default. isEarlyBirdPriceActive is computed the same way for every tier.
     */
    fun resolveSnapshot(
        settings: AppSettings,
        isCommercialBuild: Boolean = true,
        channelCode: String = "cn_direct",
        deviceHash: String? = null,
        nowEpochMs: Long = System.currentTimeMillis(),
        today: LocalDate = LocalDate.now(),
        publicKeySpkiB64: String = "",
        allowTestFixtures: Boolean = false,
    ): ProEntitlementSnapshot {
        val normalizedChannel = ChannelFlavor.fromCode(channelCode)
        val earlyBirdPriceActive = !today.isAfter(EARLY_BIRD_PRICE_CUTOFF)

        // 1. 非商业（开源）构件：始终解锁全部高阶功能
        if (!isCommercialBuild) {
            // freeTriesRemaining is passed through unclamped here and in both purchase branches,
            // while the trial and free branches clamp it at zero.
            return ProEntitlementSnapshot(
                tier = ProAccessTier.OSS_UNRESTRICTED,
                channel = normalizedChannel,
                isCommercialBuild = false,
                earlyBirdDaysLeft = 0,
                freeTriesRemaining = settings.proFreeTrialRemaining,
                isEarlyBirdPriceActive = earlyBirdPriceActive,
            )
        }

        // 2. 商业构件：按购买凭证与离线证书判定权益
        // 2.1 检查 Google Play 买断凭证
        if (settings.proPlayPurchaseUnlocked) {
            return ProEntitlementSnapshot(
                tier = ProAccessTier.PERMANENT_PRO,
                channel = normalizedChannel,
                isCommercialBuild = true,
                earlyBirdDaysLeft = 0,
                freeTriesRemaining = settings.proFreeTrialRemaining,
                licenseChannelTag = "google_play",
                isEarlyBirdPriceActive = earlyBirdPriceActive,
            )
        }

        // 2.2 检查离线证书
        if (settings.proLicenseCertificate.isNotBlank()) {
            // Any verification failure returns null, so a bad or foreign certificate falls through
            // to the trial check instead of ending the lookup.
            val verified = verifyOfflineCertificate(
                certificate = settings.proLicenseCertificate,
                expectedDeviceHash = deviceHash,
                publicKeySpkiB64 = publicKeySpkiB64,
                allowTestFixtures = allowTestFixtures,
            )
            if (verified != null) {
                return ProEntitlementSnapshot(
                    tier = ProAccessTier.PERMANENT_PRO,
                    channel = normalizedChannel,
                    isCommercialBuild = true,
                    earlyBirdDaysLeft = 0,
                    freeTriesRemaining = settings.proFreeTrialRemaining,
                    licenseChannelTag = verified.channel,
                    maxDevices = verified.maxDevices,
                    isEarlyBirdPriceActive = earlyBirdPriceActive,
                )
            }
        }

        // 3. 非购买用户：按首次安装时间判定是否处在早鸟试用期
        val startMs = if (settings.firstInstallEpochMs > 0L) {
            settings.firstInstallEpochMs
        } else {
            nowEpochMs
        }
        // A first-install time of zero or less counts as unset, which makes startMs equal to now,
        // so elapsed is 0 and the full trial remains. The clamp keeps a first-install time later
        // than now from giving a negative elapsed value and more than 14 days.
        val elapsedMs = (nowEpochMs - startMs).coerceAtLeast(0L)

        // 检查是否处在 14 天试用期内
        if (elapsedMs < EARLY_BIRD_TRIAL_DAYS * DAY_MS) {
            // Rounds the remaining time up to whole days. With 20 hours elapsed, 13 days 4 hours
            // remain, and ceil gives 14. With one ms left, it gives 1. The coerceIn below keeps
            // the value between 1 and 14.
            val daysLeft = ceil((EARLY_BIRD_TRIAL_DAYS * DAY_MS - elapsedMs) / DAY_MS.toDouble()).toInt()
            return ProEntitlementSnapshot(
                tier = ProAccessTier.EARLY_BIRD_BETA,
                channel = normalizedChannel,
                isCommercialBuild = true,
                earlyBirdDaysLeft = daysLeft.coerceIn(1, EARLY_BIRD_TRIAL_DAYS),
                freeTriesRemaining = settings.proFreeTrialRemaining.coerceAtLeast(0),
                isEarlyBirdPriceActive = earlyBirdPriceActive,
            )
        }

        // 超出 14 天，回归免费层
        return ProEntitlementSnapshot(
            tier = ProAccessTier.FREE_TIER,
            channel = normalizedChannel,
            isCommercialBuild = true,
            earlyBirdDaysLeft = 0,
            freeTriesRemaining = settings.proFreeTrialRemaining.coerceAtLeast(0),
            isEarlyBirdPriceActive = earlyBirdPriceActive,
        )
    }

    /**
     * 设置页「会员激活码」输入：仅 CN_DIRECT 与 CN_STORE 渠道显示。
     */
    fun shouldShowActivationCodeInput(channel: ChannelFlavor): Boolean =
        channel == ChannelFlavor.CN_DIRECT ||
            channel == ChannelFlavor.CN_STORE

    /** 测试群自助免费码入口：仅直发渠道。 */
    fun shouldShowCommunityFreeCodePaths(channel: ChannelFlavor): Boolean =
        channel == ChannelFlavor.CN_DIRECT

    /** 外部买断价 / 解锁说明：仅直发渠道。 */
    fun shouldShowExternalBuyoutPricing(channel: ChannelFlavor): Boolean =
        channel == ChannelFlavor.CN_DIRECT

    /** GitHub Release 自更新：仅 OSS 与直发渠道。 */
    fun shouldShowGithubSelfUpdater(channel: ChannelFlavor): Boolean =
        channel == ChannelFlavor.OSS ||
            channel == ChannelFlavor.CN_DIRECT

    /** 内置购买/恢复按钮：仅 PLAY 渠道且启用 [PLAY_BILLING_ENABLED] 时显示。 */
    fun shouldShowPlayBillingPurchaseButtons(
        channel: ChannelFlavor,
        playBillingEnabled: Boolean = PLAY_BILLING_ENABLED,
    ): Boolean = channel == ChannelFlavor.PLAY && playBillingEnabled

    /** PLAY 渠道未启用结算时显示早期体验卡片。 */
    fun shouldShowPlayEarlyAccessBetaCard(
        channel: ChannelFlavor,
        playBillingEnabled: Boolean = PLAY_BILLING_ENABLED,
    ): Boolean = channel == ChannelFlavor.PLAY && !playBillingEnabled

    /** 统计图表：无完整 Pro 权限时仅开放 7 天视图，其余区间锁定。 */
    fun isInsightsRangeProLocked(range: StatsTimeRange, snapshot: ProEntitlementSnapshot): Boolean {
        if (snapshot.hasFullProAccess) return false
        return range != StatsTimeRange.DAYS_7
    }

    /** JEV DNA 卡：需完整 Pro 权限。 */
    fun isJevDnaCardProLocked(snapshot: ProEntitlementSnapshot): Boolean =
        !snapshot.hasFullProAccess

    /**
     * When no snapshot is passed, a new one is resolved on every call from resolveSnapshot's
     * defaults plus the app instance's device hash. If reading the instance throws, the hash is
     * null and certificate device binding is not compared.
     */
    fun isJevAvailableInKeyboard(
        settings: AppSettings,
        snapshot: ProEntitlementSnapshot = resolveSnapshot(settings, deviceHash = runCatching { TypeFreeApp.instance }.getOrNull()?.let { computeDeviceHash(it) }),
    ): Boolean =
        settings.jevCopilotEnabled && snapshot.canUseJevCopilot

    /**
     * 免费层 JEV 试用：调用成功后扣减一次。
     * 试用次数用尽时关闭 JEV 开关。
     */
    fun consumeJevTrialAfterSuccess(
        settings: AppSettings,
        snapshot: ProEntitlementSnapshot,
    ): JevTrialConsumptionOutcome {
        // Open-source builds and users with full Pro never spend a try; they get the settings back
        // unchanged, with the stored count reported as is.
        if (!snapshot.isCommercialBuild || snapshot.hasFullProAccess) {
            return JevTrialConsumptionOutcome(
                updatedSettings = settings,
                didConsumeTrial = false,
                autoDisabledAfterExhaustion = false,
                remainingAfterConsume = settings.proFreeTrialRemaining,
            )
        }
        // Clamping at zero keeps the count from going negative. From 1 it drops to 0 and the JEV
        // switch is turned off. From 0 it stays 0, exhausted is true again and didConsumeTrial
        // still reports true.
        val nextRemaining = (settings.proFreeTrialRemaining - 1).coerceAtLeast(0)
        val exhausted = nextRemaining <= 0
        // Only the returned copy carries the change; the caller must persist updatedSettings for
        // the decrement and the switch-off to take effect.
        val nextSettings = settings.copy(
            proFreeTrialRemaining = nextRemaining,
            jevCopilotEnabled = if (exhausted) false else settings.jevCopilotEnabled,
        )
        return JevTrialConsumptionOutcome(
            updatedSettings = nextSettings,
            didConsumeTrial = true,
            autoDisabledAfterExhaustion = exhausted,
            remainingAfterConsume = nextRemaining,
        )
    }

    /**
     * Skins use an allow list: without full Pro only OBSIDIAN_DARK is open, so every other skin,
     * including any added later, is locked.
     */
    fun isPosterSkinProLocked(skin: SharePosterSkin, snapshot: ProEntitlementSnapshot): Boolean {
        if (snapshot.hasFullProAccess) return false
        return skin != SharePosterSkin.OBSIDIAN_DARK
    }

    /**
     * Presets use a deny list instead: only ANNUAL and PERSONA lock without full Pro, and any
     * other preset stays free.
     */
    fun isPosterPresetProLocked(preset: SharePosterPreset, snapshot: ProEntitlementSnapshot): Boolean {
        if (snapshot.hasFullProAccess) return false
        return preset == SharePosterPreset.ANNUAL || preset == SharePosterPreset.PERSONA
    }

    /**
     * Also a deny list: HEATMAP, MONTHLY_TREND and JEV_DNA lock without full Pro, while every
     * other module stays open.
     */
    fun isPosterModuleProLocked(module: SharePosterModule, snapshot: ProEntitlementSnapshot): Boolean {
        if (snapshot.hasFullProAccess) return false
        return module == SharePosterModule.HEATMAP ||
            module == SharePosterModule.MONTHLY_TREND ||
            module == SharePosterModule.JEV_DNA
    }

    /**
     * 从粘贴文本中提取规范化的离线证书或短码。
     */
    fun extractNormalizedLicenseInput(rawInput: String): String {
        // The steps are tried in order and the first match wins. First comes a certificate
        // embedded anywhere in the text, then the whole cleaned text as a certificate, then an
        // embedded short code in upper case. Otherwise the trimmed text is returned unchanged, so
        // callers still have to validate it.
        val compacted = rawInput
            .replace(INVISIBLE_CHARS_REGEX, "")
            .trim()
        // Input that is empty after cleanup returns an empty string, which activateCode reports as
        // a failure before any other check.
        if (compacted.isEmpty()) return ""
        EMBEDDED_CERT_REGEX.find(compacted)?.let { matched ->
            val payload = matched.groupValues[1]
            val sig = matched.groupValues[2]
            return "" + payload + "." + sig
        }
        val stripped = compacted
            .trim(*charArrayOf())
        val collapsed = stripped
            .replace(Regex(""), "")
        val direct = COMPACTED_CERT_REGEX.matchEntire(collapsed)
        if (direct != null) {
            val payload = direct.groupValues[1]
            val sig = direct.groupValues[2]
            return "" + payload + "." + sig
        }
        // Short codes are uppercased so that letter case in the pasted text does not matter;
        // activateCode uppercases again when it sends the code.
        EMBEDDED_SHORT_CODE_REGEX.find(compacted)?.let { matched ->
            return matched.groupValues[1].uppercase()
        }
        return stripped.trim()
    }

    /** 离线证书验签。 */
    fun verifyOfflineCertificate(
        certificate: String,
        expectedDeviceHash: String? = null,
        publicKeySpkiB64: String = "",
        allowTestFixtures: Boolean = false,
    ): VerifiedLicenseInfo? {
        // The certificate is normalized first, so this accepts the same pasted forms as the
        // activation input, including certificates surrounded by other text.
        val normalized = extractNormalizedLicenseInput(certificate)
        val parts = normalized.split(*charArrayOf())
        if (parts.size != 3 || parts[0] != "") return null
        // Every exception inside becomes null. This covers bad Base64, an unavailable algorithm,
        // malformed JSON and a field of the wrong type, and each explicit rejection below also
        // returns null. Callers only ever see verified info or null.
        return runCatching {
            val keyBytes = Base64.getDecoder().decode(publicKeySpkiB64)
            val publicKey = KeyFactory.getInstance("")
                .generatePublic(X509EncodedKeySpec(keyBytes))
            // The signature covers the first two segments joined by a dot, as ASCII bytes; the
            // third segment holds the Base64url signature itself.
            val signingInput = "${parts[0]}.${parts[1]}".toByteArray(StandardCharsets.US_ASCII)
            val signature = decodeBase64Url(parts[2])
            val verifier = Signature.getInstance("")
            verifier.initVerify(publicKey)
            verifier.update(signingInput)
            // The payload is parsed only after the signature verifies, so the fields of an
            // unsigned or altered certificate never affect the result.
            if (!verifier.verify(signature)) return null
            val payloadJson = String(decodeBase64Url(parts[1]), StandardCharsets.UTF_8)
            val payload = gson.fromJson(payloadJson, JsonObject::class.java) ?: return null
            val tier = payload.get("tier")?.asString ?: ""
            // Only the pro_lifetime tier is accepted; any other tier, or a missing one, yields
            // null.
            if (tier != "pro_lifetime") return null
            val codeIdForGuard = payload.get("")?.asString?.trim() ?: ""
            val note = payload.get("note")?.asString?.trim().orEmpty()
            // Unless test fixtures are allowed, three kinds of certificate are rejected: ids in
            // the revoked set, ids starting with test, and notes mentioning fixture or unit_test.
            // Case is ignored throughout, and the revoked set is compared against the lowercased
            // id.
            if (!allowTestFixtures) {
                val revokedFixture = REVOKED_TEST_CODE_IDS.contains(codeIdForGuard.lowercase())
                if (revokedFixture || codeIdForGuard.startsWith("test", ignoreCase = true) ||
                    note.contains("fixture", ignoreCase = true) || note.contains("unit_test", ignoreCase = true)
                ) {
                    return null
                }
            }
            // A missing or empty dev field means the certificate is not bound to a device; it
            // becomes the wildcard *, which skips the comparison below.
            val devScope = payload.get("dev")?.asString?.trim().orEmpty().ifEmpty { "*" }
            // A device-bound certificate is compared case-insensitively against the caller's hash,
            // and only when that hash is non-blank.
            if (devScope != "*" && !expectedDeviceHash.isNullOrBlank()) {
                if (!devScope.equals(expectedDeviceHash.trim(), ignoreCase = true)) return null
            }
            val channel = payload.get("")?.asString?.ifBlank { "direct" } ?: "direct"
            // seats takes precedence over maxDevices. If neither is present, or the value is zero
            // or less, a wildcard or beta_veteran certificate gets 3 devices and a device-bound
            // one gets 1. For example, dev set to a hash with no seats and no channel gives
            // channel direct and 1 device.
            val seats = payload.get("seats")?.asInt
                ?: payload.get("maxDevices")?.asInt
            VerifiedLicenseInfo(
                tier = tier,
                channel = channel,
                deviceBinding = devScope,
                codeId = codeIdForGuard,
                issuedAtEpochSec = payload.get("")?.asLong ?: 0L,
                maxDevices = if (seats != null && seats > 0) {
                    seats
                } else if (devScope == "*" || channel.equals("beta_veteran", ignoreCase = true)) {
                    3
                } else {
                    1
                },
            )
        }.getOrNull()
    }

    /**
     * Hashes the Android ID with a fixed prefix using SHA-256 and keeps the first 32 characters of
     * the joined output. If the ID cannot be read or is blank, a fixed fallback string is hashed
     * instead, so every such device gets the same value.
     */
    fun computeDeviceHash(context: Context): String {
        val androidId = runCatching {
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            )
        }.getOrNull().orEmpty().ifBlank { "typefree_fallback_device" }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("typefree_v1:$androidId".toByteArray(StandardCharsets.UTF_8))
        return digest.joinToString("") { "".format(it) }.take(32)
    }

    /**
     * 在线短码激活。
     * - 完整离线证书：直接本地验签，不发网络。
     * - 短码：POST 兑换，返回证书后本地验签。
     */
    suspend fun activateCode(
        rawInput: String,
        deviceHash: String?,
        channelCode: String = "cn_direct",
        endpointUrl: String = LICENSE_ACTIVATE_ENDPOINT,
        publicKeySpkiB64: String = "",
        allowTestFixtures: Boolean = false,
    ): LicenseActivationResult {
        val code = extractNormalizedLicenseInput(rawInput)
        if (code.isEmpty()) {
            return LicenseActivationResult.Failure("")
        }
        // A full certificate is verified locally with the caller's fixture flag and no network
        // call. Success then keeps the default usedDevices of 1 and takes maxDevices from the
        // certificate.
        if (COMPACTED_CERT_REGEX.matches(code)) {
            val offline = verifyOfflineCertificate(code, deviceHash, publicKeySpkiB64, allowTestFixtures)
                ?: return LicenseActivationResult.Failure("离线激活码签名校验未通过或与当前设备不匹配")
            return LicenseActivationResult.Success(certificate = code, info = offline)
        }
        // Anything matching the incomplete-certificate pattern is rejected before the short-code
        // pattern is tried, so it never reaches the network.
        if (INCOMPLETE_CERT_PREFIX_REGEX.matches(code)) {
            return LicenseActivationResult.Failure(
                "",
            )
        }
        if (!VALID_SHORT_CODE_REGEX.matches(code)) {
            return LicenseActivationResult.Failure(
                "",
            )
        }
        // The blocking OkHttp call runs on Dispatchers.IO. Any exception from building, sending or
        // reading the request is caught by runCatching and becomes a Failure carrying the
        // exception message.
        return withContext(Dispatchers.IO) {
            runCatching {
                val body = JsonObject().apply {
                    addProperty("code", code.uppercase())
                    addProperty("deviceHash", deviceHash)
                    addProperty("channel", channelCode)
                    addProperty("appVersion", "3.9.6")
                }.let { gson.toJson(it).toRequestBody("application/json; charset=utf-8".toMediaType()) }
                val request = Request.Builder()
                    .url(endpointUrl)
                    .post(body)
                    .build()
                // use closes the response on every path, including the early Failure returns from
                // inside the block.
                httpClient.newCall(request).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    val json = runCatching { gson.fromJson(raw, JsonObject::class.java) }.getOrNull()
                    // The request fails on a non-2xx status, on a body that does not parse as a
                    // JSON object, or when the checked field is not true. The server's error text
                    // is preferred. Otherwise, 404, 405, 502 and 503 are reported as the service
                    // not being open yet, and any other code as a failed check.
                    if (!response.isSuccessful || json == null || json.get("")?.asBoolean != true) {
                        val msg = json?.get("error")?.asString
                            ?: when (response.code) {
                                404, 405, 502, 503 ->
                                    "短码在线兑换服务尚未开启 (HTTP ${response.code}" + ""
                                else -> "激活校验未通过 (HTTP ${response.code})"
                            }
                        return@use LicenseActivationResult.Failure(msg)
                    }
                    val certificate = json.get("certificate")?.asString.orEmpty()
                    // The returned certificate goes through the same local verification, but with
                    // allowTestFixtures left at false. Fixture certificates from the server are
                    // therefore rejected even when the caller allows them.
                    val verified = verifyOfflineCertificate(
                        certificate = certificate,
                        expectedDeviceHash = deviceHash,
                        publicKeySpkiB64 = publicKeySpkiB64,
                    )
                        ?: return@use LicenseActivationResult.Failure("")
                    // Device counts reported by the server take precedence. Without them,
                    // usedDevices is 1 and maxDevices falls back to the certificate's value.
                    LicenseActivationResult.Success(
                        certificate = certificate,
                        info = verified,
                        usedDevices = json.get("usedDevices")?.asInt ?: 1,
                        maxDevices = json.get("maxDevices")?.asInt ?: verified.maxDevices,
                    )
                }
            }.getOrElse { error ->
                LicenseActivationResult.Failure("" + error.message.orEmpty())
            }
        }
    }

    /**
     * Restores the padding that Base64url segments usually omit before decoding. A 22-character
     * input has remainder 2 and gets two = signs, making 24. A remainder of 1 is never valid
     * Base64, so the decoder throws, and the callers' runCatching catches it.
     */
    private fun decodeBase64Url(input: String): ByteArray {
        val remainder = input.length % 4
        val padded = if (remainder != 0) input + "=".repeat(4 - remainder) else input
        return Base64.getUrlDecoder().decode(padded)
    }

    /** 免费主题 ID。 */
    fun isFreeThemeId(themeId: String?): Boolean {
        val id = themeId?.trim().orEmpty()
        return id.isEmpty() ||
            id.equals("system_auto", ignoreCase = true) ||
            id.equals("classic_light", ignoreCase = true) ||
            id.equals("obsidian_dark", ignoreCase = true) ||
            id.equals("material_you", ignoreCase = true)
    }

    /**
     * Null or blank counts as free, as do default and the catalog's LANG_LEFT_STANDARD id,
     * compared ignoring case.
     */
    fun isFreeLayoutId(layoutId: String?): Boolean {
        val id = layoutId?.trim().orEmpty()
        return id.isEmpty() ||
            id.equals("default", ignoreCase = true) ||
            id.equals(BuiltinLayoutCatalog.LANG_LEFT_STANDARD.id, ignoreCase = true)
    }

    /**
     * A trial is live only while its expiry lies in the future and at least one preview id is set.
     * An expired timestamp left in settings reads as inactive until
     * pruneExpiredLiveTrialOnWindowHide clears it.
     */
    fun isLiveThemeTrialActive(settings: AppSettings, nowEpochMs: Long = System.currentTimeMillis()): Boolean =
        settings.themeTrialExpiresAtMs > nowEpochMs &&
            (settings.themeTrialPreviewId.isNotBlank() || settings.themeTrialLayoutPreviewId.isNotBlank())

    fun remainingDailyLiveTrials(
        settings: AppSettings,
        todayIso: String = LocalDate.now().toString(),
    ): Int {
        // Usage recorded under an earlier date counts as zero, so the quota resets whenever the
        // ISO date string changes. With 3 allowed and 2 used today, 1 remains.
        val used = if (settings.themeTrialDailyDate == todayIso) settings.themeTrialDailyUsedCount else 0
        return (MAX_DAILY_THEME_LIVE_TRIALS - used).coerceAtLeast(0)
    }

    /**
     * Returns null once today's quota is used up. Otherwise it returns a copy that opens a
     * 15-minute window from now and records today's usage. For example, 1 used today becomes 2,
     * and a new day starts from 0 and stores 1. A blank theme or layout id keeps the current
     * preview id, so one call can change one id without dropping the other. The debug bypass skips
     * the quota check and leaves the count unchanged.
     */
    fun startLiveThemeTrial(
        settings: AppSettings,
        themeId: String = "",
        layoutId: String = "",
        nowEpochMs: Long = System.currentTimeMillis(),
        todayIso: String = LocalDate.now().toString(),
        bypassDailyQuotaForCliDebug: Boolean = false,
    ): AppSettings? {
        val usedToday = if (settings.themeTrialDailyDate == todayIso) {
            settings.themeTrialDailyUsedCount
        } else {
            0
        }
        if (!bypassDailyQuotaForCliDebug && usedToday >= MAX_DAILY_THEME_LIVE_TRIALS) return null
        val nextThemeId = themeId.ifBlank { settings.themeTrialPreviewId }
        val nextLayoutId = layoutId.ifBlank { settings.themeTrialLayoutPreviewId }
        return settings.copy(
            themeTrialPreviewId = nextThemeId,
            themeTrialLayoutPreviewId = nextLayoutId,
            themeTrialExpiresAtMs = nowEpochMs + THEME_LIVE_TRIAL_DURATION_MS,
            themeTrialDailyDate = todayIso,
            themeTrialDailyUsedCount = if (bypassDailyQuotaForCliDebug) usedToday else usedToday + 1,
        )
    }

    /** 键盘窗口隐藏时清理已过期的 LIVE 试用；未过期时返回 null。 */
    fun pruneExpiredLiveTrialOnWindowHide(
        settings: AppSettings,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): AppSettings? {
        // Clears the preview ids and expiry but not the daily date or count, so pruning never
        // gives back quota. An expiry of 0 means no trial and is left alone.
        if (settings.themeTrialExpiresAtMs > 0L && settings.themeTrialExpiresAtMs <= nowEpochMs) {
            return settings.copy(
                themeTrialPreviewId = "",
                themeTrialExpiresAtMs = 0L,
                themeTrialLayoutPreviewId = "",
            )
        }
        return null
    }

    private val gson = Gson()

    /**
     * Lazy, so the client is only created when activateCode first sends a request, and later
     * requests reuse it.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Same Chinese text as the zhCn branch of localizedLifetimePromise, kept as a compile-time
     * constant.
     */
    const val TRANSPARENT_LIFETIME_PROMISE = "一次买断，解锁全部本机客户端与自带 API 高阶功能（Pro 功能不拆分，按同时绑定设备台数 1 / 3 / 5 台选配，支持跨平台混绑与补差扩容），无订阅费。" +
        "打字、自带 API 语音净写/帮写/问 AI 与 0.8B 离线净写保持免费；" +
        "价格随新平台上新逐步恢复正式价，早鸟期已解锁席位长期有效。" +
        "未来若推出消耗官方服务器算力的「免 Key 云端流量包」，将作为独立可选服务按需选购。"

    const val LICENSE_ACTIVATE_ENDPOINT = "https://activation.example/api/v1/license/activate"

    const val CERT_PREFIX = ""
    /** LIVE 主题试用时长（15 分钟）。 */
    const val THEME_LIVE_TRIAL_DURATION_MS = 15L * 60L * 1000L
    /**
     * Daily cap on live theme trials, shared by remainingDailyLiveTrials and startLiveThemeTrial,
     * so the two always agree on what is left.
     */
    const val MAX_DAILY_THEME_LIVE_TRIALS = 3
    private val REVOKED_TEST_CODE_IDS = setOf("", "")

    /**
     * A fixed day of 86,400,000 ms. Trial days are counted from elapsed milliseconds rather than
     * calendar dates, so time-zone or daylight-saving changes do not shift them.
     */
    private const val DAY_MS: Long = 24L * 60L * 60L * 1000L

    private val INVISIBLE_CHARS_REGEX = Regex("")

    private val VALID_SHORT_CODE_REGEX =
        Regex("")

    private val EMBEDDED_CERT_REGEX = Regex(
        "",
    )

    private val COMPACTED_CERT_REGEX = Regex("")

    private val INCOMPLETE_CERT_PREFIX_REGEX = Regex("")

    private val EMBEDDED_SHORT_CODE_REGEX = Regex("")

}
