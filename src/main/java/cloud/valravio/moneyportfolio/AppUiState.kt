/*
 * Holds one immutable snapshot of UI state; built with no arguments, it shows the login screen and
 * home workspace, loading, with no session and status "Not connected".
 */
package cloud.valravio.moneyportfolio

data class AppUiState(
    val screen: RootScreen = RootScreen.LOGIN,
    val workspace: Workspace = Workspace.HOME,
    val session: AppSession? = null,
    val data: PortfolioData = PortfolioData(),
    val loading: Boolean = true,
    val message: String? = null,
    val error: String? = null,
    val revision: Int = 0,
    val status: String = "Not connected",
    val providers: List<ProviderStatus> = emptyList(),
    val admin: AdminOverview? = null,
    val aiResponse: String = ""
)
