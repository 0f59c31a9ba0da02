/*
 * Handles a back press by trying one action in a fixed order and stopping at the first that
 * applies: close a full-screen custom view, drop the top native page and send "onNativeBack" to
 * JS, pop the Voyager navigator, or hand off to the model's exit handling. The lastBackPress state
 * is shared across presses and is used only by the exit confirmation.
 */
package app.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.startup.WebScreenModel
import app.startup.WebScreenState
import cafe.adriel.voyager.navigator.Navigator

// 描述：BackPressAction 是返回键处理，依次判断：全屏视图 → 原生页面栈 → 页面返回 → 退出确认
class BackPressAction(
    private val pageModel: WebScreenModel,
    private val navigator: Navigator,
    private val stateHolder: State<WebScreenState>,
    private val context: Context,
    private val lastBackPress: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        // 全屏模式下返回键关闭全屏
        if (stateHolder.value.fullScreenCustomView != null) {
            pageModel.hideFullScreenCustomView(true)
            return
        }
        // The lambda defers confirmExit, so it runs only if handleExitBack invokes it.
        val onUnhandled = { confirmExit(context, lastBackPress) }
        val nativePages = pageModel.nativePages
        if (nativePages.isNotEmpty()) {
            // 弹出一层原生页面并通知 JS
            nativePages.removeAt(nativePages.lastIndex)
            pageModel.bridgeManager?.bridge?.sendEvent("onNativeBack", null)
            return
        }
        if (navigator.canPop) {
            navigator.pop()
            return
        }
        // 交给退出确认流程，未被拦截时执行 onUnhandled
        pageModel.handleExitBack(onUnhandled)
    }
}
