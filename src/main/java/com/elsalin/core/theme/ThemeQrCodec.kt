/*
 * Converts keyboard theme and custom layout specs into short text tokens for QR sharing, and
 * converts them back. Encoding writes a compact big-endian binary record with DataOutputStream and
 * adds one frame byte. That byte says whether the body is zlib-deflated, which is chosen only when
 * it is smaller, or raw. The result is Base32-encoded without padding behind a type prefix.
 * Decoding reverses this: it finds the prefix in scanned text, collects the Base32 run, unframes
 * and inflates with a size cap, then parses the record, giving null for malformed input. Writer
 * and reader must keep the same field order, and the order of the code lists is part of the wire
 * format.
 */
package com.elsalin.core.theme

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlin.math.roundToInt

/**
 * 扫码分享编解码：二进制 → zlib（若收益）→ Base32。
 */
object ThemeQrCodec {

    /**
     * Marks a theme token; decoding matches it without regard to case, so scanned text may carry
     * it in any case.
     */
    const val PREFIX_THEME = "TF2:"
    const val PREFIX_LAYOUT = "TFL2:"

    /** 编码结果超过此长度时截短描述后重新编码 */
    private const val QR_COMFORT_BASE32_LIMIT = 440

    /**
     * Cap on inflated bytes: zlibDecompress returns null once output would pass this, so a short
     * token cannot expand into a large allocation.
     */
    private const val MAX_DECOMPRESSED_BYTES = 65_536

    /**
     * First byte of every binary record; both deserializers return null when it differs.
     */
    private const val WIRE_VERSION = 1

    /**
     * Frame byte values written by frameAndEncodeBase32 and checked by decodeFramedBase32; any
     * other value makes decoding return null.
     */
    private const val COMP_RAW = 0
    private const val COMP_ZLIB = 1

    /**
     * A shape's index in this list is the byte that goes on the wire. An unlisted code is written
     * as index 0, and a byte past the end reads back as a null code handed to fromCode. Appending
     * keeps old tokens readable, but reordering or removing entries changes what existing tokens
     * decode to.
     */
    private val SHAPE_CODES = listOf(
        "rounded", "chamfered_mecha", "retro_round", "pill_capsule",
        "pixel_step", "cat_ear", "keyless_borderless"
    )
    /**
     * Same index encoding as SHAPE_CODES, for corner stickers; any unlisted sticker is sent as
     * index 0, "none".
     */
    private val STICKER_CODES = listOf("none", "paw", "star", "mecha_crosshair", "leaf", "relic_spiral", "heart", "sparkle")
    private val FONT_CODES = listOf("default", "monospace", "serif", "rounded")
    private val CANDIDATE_CODES = listOf("chip_all", "first_only", "borderless", "underline")
    private val PARTICLE_CODES = listOf("none", "ripple_ring", "star_sparks", "pixel_blocks", "sakura_petals", "ink_drop")
    private val MASCOT_CODES = listOf("none", "pixel_cat", "cyber_combo", "zen_woodfish", "zonai_pulse")
    private val BACKDROP_PATTERN_CODES = listOf(
        "none", "zonai_rings", "mecha_hex", "dot_matrix", "ink_waves",
        "star_constellation", "comic_slash", "argyle_plaid", "topo_contour"
    )
    /**
     * Sound pack ids by index; a pack not in this list is sent as index 0, "system".
     */
    private val SOUND_CODES = listOf("system", "hifi_thocky", "cherry_blue", "topre_silent", "retro_typewriter", "water_drop")

    /**
     * Layout key roles, indexed the same way for positioned keys and row keys; a role missing here
     * is sent as index 0, "char".
     */
    private val ROLE_CODES = listOf(
        "char", "shift_or_clear", "backspace", "space_smart", "enter_smart", "comma_smart",
        "period_smart", "layer_symbol_emoji", "language_toggle", "tab", "escape", "arrow_left",
        "arrow_right", "arrow_up", "arrow_down", "clipboard_open", "voice_panel_open", "undo_action", "spacer"
    )

    /**
     * Clamps the spec first so every written value is already in range. If the token is longer
     * than 440 characters and the description exceeds 36 characters, it re-encodes once with the
     * description cut to 36. That second result is not measured again, so it can still be longer
     * than the limit.
     */
    fun encodeThemeQrPayload(spec: KeyboardThemeSpec): String {
        val s = spec.clampedCopy()
        // serializeThemeBinary itself also cuts the description to 140 characters, so the first
        // attempt already carries at most that much.
        var out = frameAndEncodeBase32(PREFIX_THEME, serializeThemeBinary(s, s.description))
        if (out.length > QR_COMFORT_BASE32_LIMIT && s.description.length > 36) {
            out = frameAndEncodeBase32(PREFIX_THEME, serializeThemeBinary(s, s.description.take(36)))
        }
        return out
    }

    /**
     * Returns null for a missing prefix or a token under 16 characters. The same holds for bad
     * Base32, an unknown frame byte, a wrong wire version, or any exception while parsing, which
     * runCatching turns into null. The parsed spec is clamped again, so decoded values go through
     * the same range rules as locally built ones.
     */
    fun decodeThemeQrPayload(raw: String?): KeyboardThemeSpec? {
        val body = extractTokenWithPrefix(raw, PREFIX_THEME) ?: return null
        return runCatching {
            // runCatching is inline, so this return leaves decodeThemeQrPayload at once with null.
            val plain = decodeFramedBase32(body) ?: return null
            deserializeThemeBinary(plain)?.clampedCopy()
        }.getOrNull()
    }

    /**
     * Same one-step description fallback as encodeThemeQrPayload, but the spec is not clamped
     * first; serializeLayoutBinary coerces each number as it writes it.
     */
    fun encodeLayoutQrPayload(spec: CustomKeyboardLayoutSpec): String {
        var out = frameAndEncodeBase32(PREFIX_LAYOUT, serializeLayoutBinary(spec, spec.description))
        if (out.length > QR_COMFORT_BASE32_LIMIT && spec.description.length > 36) {
            out = frameAndEncodeBase32(PREFIX_LAYOUT, serializeLayoutBinary(spec, spec.description.take(36)))
        }
        return out
    }

