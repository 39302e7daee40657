/*
 * Wraps a VoiceController as a two-string function that forwards each call to runEqualEqualAskAi.
 */
package com.elsalin.ime.ime

private class AskAiRunner(
    private val voiceController: VoiceController
) : (String, String) -> Unit {
    override fun invoke(type: String, text: String) {
        voiceController.runEqualEqualAskAi(type, text)
    }
}
