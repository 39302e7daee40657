package com.elsalin.ime.pro

/** 单个激活码默认绑定设备数（单台设备）。 */
const val DEFAULT_SOLO_DEVICES_PER_CODE = 1

/** 扩展激活码绑定设备数上限（5 台）。 */
const val EXTENDED_DEVICES_PER_CODE = 5

/** 激活码最大绑定设备数。 */
const val MAX_DEVICES_PER_CODE = 3