    /**
     * With requireRenderSafe left true, a layout that parses but fails
     * LayoutTopologyValidator.isRenderSafe comes back as null. Passing false returns any parsed
     * spec unchecked.
     */
    fun decodeLayoutQrPayload(raw: String?, requireRenderSafe: Boolean = true): CustomKeyboardLayoutSpec? {
        val body = extractTokenWithPrefix(raw, PREFIX_LAYOUT) ?: return null
        return runCatching {
            val plain = decodeFramedBase32(body) ?: return null
            deserializeLayoutBinary(plain)?.let { spec ->
                if (requireRenderSafe && !LayoutTopologyValidator.isRenderSafe(spec)) null else spec
            }
        }.getOrNull()
    }

    /**
     * Finds the prefix anywhere in raw, ignoring case, and collects the Base32 characters after
     * it, upper-cased. Before the first collected character, '=' and whitespace are skipped; after
     * it, they end the token, as does any other non-Base32 character. Example: "scan tf2: mfrgg...
     * end" yields "MFRGG..." up to the next space. Tokens shorter than 16 characters give null,
     * screening out short accidental matches.
     */
    fun extractTokenWithPrefix(raw: String?, prefix: String): String? {
        if (raw.isNullOrBlank()) return null
        val hay = raw.uppercase()
        val needle = prefix.uppercase()
        // Only the first occurrence is used; if its token is too short, later occurrences are not
        // tried.
        val at = hay.indexOf(needle)
        if (at < 0) return null
        val start = at + needle.length
        val sb = StringBuilder()
        var i = start
        while (i < raw.length) {
            val c = raw[i].uppercaseChar()
            when {
                c in 'A'..'Z' -> sb.append(c)
                c in '2'..'7' -> sb.append(c)
                c == '=' || c.isWhitespace() -> {
                    if (sb.isNotEmpty()) break
                }
                else -> break
            }
            i++
        }
        val token = sb.toString()
        return token.takeIf { it.length >= 16 }
    }

    /**
     * Sends the deflated body with frame byte 1 only when it is strictly shorter than the input;
     * otherwise it sends the raw bytes with frame byte 0. This keeps small records raw when zlib's
     * header and checksum would make them bigger. Example: a 30-byte record that deflates to 34
     * bytes goes out as 31 bytes.
     */
    private fun frameAndEncodeBase32(prefix: String, rawBytes: ByteArray): String {
        val compressed = zlibCompress(rawBytes)
        val framed = if (compressed.size < rawBytes.size) {
            byteArrayOf(COMP_ZLIB.toByte()) + compressed
        } else {
            byteArrayOf(COMP_RAW.toByte()) + rawBytes
        }
        return prefix + encodeBase32NoPad(framed)
    }

    /**
     * Needs a frame byte plus at least one payload byte, so empty or one-byte results give null.
     * Zlib bodies start at offset 1 and are inflated under the MAX_DECOMPRESSED_BYTES cap.
     */
    private fun decodeFramedBase32(base32Body: String): ByteArray? {
        val framed = decodeBase32(base32Body) ?: return null
        if (framed.size < 2) return null
        return when (framed[0].toInt() and 0xff) {
            COMP_RAW -> framed.copyOfRange(1, framed.size)
            COMP_ZLIB -> zlibDecompress(framed, 1, framed.size - 1)
            else -> null
        }
    }

