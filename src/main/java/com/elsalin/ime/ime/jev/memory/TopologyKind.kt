package com.elsalin.ime.ime.jev.memory

// 会话拓扑：仅 PRIV / GRP 二元。
enum class TopologyKind { PRIV, GRP }
