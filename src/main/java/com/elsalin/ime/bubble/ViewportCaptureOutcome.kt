package com.elsalin.ime.bubble

import com.elsalin.ime.ime.jev.ChatTopology
import com.elsalin.ime.privacy.RedactionSession

/**
 * viewport 對話擷取結果：截圖、合併留言、遮蔽階段與 topology。
 */
data class ViewportCaptureOutcome(
  val screenshotJpegBase64: String = "",
  val width: Int = 0,
  val height: Int = 0,
  val mergedMessages: List<String> = emptyList(),
  val redactionSession: RedactionSession = RedactionSession.EMPTY,
  val topology: ChatTopology = ChatTopology(),
  val rawHeaderNodes: List<RawScreenTextNode> = emptyList(),
  /** 擷取當下螢幕寬度。 */
  val screenWidth: Int = 0,
  val screenHeight: Int = 0
)