    /**
     * Theme record order: version, six length-prefixed texts, tags, flags byte, seven enum
     * indices, seven quantized dimensions, five one-byte scalars. Then come the optional sections
     * the flags announce, and last the light and optional dark colors. deserializeThemeBinary
     * reads in exactly this order, so a new field must be added at the same place in both.
     */
    private fun serializeThemeBinary(spec: KeyboardThemeSpec, descOverride: String): ByteArray {
        return ByteArrayOutputStream(256).use { bytes ->
            DataOutputStream(bytes).use { out ->
                out.writeByte(WIRE_VERSION)
                writeUtf16Len(out, spec.id.take(64))
                writeUtf16Len(out, spec.name.take(40))
                // nameEn equal to name is sent empty; the reader's ifBlank restores it from name.
                writeUtf16Len(out, if (spec.nameEn == spec.name) "" else spec.nameEn.take(48))
                writeUtf16Len(out, spec.author.take(40))
                // The default version "1.0.0" goes out as an empty string and comes back through
                // the reader's ifBlank, saving bytes in the common case.
                writeUtf16Len(out, if (spec.version == "1.0.0") "" else spec.version.take(20))
                writeUtf16Len(out, descOverride.take(140))
                // Tags are trimmed and cut to 20 characters, empty ones are dropped, and at most 8
                // are kept, so the count fits one byte.
                val tags = spec.tags.map { it.trim().take(20) }.filter { it.isNotEmpty() }.take(8)
                out.writeByte(tags.size)
                for (tag in tags) writeUtf8Short(out, tag)

                val hasDark = spec.darkColors != null
                // A particle color of 0 means none: its four bytes are left out and the reader
                // rebuilds 0.
                val hasParticle = spec.particleColor != 0L
                // Rules with a blank package or a blank value are dropped and at most 16 kept; an
                // empty result clears flag bit 8 and writes no section.
                val appRules = spec.appPackageRules.entries
                    .filter { it.key.isNotBlank() && it.value.isNotBlank() }
                    .take(16)
                // Paths are sanitized before presence is decided, so a path that sanitizes to
                // empty adds no bytes and sets no flag.
                val stickerPath = SafeSvgPathValidator.sanitizeOrEmpty(spec.customStickerPath, 280, 36)
                val backdropPath = SafeSvgPathValidator.sanitizeOrEmpty(spec.customBackdropPath, 640, 72)
                // Decides whether the layout section exists at all. Each condition here matches
                // one bit of the mask built below, so when this is true the mask has at least one
                // bit set.
                val hasLayout = stickerPath.isNotEmpty() || backdropPath.isNotEmpty() ||
                    KeyboardThemeSpec.sanitizeMultilinePlainText(spec.spaceBarLabel, 56, 3).isNotEmpty() ||
                    spec.spaceBarTicker.trim().isNotEmpty() || spec.hideSpaceBarText ||
                    spec.spaceBarFontSizeSp > 0f || spec.spaceBarMaxLines > 1 ||
                    spec.keyAccents.any { it.key.isNotBlank() && it.value.bg != 0L }
                // Flags byte bits: 1 free tier, 2 dark tokens follow, 4 particle color follows, 8
                // app rules follow, 16 backdrop section follows, 32 layout section follows. The
                // reader tests the same bits.
                out.writeByte(
                    (if (spec.isFreeTier) 1 else 0) or
                        (if (hasDark) 2 else 0) or
                        (if (hasParticle) 4 else 0) or
                        (if (appRules.isNotEmpty()) 8 else 0) or
                        (if (spec.backdropPattern != BackdropPatternKind.NONE || backdropPath.isNotEmpty()) 16 else 0) or
                        (if (hasLayout) 32 else 0)
                )
                // Each enum goes out as its index in the matching code list; indexOf gives -1 for
                // an unlisted code and coerceAtLeast(0) turns that into 0.
                out.writeByte(SHAPE_CODES.indexOf(spec.shapeKind.wireCode).coerceAtLeast(0))
                out.writeByte(STICKER_CODES.indexOf(spec.cornerSticker.wireCode).coerceAtLeast(0))
                out.writeByte(FONT_CODES.indexOf(spec.fontKind.wireCode).coerceAtLeast(0))
                out.writeByte(CANDIDATE_CODES.indexOf(spec.candidateStyle.wireCode).coerceAtLeast(0))
                out.writeByte(PARTICLE_CODES.indexOf(spec.particleEffect.wireCode).coerceAtLeast(0))
                out.writeByte(MASCOT_CODES.indexOf(spec.overhangMascot.wireCode).coerceAtLeast(0))
                out.writeByte(SOUND_CODES.indexOf(spec.soundPackId.wireCode).coerceAtLeast(0))

                // Dimensions are unsigned shorts in twentieths of a dp, clamped to 0..120 dp.
                // Example: 8.5 dp is written as 170 and read back as 170 / 20 = 8.5.
                out.writeShort(quantizeDp20(spec.cornerRadiusDp))
                out.writeShort(quantizeDp20(spec.funcCornerRadiusDp))
                out.writeShort(quantizeDp20(spec.bottomRimDp))
                out.writeShort(quantizeDp20(spec.borderWidthDp))
                out.writeShort(quantizeDp20(spec.pressDepthDp))
                out.writeShort(quantizeDp20(spec.candidateCornerDp))
                out.writeShort(quantizeDp20(spec.candidateBorderWidthDp))
                // Alphas are bytes in 1/200 steps, so 0.35 becomes 70 and reads back as 0.35; the
                // range is 0..200.
                out.writeByte((spec.badgeAlpha.coerceIn(0f, 1f) * 200).roundToInt().coerceIn(0, 200))
                out.writeByte((spec.keyCapAlpha.coerceIn(0f, 1f) * 200).roundToInt().coerceIn(0, 200))
                out.writeByte((spec.wallpaperDimAlpha.coerceIn(0f, 1f) * 200).roundToInt().coerceIn(0, 200))
                // Haptic scale in hundredths: 0..2.5 maps to 0..250, so 1.25 becomes 125.
                out.writeByte((spec.hapticScale.coerceIn(0f, 2.5f) * 100).roundToInt().coerceIn(0, 250))
                // writeByte keeps only the low 8 bits; clamping to 120 keeps the count exact.
                out.writeByte(spec.maxParticles.coerceIn(0, 120))
                if (hasParticle) {
                    // Keeps the low 32 bits of the ARGB value and writes them as a signed int; the
                    // reader masks back to an unsigned Long.
                    out.writeInt((spec.particleColor and 0xFFFFFFFFL).toInt())
                }
                if (appRules.isNotEmpty()) {
                    // Rule count byte, then each package and value cut to 64 characters as
                    // one-byte-length UTF-8.
                    out.writeByte(appRules.size)
                    for (rule in appRules) {
                        writeUtf8Short(out, rule.key.take(64))
                        writeUtf8Short(out, rule.value.take(64))
                    }
                }
                // Present when a built-in pattern or a custom backdrop path is set, the same test
                // as flag bit 16. It holds the pattern index and alpha, then a byte saying whether
                // four color bytes follow; a color of 0 is not sent.
                if (spec.backdropPattern != BackdropPatternKind.NONE || backdropPath.isNotEmpty()) {
                    out.writeByte(BACKDROP_PATTERN_CODES.indexOf(spec.backdropPattern.wireCode).coerceAtLeast(0))
                    out.writeByte((spec.backdropPatternAlpha.coerceIn(0f, 1f) * 200).roundToInt().coerceIn(0, 200))
                    val hasPatternColor = spec.backdropPatternColor != 0L
                    out.writeByte(if (hasPatternColor) 1 else 0)
                    if (hasPatternColor) out.writeInt((spec.backdropPatternColor and 0xFFFFFFFFL).toInt())
                }
                // Starts with a mask: bit 1 is sticker path plus fill byte, and bit 2 is backdrop
                // path plus flags (1 cover mode, 2 fill). Bit 4 is space-bar label, ticker, line
                // and hide flags, and font size. Bit 8 is key accents. Parts are written in bit
                // order.
                if (hasLayout) {
                    val spaceLabel = KeyboardThemeSpec.sanitizeMultilinePlainText(spec.spaceBarLabel, 56, 3)
                    val spaceTicker = spec.spaceBarTicker.trim().take(14)
                    // Accents with a blank role id or a zero background are skipped, and at most
                    // 12 are kept.
                    val accents = spec.keyAccents.entries
                        .filter { it.key.isNotBlank() && it.value.bg != 0L }
                        .take(12)
                    var mask = 0
                    if (stickerPath.isNotEmpty()) mask = mask or 1
                    if (backdropPath.isNotEmpty()) mask = mask or 2
                    if (spaceLabel.isNotEmpty() || spaceTicker.isNotEmpty() || spec.hideSpaceBarText ||
                        spec.spaceBarFontSizeSp > 0f || spec.spaceBarMaxLines > 1
                    ) mask = mask or 4
                    if (accents.isNotEmpty()) mask = mask or 8
                    out.writeByte(mask)
                    if (mask and 1 != 0) {
                        writeUtf16Len(out, stickerPath)
                        out.writeByte(if (spec.customStickerFill) 1 else 0)
                    }
                    if (mask and 2 != 0) {
                        writeUtf16Len(out, backdropPath)
                        // Any mode other than "cover", in any case, is sent as bit 1 clear, which
                        // the reader turns into "tile".
                        val backdropFlags = (if ("cover".equals(spec.customBackdropMode, ignoreCase = true)) 1 else 0) or
                            (if (spec.customBackdropFill) 2 else 0)
                        out.writeByte(backdropFlags)
                    }
                    if (mask and 4 != 0) {
                        writeUtf8Short(out, spaceLabel)
                        writeUtf8Short(out, spaceTicker)
                        // The low three bits hold max lines clamped to 1..3, and bit 0x80 holds
                        // the hide flag. Example: two lines with hidden text gives 0x82.
                        val barFlags = (spec.spaceBarMaxLines.coerceIn(1, 3) and 0x07) or
                            (if (spec.hideSpaceBarText) 0x80 else 0)
                        out.writeByte(barFlags)
                        // A byte of 0 means no size set. Otherwise it is sp × 10, clamped to
                        // 75..160, so 12.5 sp becomes 125.
                        out.writeByte(
                            when {
                                spec.spaceBarFontSizeSp <= 0f -> 0
                                else -> (spec.spaceBarFontSizeSp.coerceIn(7.5f, 16f) * 10).roundToInt().coerceIn(75, 160)
                            }
                        )
                    }
                    if (mask and 8 != 0) {
                        out.writeByte(accents.size)
                        // Each accent is its id cut to 16 characters and a background int, then a
                        // byte saying whether a foreground int follows; a foreground of 0 is not
                        // sent.
                        for ((id, acc) in accents) {
                            writeUtf8Short(out, id.take(16))
                            out.writeInt((acc.bg and 0xFFFFFFFFL).toInt())
                            val hasFg = acc.fg != 0L
                            out.writeByte(if (hasFg) 1 else 0)
                            if (hasFg) out.writeInt((acc.fg and 0xFFFFFFFFL).toInt())
                        }
                    }
                }
                // Light tokens always follow; dark tokens follow only when flag bit 2 was set.
                writeColorTokens(out, spec.colors)
                spec.darkColors?.let { writeColorTokens(out, it) }
            }
            // Runs after the inner use block has closed, and so flushed, the DataOutputStream.
            bytes.toByteArray()
        }
    }

