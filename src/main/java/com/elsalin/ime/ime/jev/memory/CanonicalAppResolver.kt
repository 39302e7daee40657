/*
 * Maps a package or bundle id to a stable app key, so that several known ids for one app share a
 * key, optionally tagged with a profile qualifier.
 */
package com.elsalin.ime.ime.jev.memory

import java.util.Locale

object CanonicalAppResolver {
    fun resolve(packageOrBundleId: String, profileQualifier: String = ""): String {
        // Trimming and lowercasing with Locale.ROOT make case and device locale irrelevant; blank
        // input returns "unknown" and drops the qualifier.
        val normalized = packageOrBundleId.trim().lowercase(Locale.ROOT)
        if (normalized.isEmpty()) return "unknown"
        // Branches are tested in order and the first match wins; substring tests also capture
        // unlisted ids containing that text, and unmatched ids become "pkg:" plus the id, e.g. "
        // Com.Example.App " gives "pkg:com.example.app".
        val key = when {
            normalized == "com.tencent.mm" || normalized == "com.tencent.xinwechat" -> "wechat"
            normalized in setOf("com.tencent.mobileqq", "com.tencent.tim", "com.tencent.qqlite", "com.tencent.qq") -> "qq"
            normalized in setOf("com.ss.android.lark", "com.larksuite.suite", "com.electron.lark") || normalized.contains("feishu") || normalized.contains("lark") -> "feishu"
            normalized in setOf("com.tencent.wework", "com.tencent.weworkmac") || normalized.contains("wework") -> "wecom"
            normalized in setOf("com.alibaba.android.rimet", "com.alibaba.aliding", "com.alibaba.work") || normalized.contains("dingtalk") -> "dingtalk"
            normalized in setOf("org.telegram.messenger", "org.telegram.messenger.web", "tw.nekomimi.nekogram", "ru.keepcoder.telegram") -> "telegram"
            normalized == "com.taobao.idlefish" || normalized.contains("idlefish") -> "xianyu"
            normalized == "com.hpbr.bosszhipin" || normalized.contains("bosszhipin") -> "boss"
            normalized == "com.xingin.xhs" -> "xhs"
            normalized == "com.whatsapp" || normalized == "com.whatsapp.w4b" -> "whatsapp"
            normalized == "com.slack" || normalized == "com.tinyspeck.slackmacgap" -> "slack"
            else -> "pkg:$normalized"
        }
        // The qualifier is trimmed and joined with "#", e.g. "pkg:com.example.app#work".
        return if (profileQualifier.isBlank()) key else "$key#${profileQualifier.trim()}"
    }
}
