package com.elsalin.ime.testing

import android.app.Activity
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.text.InputType
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethod
import android.widget.EditText
import com.elsalin.ime.TypeFreeApp
import com.elsalin.ime.data.AppSettings
import com.elsalin.ime.ime.ImeUiAction
import com.elsalin.ime.ime.ImeUiState
import com.elsalin.ime.ime.TypeFreeInputMethodService
import com.elsalin.ime.ime.engine.RimeDeploymentState
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The keyboard service bound to a real EditText, the way the framework binds it.
 *
 * Use (inside a `@RunWith(RobolectricTestRunner::class)` test; the real TypeFreeApp is running):
 * ```
 * val kb = KeyboardHarness().start()                  // service created, editor bound, input view started
 * kb.act(ImeUiAction.CommitQwertyChar("h"))          // what KeyboardScreen hands on (type("hi") for several)
 * assertEquals("h", kb.text)                         // the EditText's own text
 * kb.state                                           // the service's ImeUiState
 * kb.settings { it.copy(inputScheme = ...) }          // change AppSettings (flows into the service)
 * kb.waitUntil { kb.state.flypyCandidates.isNotEmpty() }  // for work on Dispatchers.IO
 * ```
 * The IME window itself is not shown (`start(show = true)` would): the Compose keyboard keeps
 * asking for frames, and Robolectric's idle() then never returns.
 * `start(inputType, imeOptions)` hands the EditText's InputConnection and EditorInfo to the service
 * through its public InputMethod interface (`InputMethod.startInput`, as the system does), then runs
 * onStartInputView as showing the IME window would. After each `act` the
 * looper is idled and the editor's selection is reported back through onUpdateSelection.
 * Call `waitForRime()` before Chinese typing: the app deploys Rime in the background.
 */
class KeyboardHarness {
    val app: TypeFreeApp = RuntimeEnvironment.getApplication() as TypeFreeApp
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val editText: EditText = EditText(activity).also { activity.setContentView(it); it.requestFocus() }
    val service: TypeFreeInputMethodService =
        Robolectric.buildService(TypeFreeInputMethodService::class.java).create().get()
    private val inputMethod = service.onCreateInputMethodInterface() as InputMethod

    init {
        // InputMethod.attachToken would also attach a window context to a display area, which
        // Robolectric lacks; the token step it ends with is SoftInputWindow.setToken.
        service.window.javaClass.getDeclaredMethod("setToken", IBinder::class.java)
            .apply { isAccessible = true }.invoke(service.window, Binder())
    }
    lateinit var connection: InputConnection
        private set
    private var lastSel = 0 to 0

    val text: String get() = editText.text.toString()
    val state: ImeUiState get() = service.stateFlow.value

    fun start(
        inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE,
        imeOptions: Int = 0,
        show: Boolean = false,
    ): KeyboardHarness {
        editText.inputType = inputType
        editText.imeOptions = imeOptions
        val info = EditorInfo()
        connection = editText.onCreateInputConnection(info)!!
        info.packageName = app.packageName
        info.fieldId = editText.id
        inputMethod.startInput(connection, info)
        // Showing the IME window creates the input view and runs onStartInputView; the Compose
        // keyboard then keeps asking for frames, which Robolectric's idle() runs without end.
        // Without the window, onStartInputView is called as showWindow would call it.
        if (show) service.showWindow(true) else service.onStartInputView(info, false)
        idle()
        return this
    }

    fun act(action: ImeUiAction): KeyboardHarness {
        service.handleImeUiAction(action)
        idle()
        return this
    }

    fun type(chars: String): KeyboardHarness {
        chars.forEach { act(ImeUiAction.CommitQwertyChar(it.toString())) }
        return this
    }

    fun settings(transform: (AppSettings) -> AppSettings): KeyboardHarness {
        app.repository.updateSettings(transform)
        idle()
        return this
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        val e = editText.text
        val sel = editText.selectionStart to editText.selectionEnd
        if (sel != lastSel) {
            service.onUpdateSelection(
                lastSel.first, lastSel.second, sel.first, sel.second,
                BaseInputConnection.getComposingSpanStart(e), BaseInputConnection.getComposingSpanEnd(e),
            )
            lastSel = sel
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        idle()
        return condition()
    }

    fun waitForRime(): Boolean = waitUntil(120_000) {
        val s = app.rimeDataManager.deploymentState.value
        check(s !is RimeDeploymentState.Error) { s.toString() }
        s is RimeDeploymentState.Ready
    }
}