    /**
     * Reads serializeThemeBinary's fields in the same order, putting defaults in for blank texts.
     * Running out of bytes throws EOFException from DataInputStream, and an over-long string
     * length throws from require. Both exceptions reach the runCatching in decodeThemeQrPayload.
     */
    private fun deserializeThemeBinary(bytes: ByteArray): KeyboardThemeSpec? {
        return DataInputStream(ByteArrayInputStream(bytes)).use { inp ->
            if (inp.readUnsignedByte() != WIRE_VERSION) return null
            val id = readUtf16Len(inp).ifBlank { "qr_theme" }
            val name = readUtf16Len(inp).ifBlank { "扫码主题" }
            val nameEn = readUtf16Len(inp).ifBlank { name }
            val author = readUtf16Len(inp).ifBlank { "Community" }
            val version = readUtf16Len(inp).ifBlank { "1.0.0" }
            val desc = readUtf16Len(inp)
            // The read cap of 16 is above the writer's 8. Tags that read blank are dropped only
            // after they are read, so the stream position stays aligned.
            val tagCount = inp.readUnsignedByte().coerceAtMost(16)
            val tags = List(tagCount) { readUtf8Short(inp) }.filter { it.isNotBlank() }
            val flags = inp.readUnsignedByte()
            val isFree = flags and 1 != 0
            val hasDark = flags and 2 != 0
            val hasParticle = flags and 4 != 0
            val hasAppRules = flags and 8 != 0
            val hasBackdrop = flags and 16 != 0
            val hasLayout = flags and 32 != 0
            // getOrNull turns an index past the list end into a null code; each fromCode decides
            // what null maps to.
            val shape = KeycapShapeKind.fromCode(SHAPE_CODES.getOrNull(inp.readUnsignedByte()))
            val sticker = KeycapCornerSticker.fromCode(STICKER_CODES.getOrNull(inp.readUnsignedByte()))
            val font = ThemeFontKind.fromCode(FONT_CODES.getOrNull(inp.readUnsignedByte()))
            val candidate = CandidateBoxStyle.fromCode(CANDIDATE_CODES.getOrNull(inp.readUnsignedByte()))
            val particle = ParticleEffectKind.fromCode(PARTICLE_CODES.getOrNull(inp.readUnsignedByte()))
            val mascot = OverhangMascotKind.fromCode(MASCOT_CODES.getOrNull(inp.readUnsignedByte()))
            val sounds = CustomSoundPackId.fromCode(SOUND_CODES.getOrNull(inp.readUnsignedByte()))
            // Reverses quantizeDp20: raw 170 gives 8.5 dp.
            val corner = inp.readUnsignedShort() / 20f
            val func = inp.readUnsignedShort() / 20f
            val rim = inp.readUnsignedShort() / 20f
            val border = inp.readUnsignedShort() / 20f
            val press = inp.readUnsignedShort() / 20f
            val candCorner = inp.readUnsignedShort() / 20f
            val candBorder = inp.readUnsignedShort() / 20f
            val badge = inp.readUnsignedByte() / 200f
            val keyCapAlpha = inp.readUnsignedByte() / 200f
            val dim = inp.readUnsignedByte() / 200f
            // Hundredths back to a scale: 125 gives 1.25.
            val haptic = inp.readUnsignedByte() / 100f
            val maxParticles = inp.readUnsignedByte()
            val particleColor = if (hasParticle) inp.readInt().toLong() and 0xFFFFFFFFL else 0L
            val appRules = if (hasAppRules) {
                // Pairs are read even when one side is blank, so the stream stays aligned, but
                // only complete pairs are stored. A repeated package keeps the last value because
                // put overwrites.
                val n = inp.readUnsignedByte().coerceAtMost(32)
                buildMap {
                    repeat(n) {
                        val pkg = readUtf8Short(inp)
                        val tid = readUtf8Short(inp)
                        if (pkg.isNotBlank() && tid.isNotBlank()) put(pkg, tid)
                    }
                }
            } else {
                emptyMap()
            }
            // Values used when flag bit 16 is clear: no pattern, alpha 0.22, color 0.
            var backdropPattern = BackdropPatternKind.NONE
            var backdropPatternAlpha = 0.22f
            var backdropPatternColor = 0L
            if (hasBackdrop) {
                backdropPattern = BackdropPatternKind.fromCode(BACKDROP_PATTERN_CODES.getOrNull(inp.readUnsignedByte()))
                backdropPatternAlpha = inp.readUnsignedByte() / 200f
                // Any non-zero presence byte means a four-byte color follows.
                if (inp.readUnsignedByte() != 0) {
                    backdropPatternColor = inp.readInt().toLong() and 0xFFFFFFFFL
                }
            }
            // Defaults for every part of the layout section, kept when flag bit 32 or the matching
            // mask bit is clear.
            var stickerPath = ""
            var stickerFill = false
            var backdropPath = ""
            var backdropCover = false
            var backdropFill = false
            var spaceBarLabel = ""
            var spaceBarTicker = ""
            var hideSpaceBarText = false
            var spaceBarMaxLines = 1
            var spaceBarFontSizeSp = 0f
            val keyAccents = mutableMapOf<String, KeyAccentOverride>()
            if (hasLayout) {
                val layoutMask = inp.readUnsignedByte()
                if (layoutMask and 1 != 0) {
                    stickerPath = readUtf16Len(inp)
                    stickerFill = inp.readUnsignedByte() != 0
                }
                if (layoutMask and 2 != 0) {
                    backdropPath = readUtf16Len(inp)
                    val backdropFlags = inp.readUnsignedByte()
                    backdropCover = backdropFlags and 1 != 0
                    backdropFill = backdropFlags and 2 != 0
                }
                if (layoutMask and 4 != 0) {
                    spaceBarLabel = readUtf8Short(inp)
                    spaceBarTicker = readUtf8Short(inp)
                    val barFlags = inp.readUnsignedByte()
                    hideSpaceBarText = barFlags and 0x80 != 0
                    // Low bits of 0, or of 4 to 7, become 1 or 3 through coerceIn.
                    spaceBarMaxLines = (barFlags and 0x07).coerceIn(1, 3)
                    val fontRaw = inp.readUnsignedByte()
                    // Bytes outside 75..160, including 0, leave the size at 0f, meaning unset.
                    if (fontRaw in 75..160) spaceBarFontSizeSp = fontRaw / 10f
                }
                if (layoutMask and 8 != 0) {
                    // Entries with a blank role id are read and discarded, and a repeated id keeps
                    // the last override.
                    val count = inp.readUnsignedByte().coerceAtMost(16)
                    repeat(count) {
                        val roleId = readUtf8Short(inp)
                        val bg = inp.readInt().toLong() and 0xFFFFFFFFL
                        val fg = if (inp.readUnsignedByte() != 0) inp.readInt().toLong() and 0xFFFFFFFFL else 0L
                        if (roleId.isNotBlank()) keyAccents[roleId] = KeyAccentOverride(bg, fg)
                    }
                }
            }
            // Colors are read last, after every optional section, matching where the writer put
            // them.
            val colors = readColorTokens(inp)
            val darkColors = if (hasDark) readColorTokens(inp) else null
            KeyboardThemeSpec(
                id = id,
                name = name,
                nameEn = nameEn,
                author = author,
                version = version,
                description = desc,
                tags = tags,
                isFreeTier = isFree,
                colors = colors,
                darkColors = darkColors,
                shapeKind = shape,
                cornerRadiusDp = corner,
                funcCornerRadiusDp = func,
                bottomRimDp = rim,
                borderWidthDp = border,
                pressDepthDp = press,
                cornerSticker = sticker,
                customStickerPath = stickerPath,
                customStickerFill = stickerFill,
                fontKind = font,
                badgeAlpha = badge,
                candidateStyle = candidate,
                candidateCornerDp = candCorner,
                candidateBorderWidthDp = candBorder,
                keyCapAlpha = keyCapAlpha,
                backdropPattern = backdropPattern,
                backdropPatternColor = backdropPatternColor,
                backdropPatternAlpha = backdropPatternAlpha,
                customBackdropPath = backdropPath,
                customBackdropMode = if (backdropCover) "cover" else "tile",
                customBackdropFill = backdropFill,
                wallpaperDimAlpha = dim,
                particleEffect = particle,
                particleColor = particleColor,
                maxParticles = maxParticles,
                overhangMascot = mascot,
                hideSpaceBarText = hideSpaceBarText,
                spaceBarLabel = spaceBarLabel,
                spaceBarTicker = spaceBarTicker,
                spaceBarFontSizeSp = spaceBarFontSizeSp,
                spaceBarMaxLines = spaceBarMaxLines,
                keyAccents = keyAccents,
                soundPackId = sounds,
                hapticScale = haptic,
                appPackageRules = appRules
            )
        }
    }

