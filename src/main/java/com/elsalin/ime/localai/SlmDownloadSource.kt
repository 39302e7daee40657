package com.elsalin.ime.localai

/**
 * The downloadable shape of a per-domain SLM: one base model + one small LoRA adapter
 * for that domain.
 */
data class SlmDownloadSource(
    /** URL of the base model artifact. */
    val baseUrl: String,
    /** Optional mirror list for the base model. */
    val baseMirrorUrls: List<String> = emptyList(),
    /** Byte size of the base model artifact. */
    val baseSizeBytes: Long = 0L,
    /** SHA-256 hex of the base model artifact. */
    val baseExpectedSha256: String = "",
    /** URL of the per-domain LoRA adapter weights. */
    val loraUrl: String = "",
    /** Optional mirror list for the LoRA. */
    val loraMirrorUrls: List<String> = emptyList(),
    /** Byte size of the LoRA artifact. */
    val loraSizeBytes: Long = 0L,
    /** SHA-256 hex of the LoRA artifact. */
    val loraExpectedSha256: String = "",
) {
    /**
     * Total bytes to download for one domain (base + LoRA), with negative sizes counted as zero.
     */
    val totalSizeBytes: Long get() = baseSizeBytes.coerceAtLeast(0) + loraSizeBytes.coerceAtLeast(0)
}
