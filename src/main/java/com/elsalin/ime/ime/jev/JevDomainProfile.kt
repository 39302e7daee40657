/*
 * Sorts a host app's package name into one of five conversation domains, each carrying a short
 * badge title and a longer prompt directive text. fromPackage trims the name and tests the domains
 * in a fixed order: IM, then commerce, then career, then social. Each test checks exact package
 * sets and substring keywords, and the first match wins. Anything blank or unmatched falls back to
 * FORMAL_WORKFLOW.
 */
package com.elsalin.ime.ime.jev

/**
 * Both strings are stored as given. Nothing in this file reads them.
 */
enum class JevDomainProfile(
    val badgeTitle: String,
    val promptDirective: String,
) {
    IM_CHAT(
        "私聊社交",
        "场景：熟人/职场/情感私聊。重点解码多轮关系温度、微表情（如[微笑]/🙂反话）与隐性情绪边界；严禁客服腔与油腻画饼，提供给台阶破冰、温和设限、松弛接梗三类真人感话术。",
    ),
    COMMERCE_BARGAIN(
        "交易博弈",
        "场景：二手闲鱼/电商砍价或售后维权。重点识别探底压价、到手刀、推卸运费或售后拖延；平视博弈不卑微，提供锚定底价、条件置换、体面送客/维权施压三类高筹码话术。",
    ),
    CAREER_NEGOTIATION(
        "职场谈薪",
        "场景：招聘求职与职场晋升谈薪（BOSS直聘/脉脉/猎聘）。重点识别压薪试探、画饼预期、离职原因盘问；提供价值锚定、区间博弈、体面缓兵三类专业平视话术。",
    ),
    SOCIAL_COMMENT(
        "高赞互动",
        "场景：小红书/抖音/知乎/微博/B站公开评论区或私信互动。重点捕捉网感梗点、争议杠精或种草咨询；拒绝AI说教感，提供神评造梗、松弛共情、降维控评三类高赞回复。",
    ),
    FORMAL_WORKFLOW(
        "商务协同",
        "场景：邮件往来、协同文档或通用办公沟通。重点识别权责归属、排期推进与跨部门边界；提供周全对齐、温和挡责、锚定闭环三类干练得体回复。",
    );

    companion object {
        /**
         * These are exact-match sets. Some entries keep mixed case, such as com.Slack, so
         * fromPackage checks both the trimmed name and its lowercase form.
         */
        private val IM_PACKAGES = setOf(
            "com.tencent.mm", "com.tencent.mobileqq", "com.tencent.tim", "com.tencent.qqlite",
            "com.ss.android.lark", "com.larksuite.suite", "com.alibaba.android.rimet",
            "com.alibaba.aliding", "com.alibaba.work", "com.tencent.wework",
            "org.telegram.messenger", "org.telegram.messenger.web", "org.thunderdog.challegram",
            "com.whatsapp", "com.whatsapp.w4b", "com.discord", "com.Slack",
            "jp.naver.line.android", "com.facebook.orca", "com.android.mms", "com.google.android.apps.messaging",
            "com.samsung.android.messaging",
        )
        private val COMMERCE_PACKAGES = setOf(
            "com.taobao.idlefish", "com.wuba.zhuanzhuan", "com.taobao.taobao", "com.tmall.wireless",
            "com.xunmeng.pinduoduo", "com.jingdong.app.mall", "com.shizhuang.duapp",
            "com.sankuai.meituan", "me.ele", "com.achievo.vipshop", "com.alibaba.wireless",
        )
        private val CAREER_PACKAGES = setOf(
            "com.hpbr.bosszhipin", "com.taou.maimai", "com.lietou.mishu", "com.job.android",
            "com.zhaopin.social", "com.linkedin.android", "com.kanzhun.kzapp", "com.lagou.lagou2",
        )
        private val SOCIAL_PACKAGES = setOf(
            "com.xingin.xhs", "com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite",
            "com.smile.gifmaker", "com.kuaishou.nebula", "com.sina.weibo", "com.weico.international",
            "com.zhihu.android", "tv.danmaku.bili", "com.bilibili.app.in", "com.twitter.android",
            "com.instagram.android", "com.instagram.barcelona", "com.douban.frodo",
            "com.coolapk.market", "com.hupu.games", "com.tieba.baidu", "com.baidu.tieba",
        )

        fun fromPackage(packageName: String): JevDomainProfile {
            val pkg = packageName.trim()
            // A blank or whitespace-only name returns here before any lookup.
            if (pkg.isEmpty()) return FORMAL_WORKFLOW
            val lower = pkg.lowercase()
            // Keywords catch packages missing from the set. Because IM is tested first, any name
            // containing a keyword such as lark or rimet resolves to IM even if it also matches a
            // later domain.
            if (IM_PACKAGES.contains(pkg) || IM_PACKAGES.contains(lower) ||
                lower.contains("dingtalk") || lower.contains("aliding") ||
                lower.contains("rimet") || lower.contains("wework") ||
                lower.contains("lark") || lower.contains("feishu")
            ) {
                return IM_CHAT
            }
            // Tmall and meituan match only through their exact set entries, since no keyword
            // covers them. com.taobao.idlefish matches two keywords and resolves here.
            if (COMMERCE_PACKAGES.contains(pkg) || COMMERCE_PACKAGES.contains(lower) ||
                lower.contains("idlefish") || lower.contains("zhuanzhuan") ||
                lower.contains("pinduoduo") || lower.contains("taobao") ||
                lower.contains("jingdong")
            ) {
                return COMMERCE_BARGAIN
            }
            if (CAREER_PACKAGES.contains(pkg) || CAREER_PACKAGES.contains(lower) ||
                lower.contains("bosszhipin") || lower.contains("maimai") ||
                lower.contains("lietou") || lower.contains("zhaopin") ||
                lower.contains("linkedin")
            ) {
                return CAREER_NEGOTIATION
            }
            // This test is reached only when no earlier domain matched. For example, a package
            // ending in aweme.lite hits the aweme keyword even without its set entry.
            if (SOCIAL_PACKAGES.contains(pkg) || SOCIAL_PACKAGES.contains(lower) ||
                lower.contains("xingin.xhs") || lower.contains("aweme") ||
                lower.contains("gifmaker") || lower.contains("weibo") ||
                lower.contains("zhihu") || lower.contains("danmaku.bili")
            ) {
                return SOCIAL_COMMENT
            }
            // For example, com.android.chrome matches no set or keyword and lands here.
            return FORMAL_WORKFLOW
        }
    }
}