    /**
     * Writes an isDark byte, then two 32-bit masks over the 26 fields. present marks non-zero
     * colors; alphaMask marks present colors whose alpha is not 0xFF. Each present color then gets
     * three RGB bytes, led by an alpha byte only when its alphaMask bit is set. Example:
     * 0xFF112233 writes 11 22 33 and 0x80112233 writes 80 11 22 33. Zero colors take no bytes.
     */
    private fun writeColorTokens(out: DataOutputStream, t: ThemeColorTokens) {
        // A field's position in this list is its bit index, and readColorTokens reads
        // vals[0]..vals[25] in the same order, so both must change together. Twenty-six fields fit
        // in a 32-bit mask.
        val fields = listOf(
            t.keyboardCanvas, t.keyboardCanvasBottom, t.keyCapBg, t.keyCapPressedBg, t.keyCapSecondaryBg,
            t.accentKeyBg, t.accentKeyText, t.spaceBarBg, t.spaceBarText, t.keyBorder,
            t.keyTopHighlight, t.keyShadow, t.keyPopupBg, t.keyTextPrimary, t.keyTextMuted,
            t.capsuleTrackBg, t.capsuleSelectedBg, t.pulseHaloColor, t.cardElevatedBg,
            t.candidateChipBg, t.candidateChipBorder, t.candidateHighlightBg, t.candidateHighlightBorder,
            t.candidateText, t.candidateHighlightText, t.keyCapSecondaryText
        )
        out.writeByte(if (t.isDark) 1 else 0)
        var present = 0
        var alphaMask = 0
        fields.forEachIndexed { i, v ->
            val rgb = v and 0xFFFFFFFFL
            if (rgb != 0L) {
                present = present or (1 shl i)
                if (((rgb ushr 24) and 0xFF).toInt() != 0xFF) {
                    alphaMask = alphaMask or (1 shl i)
                }
            }
        }
        out.writeInt(present)
        out.writeInt(alphaMask)
        // The second pass writes in field order, and the reader consumes color bytes in index
        // order, so this order cannot change alone.
        fields.forEachIndexed { i, v ->
            val bit = 1 shl i
            if (present and bit == 0) return@forEachIndexed
            val rgb = v and 0xFFFFFFFFL
            if (alphaMask and bit != 0) {
                out.writeByte(((rgb ushr 24) and 0xFF).toInt())
            }
            out.writeByte(((rgb ushr 16) and 0xFF).toInt())
            out.writeByte(((rgb ushr 8) and 0xFF).toInt())
            out.writeByte((rgb and 0xFF).toInt())
        }
    }

