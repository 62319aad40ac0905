/*
 * Drives the Tools screen against the stub server: an AI question, a server with no configured
 * provider, importing a generated workbook and checking the Home totals, refusing a non-.xlsx
 * file, and exporting to Excel XML. File pickers are answered by taking the activity started for
 * result and returning a file: URI to it. The last test reads generated workbooks directly through
 * XlsxCodec to pin down its parsing rules.
 */
package cloud.valravio.moneyportfolio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.platform.ViewRootForTest
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

class ToolsTest : AppTest() {
    @Test fun aiAnswersFromTheQuestionAndTheData() {
        val root = openApp()
        root.click("Money")
        root.save("Set income", "Monthly income" to "3000")
        root.click("Tools")
        root.waitForText("Provider: Stand-in assistant")
        root.submit("Ask AI", "Ask about your portfolio" to "Am I on track?")
        // The answer echoes the context the app sent: the income of 3000 saved above, as a double,
        // and zeros for everything not entered.
        root.waitForText("Stand-in answer to \"Am I on track?\": net worth 0.0 across 0 investments and 0 properties, monthly income 3000.0, 0 goals.")
    }

    @Test fun noConfiguredProviderIsSaid() {
        server.stop()
        startServer(StubServer(aiConfigured = false))
        val root = openApp()
        root.click("Lock")
        root.unlock()
        // StubServer still lists its one provider, flagged as unconfigured, so a non-empty list
        // shows the config reply arrived; the screen must then say so instead of offering Ask AI.
        waitUntil { model.state.value.providers.isNotEmpty() }
        root.click("Tools")
        root.waitForText("No AI provider is configured on the server.")
        assertNull(root.nodeWithText("Ask AI"))
    }

    @Test fun importReplacesTheDataFromAQuickStartTemplate() {
        val root = openApp()
        root.click("Tools")
        root.pick("Import .xlsx", quickStart())
        root.click("Home")
        // 2620000 is the fund's 120000 plus the flat's 2500000. The 90000 comes from the Salary
        // row, the Car loan row is the one payment, and having all three sheets gives 100%.
        root.waitForText("Net worth: 2620000.00")
        root.waitForText("Monthly income: 90000.00")
        root.waitForText("Investments: 1, properties: 1")
        root.waitForText("Payments: 1, goals: 1")
        root.waitForText("Profile completeness: 100%")
    }

    @Test fun importOfAFileThatIsNotXlsxIsRefused() {
        val root = openApp()
        root.click("Tools")
        root.pick("Import .xlsx", File.createTempFile("notes", ".txt").apply { writeText("name,value") })
        root.waitForText("Use an .xlsx Quick Start template.")
    }

    @Test fun exportWritesTheDataAsExcelXml() {
        val root = openApp()
        root.addInvestmentAndProperty()
        root.click("Tools")
        val file = File.createTempFile("export", ".xls")
        root.pick("Export to Excel", file)
        val xml = file.readText()
        assertTrue(xml, xml.contains("<Worksheet ss:Name=\"Portfolio\"><Table>"))
        assertTrue(xml, xml.contains("<Row><Cell><Data ss:Type=\"String\">Flat</Data></Cell><Cell><Data ss:Type=\"String\">Residential</Data></Cell>"))
    }

