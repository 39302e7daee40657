/*
 * Decides whether a dialog must be shown before use, using the saved settings, the build type and
 * a channel code, and opens the online privacy policy in a browser. Both checks resolve the code
 * through ChannelFlavor.fromCode. An unknown code therefore counts as OSS and needs neither
 * dialog. The checks only read settings; recording that the user accepted is left to the caller.
 */
package com.elsalin.ime.pro

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.elsalin.ime.data.AppSettings

/** 商用构建的隐私合规判断：中国大陆渠道须同意隐私政策，Play 渠道须确认无障碍披露。 */
object PrivacyComplianceHelper {

    /** 在线隐私政策地址 */
    const val PRIVACY_POLICY_URL = "https://typefree.example/privacy.html"

    /**
     * 是否需先展示首启合规弹窗：仅商用包；
     * 中国大陆分发渠道在未同意隐私政策时需要。
     */
    fun isCnPrivacyConsentRequired(
        settings: AppSettings,
        isCommercialBuild: Boolean = true,
        channelCode: String = "cn_direct"
    ): Boolean {
        if (!isCommercialBuild) return false
        val channel = ChannelFlavor.fromCode(channelCode)
        val needCnConsent = channel == ChannelFlavor.CN_DIRECT || channel == ChannelFlavor.CN_STORE
        if (!needCnConsent) return false
        return !settings.privacyPolicyAccepted
    }

    /** Play 渠道无障碍披露弹窗。 */
    fun isPlayAccessibilityDisclosureRequired(
        settings: AppSettings,
        channelCode: String = "cn_direct",
        stripAccessibility: Boolean = false
    ): Boolean {
        // Stripping accessibility is checked before the channel, so it suppresses the disclosure
        // even on PLAY when nothing has been accepted.
        if (stripAccessibility) return false
        if (ChannelFlavor.fromCode(channelCode) != ChannelFlavor.PLAY) return false
        return !settings.playAccessibilityDisclosureAccepted
    }

    /** 用默认浏览器打开在线隐私政策（以 NEW_TASK 启动，失败时忽略）。 */
    fun openOnlinePrivacyPage(context: Context) {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL)).apply {
                    // NEW_TASK is required because the context passed in may not be an Activity;
                    // starting an activity from a non-Activity context without this flag throws.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        }
    }
}