    /**
     * Rebuilds 26 ARGB values from the masks, using alpha 255 where the alpha bit is clear. Absent
     * fields become 0. Most then fall back to the built-in dark or light tokens picked by the
     * isDark byte. spaceBarBg, spaceBarText, keyTopHighlight, keyCapSecondaryText and the six
     * candidate colors stay 0.
     */
    private fun readColorTokens(inp: DataInputStream): ThemeColorTokens {
        val dark = inp.readUnsignedByte() != 0
        val defaults = if (dark) BuiltinThemeCatalog.OBSIDIAN_DARK_TOKENS else BuiltinThemeCatalog.CLASSIC_LIGHT_TOKENS
        val present = inp.readInt()
        val alphaMask = inp.readInt()
        // Size 26 matches the field list in writeColorTokens.
        val vals = LongArray(26) { i ->
            if (present and (1 shl i) != 0) {
                val a = if (alphaMask and (1 shl i) != 0) inp.readUnsignedByte() else 255
                val r = inp.readUnsignedByte()
                val g = inp.readUnsignedByte()
                val b = inp.readUnsignedByte()
                ((a.toLong() shl 24) or (r.toLong() shl 16) or (g.toLong() shl 8) or b.toLong()) and 0xFFFFFFFFL
            } else {
                0L
            }
        }
        // keyboardCanvasBottom falls back first to keyboardCanvas, then to the default canvas.
        // keyCapPressedBg falls back to keyCapSecondaryBg, then to the default secondary
        // background.
        return ThemeColorTokens(
            isDark = dark,
            keyboardCanvas = vals[0].takeIf { it != 0L } ?: defaults.keyboardCanvas,
            keyboardCanvasBottom = vals[1].takeIf { it != 0L } ?: vals[0].takeIf { it != 0L } ?: defaults.keyboardCanvas,
            keyCapBg = vals[2].takeIf { it != 0L } ?: defaults.keyCapBg,
            keyCapPressedBg = vals[3].takeIf { it != 0L } ?: vals[4].takeIf { it != 0L } ?: defaults.keyCapSecondaryBg,
            keyCapSecondaryBg = vals[4].takeIf { it != 0L } ?: defaults.keyCapSecondaryBg,
            accentKeyBg = vals[5].takeIf { it != 0L } ?: defaults.accentKeyBg,
            accentKeyText = vals[6].takeIf { it != 0L } ?: defaults.accentKeyText,
            spaceBarBg = vals[7],
            spaceBarText = vals[8],
            keyBorder = vals[9].takeIf { it != 0L } ?: defaults.keyBorder,
            keyTopHighlight = vals[10],
            keyShadow = vals[11].takeIf { it != 0L } ?: defaults.keyShadow,
            keyPopupBg = vals[12].takeIf { it != 0L } ?: defaults.keyPopupBg,
            keyTextPrimary = vals[13].takeIf { it != 0L } ?: defaults.keyTextPrimary,
            keyTextMuted = vals[14].takeIf { it != 0L } ?: defaults.keyTextMuted,
            capsuleTrackBg = vals[15].takeIf { it != 0L } ?: defaults.capsuleTrackBg,
            capsuleSelectedBg = vals[16].takeIf { it != 0L } ?: defaults.capsuleSelectedBg,
            pulseHaloColor = vals[17].takeIf { it != 0L } ?: defaults.pulseHaloColor,
            cardElevatedBg = vals[18].takeIf { it != 0L } ?: defaults.cardElevatedBg,
            candidateChipBg = vals[19],
            candidateChipBorder = vals[20],
            candidateHighlightBg = vals[21],
            candidateHighlightBorder = vals[22],
            candidateText = vals[23],
            candidateHighlightText = vals[24],
            keyCapSecondaryText = vals[25]
        )
    }

