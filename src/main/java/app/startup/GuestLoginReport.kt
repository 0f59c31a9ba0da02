/*
 * Sends a risk report for a guest login under the scene name guest_login, using the response uid
 * as the user id.
 */
package app.startup

import android.app.Application
import app.risk.RiskDeviceInfo
import com.welvitra.come.model.GuestLoginResponse

class GuestLoginReport(
    private val viewModel: MainViewModel,
    private val response: GuestLoginResponse,
    private val isFirstLaunch: Boolean,
) {

    /**
     * The extras are strings holding the response login status and the first-launch flag, and the
     * context is the view model's Application.
     */
    suspend operator fun invoke() {
        RiskDeviceInfo.reportRisk(
            context = viewModel.getApplication<Application>(),
            scene = "guest_login",
            userId = response.uid,
            extras = mapOf(
                "login_status" to response.loginStatus.toString(),
                "is_first_launch" to isFirstLaunch.toString(),
            ),
        )
    }
}
