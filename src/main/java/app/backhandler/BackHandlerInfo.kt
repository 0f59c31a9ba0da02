package app.backhandler

import app.state.LoadState

/** 返回拦截状态；BackHandler 内部用 */
internal data class BackHandlerInfo(val owner: Any, val compositeKey: Long) : LoadState()
