/*
 * Lists the four top-level screens: login, PIN setup, PIN unlock and the app.
 */
package cloud.valravio.moneyportfolio

enum class RootScreen {
    LOGIN,
    PIN_SETUP,
    PIN_UNLOCK,
    APP,
}