    @Test fun xlsxRulesForHeadersPropertiesSalaryNumbersAndCompleteness() {
        // Launches the app only so that activity exists and its ContentResolver can open the file:
        // URI.
        val resolver = launch().let { activity.contentResolver }
        val data = XlsxCodec.read(resolver, Uri.fromFile(quickStart()))
        val fund = data.investments.single()
        // "₹1,20,000" must read as 120000.0 despite the currency symbol and grouping commas; the
        // sheet has no rate column, so 7.0 comes from XlsxCodec.
        assertEquals(listOf("Index fund", "Equity", "120000.0", "7.0"), listOf(fund.name, fund.category, "${fund.current}", "${fund.rate}"))
        val flat = data.properties.single()
        assertEquals(listOf("Flat", "Property", "2500000.0", "15000.0", "Pune"), listOf(flat.name, flat.type, "${flat.value}", "${flat.rentMonthly}", flat.location))
        assertEquals(90000.0, data.monthlyIncome, 0.0)
        assertEquals(listOf("Car loan"), data.payments.map { it.name })
        assertEquals("monthly", data.payments.single().frequency)
        assertEquals(listOf(2045), data.goals.map { it.targetYear })
        assertEquals(100, data.profileCompleteness)
        // This workbook has no Income sheet and uses absolute "/xl/worksheets/…" relationship
        // targets, which must resolve too; completeness falls to 50.
        val partial = xlsx(mapOf("Portfolio" to assets, "Goals" to goals), folder = "/xl/")
        assertEquals(50, XlsxCodec.read(resolver, Uri.fromFile(partial)).profileCompleteness)
    }

    private fun ViewRootForTest.pick(button: String, file: File) {
        click(button)
        // Takes the picker intent that the click started and answers it with RESULT_OK and the
        // file's URI, as a user's choice would; idleMain then runs the result callback.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idleMain()
    }

    /**
     * The fund row has only three cells, so missing trailing columns must be tolerated.
     */
    private val assets = listOf(
        listOf("Name", "Category", "Market Value", "Rent", "Location"),
        listOf("Index fund", "Equity", "₹1,20,000"),
        listOf("Flat", "Property", "2500000", "15000", "Pune"),
    )
    private val goals = listOf(listOf("Goal", "Target", "Year", "Saved"), listOf("Retirement", "5000000", "2045", "100000"))

    private fun quickStart() = xlsx(mapOf(
        "Assets" to assets,
        "Income" to listOf(listOf("Source", "Amount", "Category", "Frequency"), listOf("Salary", "90000"), listOf("Car loan", "12000", "Loan", "monthly")),
        "Goals" to goals,
    ))

    /** A small .xlsx: workbook, its relationships (targets under [folder]), shared strings and one worksheet a sheet. */
    private fun xlsx(sheets: Map<String, List<List<String>>>, folder: String = ""): File {
        // Every distinct value becomes one shared string, and each cell, numbers included, stores
        // its index: "Name" is 0 and "Category" is 1.
        val strings = sheets.values.flatten().flatten().distinct()
        val file = File.createTempFile("quick-start", ".xlsx")
        ZipOutputStream(file.outputStream()).use { zip ->
            fun entry(name: String, xml: String) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(xml.toByteArray())
                zip.closeEntry()
            }
            val names = sheets.keys.toList()
            entry("xl/workbook.xml", "<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" " +
                "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets>" +
                names.indices.joinToString("") { "<sheet name=\"${names[it]}\" sheetId=\"${it + 1}\" r:id=\"rId${it + 1}\"/>" } + "</sheets></workbook>")
            // Relationship rIdN points at sheetN.xml; a folder of "" gives relative targets and
            // "/xl/" gives absolute ones.
            entry("xl/_rels/workbook.xml.rels", "<Relationships>" +
                names.indices.joinToString("") { "<Relationship Id=\"rId${it + 1}\" Target=\"${folder}worksheets/sheet${it + 1}.xml\"/>" } + "</Relationships>")
            entry("xl/sharedStrings.xml", "<sst>" + strings.joinToString("") { "<si><t>$it</t></si>" } + "</sst>")
            sheets.values.forEachIndexed { index, rows ->
                entry("xl/worksheets/sheet${index + 1}.xml", "<worksheet><sheetData>" + rows.withIndex().joinToString("") { (r, row) ->
                    "<row>" + row.withIndex().joinToString("") { (c, value) -> "<c r=\"${'A' + c}${r + 1}\" t=\"s\"><v>${strings.indexOf(value)}</v></c>" } + "</row>"
                } + "</sheetData></worksheet>")
            }
        }
        return file
    }
}