    /**
     * Starts with the same six texts and tags as the theme record, then a flags byte: 1 free tier,
     * 2 positioned. Positioned layouts send the grid size and up to 96 keys with absolute
     * positions. Otherwise up to 7 non-empty rows of up to 18 keys are sent with width weights.
     * Fractions are clamped, then sent as unsigned shorts in 1/200 units.
     */
    private fun serializeLayoutBinary(spec: CustomKeyboardLayoutSpec, descOverride: String): ByteArray {
        return ByteArrayOutputStream(256).use { bytes ->
            DataOutputStream(bytes).use { out ->
                out.writeByte(WIRE_VERSION)
                writeUtf16Len(out, spec.id.take(64))
                writeUtf16Len(out, spec.name.take(40))
                writeUtf16Len(out, if (spec.nameEn == spec.name) "" else spec.nameEn.take(48))
                writeUtf16Len(out, spec.author.take(40))
                writeUtf16Len(out, if (spec.version == "1.0.0") "" else spec.version.take(20))
                writeUtf16Len(out, descOverride.take(140))
                val tags = spec.tags.map { it.trim().take(20) }.filter { it.isNotEmpty() }.take(8)
                out.writeByte(tags.size)
                for (tag in tags) writeUtf8Short(out, tag)

                // When positioned keys exist they win, and spec.rows is not written at all.
                val usePositioned = spec.positionedKeys.isNotEmpty()
                out.writeByte(
                    (if (spec.isFreeTier) 1 else 0) or (if (usePositioned) 2 else 0)
                )
                if (usePositioned) {
                    // 2..32 columns map to 400..6400, so 4.5 columns is written as 900; every
                    // clamped product here stays under 65535.
                    out.writeShort((spec.gridCols.coerceIn(2f, 32f) * 200).roundToInt())
                    out.writeShort((spec.gridRows.coerceIn(1f, 16f) * 200).roundToInt())
                    val keys = spec.positionedKeys.take(96)
                    out.writeByte(keys.size)
                    for (key in keys) {
                        out.writeByte(ROLE_CODES.indexOf(key.role.wireCode).coerceAtLeast(0))
                        // A label that is empty or equal to text is not sent, and the reader sets
                        // label to text, so an empty label comes back as the text.
                        val hasLabel = key.label.isNotEmpty() && key.label != key.text
                        val hasSwipe = !key.swipeUpText.isNullOrEmpty()
                        val hasLong = !key.longPressText.isNullOrEmpty()
                        val hasKeyId = key.id.isNotEmpty()
                        // Per-key flags: 1 accent, 2 label follows, 4 swipe-up text, 8 long-press
                        // text, 16 key id; the optional strings follow text in that order.
                        out.writeByte(
                            (if (key.isAccent) 1 else 0) or
                                (if (hasLabel) 2 else 0) or
                                (if (hasSwipe) 4 else 0) or
                                (if (hasLong) 8 else 0) or
                                (if (hasKeyId) 16 else 0)
                        )
                        writeUtf8Short(out, key.text.take(16))
                        if (hasLabel) writeUtf8Short(out, key.label.take(16))
                        if (hasSwipe) writeUtf8Short(out, key.swipeUpText!!.take(12))
                        if (hasLong) writeUtf8Short(out, key.longPressText!!.take(12))
                        if (hasKeyId) writeUtf8Short(out, key.id.take(32))
                        // Grid positions in 1/200 units: colX 3.25 becomes 650. Spans have a floor
                        // of 0.05, which is 10.
                        out.writeShort((key.colX.coerceIn(0f, 32f) * 200).roundToInt())
                        out.writeShort((key.rowY.coerceIn(0f, 16f) * 200).roundToInt())
                        out.writeShort((key.colSpan.coerceIn(0.05f, 32f) * 200).roundToInt())
                        out.writeShort((key.rowSpan.coerceIn(0.05f, 16f) * 200).roundToInt())
                    }
                } else {
                    // Empty rows are dropped before the 7-row cap, so they never use up a slot.
                    val rows = spec.rows.filter { it.keys.isNotEmpty() }.take(7)
                    out.writeByte(rows.size)
                    for (row in rows) {
                        // Row weight 0.1..10 maps to 20..2000.
                        out.writeShort((row.rowWeight.coerceIn(0.1f, 10f) * 200).roundToInt())
                        val keys = row.keys.take(18)
                        out.writeByte(keys.size)
                        for (def in keys) {
                            out.writeByte(ROLE_CODES.indexOf(def.role.wireCode).coerceAtLeast(0))
                            val hasLabel = def.label.isNotEmpty() && def.label != def.text
                            val hasSwipe = !def.swipeUpText.isNullOrEmpty()
                            val hasLong = !def.longPressText.isNullOrEmpty()
                            out.writeByte(
                                (if (def.isAccent) 1 else 0) or
                                    (if (hasLabel) 2 else 0) or
                                    (if (hasSwipe) 4 else 0) or
                                    (if (hasLong) 8 else 0)
                            )
                            writeUtf8Short(out, def.text.take(16))
                            if (hasLabel) writeUtf8Short(out, def.label.take(16))
                            if (hasSwipe) writeUtf8Short(out, def.swipeUpText!!.take(12))
                            if (hasLong) writeUtf8Short(out, def.longPressText!!.take(12))
                            // Width weight 0.1..20 maps to 20..4000; 1.5 becomes 300.
                            out.writeShort((def.widthWeight.coerceIn(0.1f, 20f) * 200).roundToInt())
                        }
                    }
                }
            }
            bytes.toByteArray()
        }
    }

    /**
     * Reads serializeLayoutBinary's fields in the same order. Bit 2 of the top flags picks
     * positioned or row parsing, and only that branch's fields are set on the result.
     */
    private fun deserializeLayoutBinary(bytes: ByteArray): CustomKeyboardLayoutSpec? {
        return DataInputStream(ByteArrayInputStream(bytes)).use { inp ->
            if (inp.readUnsignedByte() != WIRE_VERSION) return null
            val id = readUtf16Len(inp).ifBlank { "qr_layout" }
            val name = readUtf16Len(inp).ifBlank { "扫码配列" }
            val nameEn = readUtf16Len(inp).ifBlank { name }
            val author = readUtf16Len(inp).ifBlank { "Community" }
            val version = readUtf16Len(inp).ifBlank { "1.0.0" }
            val desc = readUtf16Len(inp)
            val tagCount = inp.readUnsignedByte().coerceAtMost(16)
            val tags = List(tagCount) { readUtf8Short(inp) }.filter { it.isNotBlank() }
            val topFlags = inp.readUnsignedByte()
            val isFree = topFlags and 1 != 0
            if (topFlags and 2 != 0) {
                val gridCols = inp.readUnsignedShort() / 200f
                val gridRows = inp.readUnsignedShort() / 200f
                val keyCount = inp.readUnsignedByte().coerceAtMost(96)
                // Key-level reads mirror the writer: an absent label takes text, and absent swipe
                // or long-press texts are null.
                val positionedKeys = List(keyCount) {
                    val role = LayoutKeyRole.fromCode(ROLE_CODES.getOrNull(inp.readUnsignedByte()))
                    val flags = inp.readUnsignedByte()
                    val text = readUtf8Short(inp)
                    val label = if (flags and 2 != 0) readUtf8Short(inp) else text
                    val swipe = if (flags and 4 != 0) readUtf8Short(inp) else null
                    val long = if (flags and 8 != 0) readUtf8Short(inp) else null
                    val keyId = if (flags and 16 != 0) readUtf8Short(inp) else ""
                    // Named arguments are evaluated in the order written, so the four position
                    // shorts are read after the strings, matching the writer.
                    PositionedLayoutKey(
                        id = keyId,
                        role = role,
                        text = text,
                        label = label,
                        swipeUpText = swipe,
                        longPressText = long,
                        colX = inp.readUnsignedShort() / 200f,
                        rowY = inp.readUnsignedShort() / 200f,
                        colSpan = inp.readUnsignedShort() / 200f,
                        rowSpan = inp.readUnsignedShort() / 200f,
                        isAccent = flags and 1 != 0
                    )
                }
                CustomKeyboardLayoutSpec(
                    id = id,
                    name = name,
                    nameEn = nameEn,
                    author = author,
                    version = version,
                    description = desc,
                    tags = tags,
                    isFreeTier = isFree,
                    gridCols = gridCols,
                    gridRows = gridRows,
                    positionedKeys = positionedKeys
                )
            } else {
                // Rows are read with the same 7-row and 18-key caps the writer uses.
                val rowCount = inp.readUnsignedByte().coerceAtMost(7)
                val rows = List(rowCount) {
                    val rowWeight = inp.readUnsignedShort() / 200f
                    val keyCount = inp.readUnsignedByte().coerceAtMost(18)
                    val keys = List(keyCount) {
                        val role = LayoutKeyRole.fromCode(ROLE_CODES.getOrNull(inp.readUnsignedByte()))
                        val flags = inp.readUnsignedByte()
                        val text = readUtf8Short(inp)
                        val label = if (flags and 2 != 0) readUtf8Short(inp) else text
                        val swipe = if (flags and 4 != 0) readUtf8Short(inp) else null
                        val long = if (flags and 8 != 0) readUtf8Short(inp) else null
                        val widthWeight = inp.readUnsignedShort() / 200f
                        CustomRowKeyDef(
                            role = role,
                            text = text,
                            label = label,
                            swipeUpText = swipe,
                            longPressText = long,
                            widthWeight = widthWeight,
                            isAccent = flags and 1 != 0
                        )
                    }
                    CustomLayoutRow(rowWeight = rowWeight, keys = keys)
                }
                CustomKeyboardLayoutSpec(
                    id = id,
                    name = name,
                    nameEn = nameEn,
                    author = author,
                    version = version,
                    description = desc,
                    tags = tags,
                    isFreeTier = isFree,
                    rows = rows
                )
            }
        }
    }

