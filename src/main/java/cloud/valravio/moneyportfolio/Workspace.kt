/*
 * Fixed set of six workspaces, each carrying a display label.
 */
package cloud.valravio.moneyportfolio

enum class Workspace(val label: String) {
    HOME("Home"),
    MONEY("Money"),
    WEALTH("Wealth"),
    PLANNING("Planning"),
    TOOLS("Tools"),
    ADMIN("Admin"),
}
