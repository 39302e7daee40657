/*
 * Keeps API keys out of the plain settings by encrypting them into a KeyValueStore and merging
 * them back on load. On save, stripSecretsForPublicPersistence blanks every key field, and
 * saveSecretsFromSettings writes the encrypted keys in one putEntries batch. On load,
 * hydrateSettingsWithSecrets fills blank fields from the store and rebuilds providers known only
 * from stored key names.
 */
package com.elsalin.ime.data

import android.content.Context

/**
 * 负责 API Key 的加密存储与解密读取，并可检测配置中残留的明文密钥。
 *
 * 持久化只保存经 [SecretCipher] 加密后的密文。
 */
class SecretVault(
    val store: KeyValueStore,
    private val cipher: SecretCipher,
) {

    /**
     * Trims first, so whitespace-only input deletes the key instead of storing it; if encryption
     * fails, the result is an empty string and nothing is written.
     */
    fun putSecret(key: String, plainText: String) {
        val trimmed = plainText.trim()
        if (trimmed.isEmpty()) {
            store.remove(key)
            return
        }
        val encrypted = runCatching { cipher.encrypt(trimmed) }.getOrDefault("")
        if (encrypted.isNotEmpty()) {
            store.putString(key, encrypted)
        }
    }

    /**
     * Returns an empty string for a missing key, a blank stored value or an undecryptable value,
     * so callers see all three as an unset secret.
     */
    fun getSecret(key: String): String {
        val raw = store.getString(key, null) ?: return ""
        if (raw.isBlank()) return ""
        return runCatching { cipher.decrypt(raw) }.getOrDefault("")
    }

    /**
     * Returns the stored text undecrypted, or null when the key is absent.
     */
    fun getRawCiphertext(key: String): String? = store.getString(key, null)

    /**
     * Collects every change in one ordered map for a single putEntries call; null is the marker
     * the stale-key loop uses for clearing, so a blank or unencryptable key also clears its entry.
     */
    fun saveSecretsFromSettings(settings: AppSettings) {
        fun enc(s: String): String? {
            val t = s.trim()
            if (t.isEmpty()) return null
            return runCatching { cipher.encrypt(t) }.getOrNull()
        }
        val updates = LinkedHashMap<String, String?>()
        updates[KEY_STT_API_KEY] = enc(settings.sttConfig.apiKey)
        updates[KEY_LLM_API_KEY] = enc(settings.llmConfig.apiKey)
        updates[KEY_MM_API_KEY] = enc(settings.multimodalConfig.apiKey)
        updates[KEY_JEV_API_KEY] = enc(settings.jevLlmConfig.apiKey)
        val liveVaultIds = HashSet<String>()
        for ((pid, cred) in settings.providerVault) {
            // The map key wins, and the credential's own providerId is only used when the key is
            // blank; an id that is empty after trimming writes nothing.
            val providerId = pid.ifBlank { cred.providerId }.trim()
            if (providerId.isEmpty()) continue
            // For id "demo" these are sec_vault_demo_api_key and sec_vault_demo_stt_api_key, both
            // recorded as live so the cleanup loop keeps them.
            val encApi = vaultApiKeyName(providerId)
            val encStt = vaultSttApiKeyName(providerId)
            liveVaultIds.add(encApi)
            liveVaultIds.add(encStt)
            updates[encApi] = enc(cred.apiKey)
            updates[encStt] = enc(cred.sttApiKey)
        }
        // 清除已不在 providerVault 中的 Provider 密钥
        for (key in store.getAllKeys()) {
            // Matching is on full key names with trimmed ids, so " demo " and "demo" share one
            // pair, and every other sec_vault_ key is queued as null.
            if (key.startsWith(PREFIX_VAULT_SECRET) && key !in liveVaultIds) {
                updates[key] = null
            }
        }
        store.putEntries(updates)
    }

    /**
     * Non-blank values already in the settings take precedence; only blank fields are filled from
     * the store.
     */
    fun hydrateSettingsWithSecrets(settings: AppSettings): AppSettings {
        val sttApiKey = if (settings.sttConfig.apiKey.isNotBlank()) settings.sttConfig.apiKey else getSecret(KEY_STT_API_KEY)
        val llmApiKey = if (settings.llmConfig.apiKey.isNotBlank()) settings.llmConfig.apiKey else getSecret(KEY_LLM_API_KEY)
        val mmApiKey = if (settings.multimodalConfig.apiKey.isNotBlank()) settings.multimodalConfig.apiKey else getSecret(KEY_MM_API_KEY)
        val jevApiKey = if (settings.jevLlmConfig.apiKey.isNotBlank()) settings.jevLlmConfig.apiKey else getSecret(KEY_JEV_API_KEY)
        // Keyed by trimmed id, so map keys differing only by spaces collapse into one entry, with
        // the later one winning.
        val hydratedVault = LinkedHashMap<String, ProviderCredential>()
        for ((pid, cred) in settings.providerVault) {
            val providerId = pid.ifBlank { cred.providerId }.trim()
            if (providerId.isEmpty()) continue
            val api = cred.apiKey.ifBlank { getSecret(vaultApiKeyName(providerId)) }
            val stt = cred.sttApiKey.ifBlank { getSecret(vaultSttApiKeyName(providerId)) }
            hydratedVault[providerId] = cred.copy(
                providerId = providerId,
                apiKey = api,
                sttApiKey = stt,
            )
        }
        // 恢复仅存在于加密库、尚未出现在 providerVault 中的 Provider
        for (key in store.getAllKeys()) {
            if (!key.startsWith(PREFIX_VAULT_SECRET)) continue
            // The STT suffix must be tested first because _stt_api_key also ends in _api_key;
            // otherwise sec_vault_demo_stt_api_key would yield the id demo_stt.
            val providerId = when {
                key.endsWith(SUFFIX_STT_API_KEY) -> key.removePrefix(PREFIX_VAULT_SECRET).removeSuffix(SUFFIX_STT_API_KEY)
                key.endsWith(SUFFIX_API_KEY) -> key.removePrefix(PREFIX_VAULT_SECRET).removeSuffix(SUFFIX_API_KEY)
                else -> ""
            }
            // Each recovered id is met once per suffix, and the membership check skips the second
            // visit after the first has added it.
            if (providerId.isBlank() || providerId in hydratedVault) continue
            val api = getSecret(vaultApiKeyName(providerId))
            val stt = getSecret(vaultSttApiKeyName(providerId))
            // Ids whose stored secrets are both missing or undecryptable are not recreated.
            if (api.isBlank() && stt.isBlank()) continue
            hydratedVault[providerId] = ProviderCredential(
                providerId = providerId,
                apiKey = api,
                sttApiKey = stt,
            )
        }
        // The four keys and the rebuilt vault are merged first because the catalog step below
        // reads the merged settings.
        val merged = settings.copy(
            sttConfig = settings.sttConfig.copy(apiKey = sttApiKey),
            llmConfig = settings.llmConfig.copy(apiKey = llmApiKey),
            multimodalConfig = settings.multimodalConfig.copy(apiKey = mmApiKey),
            jevLlmConfig = settings.jevLlmConfig.copy(apiKey = jevApiKey),
            providerVault = hydratedVault,
        )
        // hydrate 完成后由 UnifiedProviderCatalog 根据合并后的设置重新整理 providerVault。
        return merged.copy(
            providerVault = UnifiedProviderCatalog.hydrateVaultFromSettings(merged),
        )
    }

    /**
     * 返回用于公开持久化的配置副本：
     *
     * - 所有 sttConfig / llmConfig / multimodalConfig / jevLlmConfig
     *   以及 providerVault 的 apiKey / sttApiKey 都会被置空；
     * - 调用方需另行通过 saveSecretsFromSettings 把完整配置写入加密库。
     */
    fun stripSecretsForPublicPersistence(settings: AppSettings): AppSettings =
        settings.copy(
            sttConfig = settings.sttConfig.copy(apiKey = ""),
            llmConfig = settings.llmConfig.copy(apiKey = ""),
            multimodalConfig = settings.multimodalConfig.copy(apiKey = ""),
            jevLlmConfig = settings.jevLlmConfig.copy(apiKey = ""),
            providerVault = settings.providerVault.mapValues { (_, credential) ->
                credential.copy(apiKey = "", sttApiKey = "")
            },
        )

    companion object {
        // 默认的 master key 别名
        const val DEFAULT_KEY_ALIAS = "typefree_master_key_v1"

        const val PREFS_NAME = "typefree_secure_secrets"

        // 各类 API Key 的持久化 key
        const val KEY_STT_API_KEY = "sec_stt_api_key"
        const val KEY_LLM_API_KEY = "sec_llm_api_key"
        const val KEY_MM_API_KEY = "sec_mm_api_key"
        const val KEY_JEV_API_KEY = "sec_jev_api_key"

        // Per-provider names are prefix, trimmed id, then suffix. Both scanning loops rely on this
        // layout and on the four fixed keys not starting with sec_vault_.
        private const val PREFIX_VAULT_SECRET = "sec_vault_"
        private const val SUFFIX_API_KEY = "_api_key"
        private const val SUFFIX_STT_API_KEY = "_stt_api_key"

        fun vaultApiKeyName(providerId: String): String =
            "$PREFIX_VAULT_SECRET${providerId.trim()}$SUFFIX_API_KEY"

        fun vaultSttApiKeyName(providerId: String): String =
            "$PREFIX_VAULT_SECRET${providerId.trim()}$SUFFIX_STT_API_KEY"

        // The store is the private preferences file named PREFS_NAME (mode 0), and the cipher
        // defaults to AndroidKeyStoreAesGcmCipher.
        fun fromContext(
            context: Context,
            cipher: SecretCipher = AndroidKeyStoreAesGcmCipher(),
        ): SecretVault = SecretVault(
            store = SharedPreferencesKeyValueStore(
                context.getSharedPreferences(PREFS_NAME, 0)
            ),
            cipher = cipher,
        )

        // 测试用：内存 store + JVM AES-GCM cipher
        fun inMemory(cipher: SecretCipher = JvmAesGcmCipher()): SecretVault = SecretVault(
            store = InMemoryKeyValueStore(),
            cipher = cipher,
        )

        /**
         * 判断给定的 AppSettings 中是否仍含有明文 API Key。
         */
        fun containsPlaintextSecrets(settings: AppSettings): Boolean =
            settings.sttConfig.apiKey.isNotBlank() ||
                settings.llmConfig.apiKey.isNotBlank() ||
                settings.multimodalConfig.apiKey.isNotBlank() ||
                settings.jevLlmConfig.apiKey.isNotBlank() ||
                settings.providerVault.values.any {
                    // Whitespace-only keys count as absent, matching how putSecret and
                    // saveSecretsFromSettings trim before storing.
                    it.apiKey.isNotBlank() || it.sttApiKey.isNotBlank()
                }
    }
}
