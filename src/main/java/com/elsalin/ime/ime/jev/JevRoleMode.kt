/*
 * Lists three conversation roles, each with a Chinese display label.
 */
package com.elsalin.ime.ime.jev

enum class JevRoleMode(val label: String) {
    PRIVATE_1V1("1v1私聊对象"),
    GROUP_INVOLVED_PARTY("群聊当事人"),
    GROUP_BYSTANDER("群聊第三方旁观者"),
}