    /**
     * Example: 3.14 dp gives 62.8, which rounds to 63 and reads back as 3.15. The largest value is
     * 2400.
     */
    private fun quantizeDp20(v: Float): Int =
        (v.coerceIn(0f, 120f) * 20).roundToInt().coerceIn(0, 65535)

    /**
     * Writes UTF-8 bytes behind a two-byte big-endian length, capped at 4096 bytes; callers first
     * cut strings to a character count.
     */
    private fun writeUtf16Len(out: DataOutputStream, s: String) {
        val b = s.toByteArray(Charsets.UTF_8)
        val len = b.size.coerceAtMost(4096)
        out.writeShort(len)
        out.write(b, 0, len)
    }

    /**
     * Reads a two-byte length and then that many UTF-8 bytes; 0 gives "". A length over 8192
     * throws IllegalArgumentException, and a short stream makes readFully throw EOFException.
     */
    private fun readUtf16Len(inp: DataInputStream): String {
        val len = inp.readUnsignedShort()
        if (len <= 0) return ""
        require(len <= 8192) { "String length $len exceeds limit" }
        val b = ByteArray(len)
        inp.readFully(b)
        return String(b, Charsets.UTF_8)
    }

    /**
     * One length byte and at most 250 UTF-8 bytes, so the length always fits writeByte.
     */
    private fun writeUtf8Short(out: DataOutputStream, s: String) {
        val b = s.toByteArray(Charsets.UTF_8)
        val len = b.size.coerceAtMost(250)
        out.writeByte(len)
        out.write(b, 0, len)
    }

    /**
     * Length is 0..255. A short stream makes readFully throw EOFException, which the decode
     * callers catch.
     */
    private fun readUtf8Short(inp: DataInputStream): String {
        val len = inp.readUnsignedByte()
        if (len <= 0) return ""
        val b = ByteArray(len)
        inp.readFully(b)
        return String(b, Charsets.UTF_8)
    }

    /**
     * Deflates at best compression into a zlib stream with header and checksum, draining 512-byte
     * chunks until finished. end() frees the deflater's native state.
     */
    private fun zlibCompress(input: ByteArray): ByteArray {
        val deflater = Deflater(Deflater.BEST_COMPRESSION)
        deflater.setInput(input)
        deflater.finish()
        val output = ByteArrayOutputStream(input.size)
        val buffer = ByteArray(512)
        while (!deflater.finished()) {
            val count = deflater.deflate(buffer)
            if (count > 0) output.write(buffer, 0, count)
        }
        deflater.end()
        return output.toByteArray()
    }

    /**
     * Inflates length bytes from offset. Returns null once total output would pass
     * MAX_DECOMPRESSED_BYTES, or if inflate throws, for example on corrupt data. If a call yields
     * nothing while more input or a preset dictionary is needed, the loop stops and the bytes
     * inflated so far are returned. end() runs in finally on every path.
     */
    private fun zlibDecompress(input: ByteArray, offset: Int, length: Int): ByteArray? {
        val inflater = Inflater()
        inflater.setInput(input, offset, length)
        val output = ByteArrayOutputStream(length * 2)
        val buffer = ByteArray(1024)
        return try {
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                if (count > 0) {
                    if (output.size() + count > MAX_DECOMPRESSED_BYTES) return null
                    output.write(buffer, 0, count)
                }
            }
            output.toByteArray()
        } catch (_: Exception) {
            null
        } finally {
            inflater.end()
        }
    }

    private const val BASE32_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    /**
     * Packs bits most significant first: each byte is shifted into buffer, and while at least 5
     * bits are pending the top five pick a character. Leftover bits are left-aligned with zero
     * fill into one last character, with no '=' padding. Output length is ceil(8n/5): byte 0xFF
     * gives "74", from 31 and then 0b11100 = 28.
     */
    fun encodeBase32NoPad(data: ByteArray): String {
        if (data.isEmpty()) return ""
        val sb = StringBuilder((data.size * 8 + 4) / 5)
        var buffer = 0
        var bits = 0
        data.forEach { byte ->
            buffer = (buffer shl 8) or (byte.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                val index = (buffer ushr bits) and 0x1F
                sb.append(BASE32_ALPHABET[index])
            }
        }
        if (bits > 0) {
            val index = (buffer shl (5 - bits)) and 0x1F
            sb.append(BASE32_ALPHABET[index])
        }
        return sb.toString()
    }

    /**
     * Accepts either case and skips '=' and whitespace; any other character gives null. Each
     * character adds 5 bits, and a byte is emitted once 8 are pending. Fewer than 8 leftover bits
     * at the end are dropped, which removes the encoder's zero fill: "74" gives 0xFF. An empty
     * input gives an empty array, which decodeFramedBase32 rejects.
     */
    fun decodeBase32(input: String): ByteArray? {
        if (input.isEmpty()) return ByteArray(0)
        val out = ByteArrayOutputStream(input.length * 5 / 8)
        var buffer = 0
        var bits = 0
        for (ch in input) {
            val c = ch.uppercaseChar()
            if (c == '=' || c.isWhitespace()) continue
            val value = when (c) {
                in 'A'..'Z' -> c - 'A'
                in '2'..'7' -> c - '2' + 26
                else -> return null
            }
            // As in the encoder, bits that overflow the Int are never read, since at most 12
            // pending bits matter.
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((buffer ushr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }
}
