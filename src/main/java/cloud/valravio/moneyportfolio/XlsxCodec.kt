/*
 * Reads a portfolio out of an .xlsx workbook and writes one back out as an XML Spreadsheet 2003
 * workbook. read loads the whole file into memory and unzips every entry. It maps sheet names to
 * worksheet paths through workbook.xml and its relationships, and decodes each sheet into rows of
 * strings using the shared strings table. It then routes each sheet's rows into assets, payments,
 * income or goals by keywords in the sheet name. The three parsing helpers all use xmlParser, and
 * writeXmlExcel builds the output as one string.
 */
package cloud.valravio.moneyportfolio

import android.content.ContentResolver
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.OutputStream
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object XlsxCodec {
    // Largest number of columns a worksheet can hold (A to XFD)
    private const val MAX_COLUMNS = 16384

    /**
     * profileCompleteness gives 25 for each of four groups found: assets, positive income,
     * payments and goals. For example, assets plus goals alone give 2 * 25 = 50.
     */
    fun read(resolver: ContentResolver, uri: Uri): PortfolioData {
        // error throws IllegalStateException when the resolver returns no stream.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: error("The selected file could not be opened.")
        // An .xlsx file is a zip archive, which starts with "PK"
        if (!bytes.take(2).toByteArray().contentEquals(byteArrayOf(0x50, 0x4B))) {
            throw IllegalArgumentException("Use an .xlsx Quick Start template.")
        }
        // Directory entries are skipped, and a later entry with the same name replaces an earlier
        // one.
        val entries = linkedMapOf<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry -> if (!entry.isDirectory) entries[entry.name] = zip.readBytes() }
        }
        // Without a shared strings entry this is an empty list, so every "s" cell decodes to an
        // empty string.
        val shared = entries["xl/sharedStrings.xml"]?.let(::sharedStrings).orEmpty()
        val sheetPaths = workbookSheets(entries)
        // A sheet whose path has no zip entry gets an empty row list and is skipped in the loop
        // below.
        val rowsBySheet = sheetPaths.mapValues { (_, path) -> entries[path]?.let { sheetRows(it, shared) }.orEmpty() }
        val investments = mutableListOf<Investment>()
        val properties = mutableListOf<PropertyAsset>()
        val payments = mutableListOf<Payment>()
        val goals = mutableListOf<Goal>()
        var monthlyIncome = 0.0
        // Branches are tried in order, so a sheet named "Asset Income" is read as assets; a sheet
        // matching no keyword is ignored.
        rowsBySheet.forEach { (sheet, rows) ->
            if (rows.isEmpty()) return@forEach
            // Headers are lowercased here because columnValue compares them against lowercased
            // names.
            val headers = rows.first().map { it.trim().lowercase(Locale.ROOT) }
            // The first row is always the header; rows with only blank cells are dropped.
            rows.drop(1).filter { row -> row.any { it.isNotBlank() } }.forEach { row ->
                when {
                    sheet.contains("asset", true) || sheet.contains("portfolio", true) -> {
                        val name = row.columnValue(headers, "name", "investment", "asset")
                        val category = row.columnValue(headers, "category", "type").ifBlank { "Other" }
                        // "value" also matches "current value" as a substring, so the name order
                        // decides which column wins.
                        val value = row.columnNumber(headers, "current value", "value", "balance", "amount")
                        if (name.isNotBlank() && value > 0) {
                            // Categories mentioning property or land become PropertyAsset; every
                            // other category becomes an Investment.
                            if (category.contains("property", true) || category.contains("land", true)) {
                                val rent = row.columnNumber(headers, "rent")
                                val location = row.columnValue(headers, "location")
                                properties += PropertyAsset(id = UUID.randomUUID().toString(), name = name, type = category, value = value, rentMonthly = rent, location = location)
                            } else {
                                // A missing or non-positive rate falls back to 7.0, and a maturity
                                // year that is not a whole number, such as "2030.5", becomes null.
                                investments += Investment(id = UUID.randomUUID().toString(), name = name, owner = row.columnValue(headers, "owner").ifBlank { "Self" }, category = category, current = value, yearly = row.columnNumber(headers, "yearly", "annual contribution"), rate = row.columnNumber(headers, "rate", "return").takeIf { it > 0 } ?: 7.0, maturityYear = row.columnValue(headers, "maturity year").toIntOrNull())
                            }
                        }
                    }
                    sheet.contains("income", true) || sheet.contains("cash", true) -> {
                        val name = row.columnValue(headers, "name", "item", "source")
                        val amount = row.columnNumber(headers, "amount", "monthly")
                        // Salary or income rows add their amount to monthlyIncome even when it is
                        // zero or negative, and they never become payments.
                        if (name.contains("salary", true) || name.contains("income", true)) {
                            monthlyIncome += amount
                        } else if (name.isNotBlank() && amount > 0) {
                            val category = row.columnValue(headers, "category").ifBlank { "Commitment" }
                            payments += Payment(id = UUID.randomUUID().toString(), name = name, category = category, amount = amount, frequency = row.columnValue(headers, "frequency").ifBlank { "monthly" })
                        }
                    }
                    sheet.contains("goal", true) -> {
                        val name = row.columnValue(headers, "name", "goal")
                        val target = row.columnNumber(headers, "target", "amount")
                        val year = row.columnValue(headers, "year").toIntOrNull()
                        // A goal needs a name, a positive target and an integer year; rows missing
                        // any of these are dropped.
                        if (name.isNotBlank() && target > 0 && year != null) {
                            goals += Goal(id = UUID.randomUUID().toString(), name = name, targetAmount = target, targetYear = year, currentAmount = row.columnNumber(headers, "current", "saved"))
                        }
                    }
                }
            }
        }
        val detectedSheets = listOf(investments.isNotEmpty() || properties.isNotEmpty(), monthlyIncome > 0, payments.isNotEmpty(), goals.isNotEmpty()).count { it }
        return PortfolioData(investments, properties, payments, goals = goals, monthlyIncome = monthlyIncome, profileCompleteness = detectedSheets * 25)
    }

    // Value of the first column whose header contains any of the names, in the given order
    private fun List<String>.columnValue(headers: List<String>, vararg names: String): String {
        // Header matching is by substring, and the first name that matches any header decides the
        // column. An empty cell there returns "" without trying the later names, and a row shorter
        // than the header also gives "".
        names.forEach { name -> val index = headers.indexOfFirst { it.contains(name.lowercase(Locale.ROOT)) }; if (index >= 0) return getOrElse(index) { "" }.trim() }
        return ""
    }

    /**
     * Commas and the rupee sign are stripped first, so "₹1,20,000" gives 120000.0; unparsable text
     * gives 0.0.
     */
    private fun List<String>.columnNumber(headers: List<String>, vararg names: String): Double = columnValue(headers, *names).replace(",", "").replace("₹", "").toDoubleOrNull() ?: 0.0

    /**
     * Replaces & first so that the entities added afterwards are not escaped again.
     */
    private fun escape(value: Any?): String = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Every value, numbers included, is written with the String data type.
     */
    private fun StringBuilder.cell(value: Any?) { append("<Cell><Data ss:Type=\"String\">"); append(escape(value)); append("</Data></Cell>") }

    /**
     * Writes one worksheet: a header row, then one row per list, with cells in list order.
     */
    private fun StringBuilder.sheet(name: String, headers: List<String>, rows: List<List<Any?>>) {
        append("<Worksheet ss:Name=\"${escape(name)}\"><Table>")
        append("<Row>"); headers.forEach { cell(it) }; append("</Row>")
        rows.forEach { row -> append("<Row>"); row.forEach { value -> cell(value) }; append("</Row>") }
        append("</Table></Worksheet>")
    }

    /**
     * Only the four lists are exported; monthlyIncome and profileCompleteness are not written. The
     * stream is neither flushed nor closed, so the caller owns it.
     */
    fun writeXmlExcel(data: PortfolioData, output: OutputStream) {
        val xml = buildString {
            append("<?xml version=\"1.0\"?><Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">")
            // A null maturity year is written as an empty cell.
            sheet("Portfolio", listOf("Name", "Owner", "Category", "Current Value", "Yearly Contribution", "Expected Return", "Maturity Year"), data.investments.map { listOf(it.name, it.owner, it.category, it.current, it.yearly, it.rate, it.maturityYear ?: "") })
            sheet("Properties", listOf("Name", "Type", "Value", "Monthly Rent", "Location"), data.properties.map { listOf(it.name, it.type, it.value, it.rentMonthly, it.location) })
            sheet("Payments", listOf("Name", "Category", "Amount", "Frequency"), data.payments.map { listOf(it.name, it.category, it.amount, it.frequency) })
            sheet("Goals", listOf("Name", "Target Amount", "Target Year", "Current Amount"), data.goals.map { listOf(it.name, it.targetAmount, it.targetYear, it.currentAmount) })
            append("</Workbook>")
        }
        output.write(xml.toByteArray(Charsets.UTF_8))
    }

    // Maps sheet names to their zip entry paths via the workbook relationships
    private fun workbookSheets(entries: Map<String, ByteArray>): Map<String, String> {
        // If either part is missing there are no sheets, so read returns empty lists and a
        // completeness of 0.
        val workbook = entries["xl/workbook.xml"] ?: return emptyMap()
        val rels = entries["xl/_rels/workbook.xml.rels"] ?: return emptyMap()
        val relMap = mutableMapOf<String, String>()
        val relParser = xmlParser(rels)
        while (relParser.eventType != XmlPullParser.END_DOCUMENT) {
            // Relative relationship targets are resolved against xl/, absolute ones against the
            // package root, giving a map from Id to zip entry path.
            if (relParser.eventType == XmlPullParser.START_TAG && relParser.name == "Relationship") relMap[relParser.getAttributeValue(null, "Id")] = relParser.getAttributeValue(null, "Target").let { if (it.startsWith("/")) it.removePrefix("/") else "xl/$it" }
            relParser.next()
        }
        val output = linkedMapOf<String, String>()
        val parser = xmlParser(workbook)
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            // A sheet whose r:id has no relationship is left out. The attribute is read by
            // namespace URI, which is why the parser is namespace aware.
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "sheet") relMap[parser.getAttributeValue("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id")]?.let { output[parser.getAttributeValue(null, "name")] = it.replace("xl//", "xl/") }
            parser.next()
        }
        return output
    }

    /**
     * All text inside each si is joined, including rich-text runs, so list positions match the
     * indexes that "s" cells store.
     */
    private fun sharedStrings(xml: ByteArray): List<String> {
        val values = mutableListOf<String>()
        val parser = xmlParser(xml)
        var current = StringBuilder(); var inShared = false
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "si") { inShared = true; current = StringBuilder() }
            else if (parser.eventType == XmlPullParser.TEXT && inShared) current.append(parser.text)
            else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "si") { values += current.toString(); inShared = false }
            parser.next()
        }
        return values
    }

    private fun sheetRows(xml: ByteArray, shared: List<String>): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        val parser = xmlParser(xml)
        // cellType, index and value describe the cell being read and are reset at each c start
        // tag.
        var row = mutableListOf<String>(); var cellType = ""; var index = 0; var value = ""
        while (parser.eventType != XmlPullParser.END_DOCUMENT) {
            when {
                // A row with no cells is still added as an empty list.
                parser.eventType == XmlPullParser.START_TAG && parser.name == "row" -> row = mutableListOf()
                // Column letters of the cell reference (e.g. "AB12") give a zero-based column index;
                // a cell without one takes the next column
                parser.eventType == XmlPullParser.START_TAG && parser.name == "c" -> { cellType = parser.getAttributeValue(null, "t").orEmpty(); val ref = parser.getAttributeValue(null, "r").orEmpty(); index = if (ref.isEmpty()) row.size else ref.takeWhile(Char::isLetter).fold(0) { acc, c -> minOf(acc * 26 + (c.uppercaseChar() - 'A' + 1), MAX_COLUMNS + 1) } - 1; value = "" }
                // Both v and inline-string t elements feed value; several t runs in one cell are
                // concatenated.
                parser.eventType == XmlPullParser.START_TAG && (parser.name == "v" || parser.name == "t") -> { parser.next(); if (parser.eventType == XmlPullParser.TEXT) value += parser.text }
                // Cells of type "s" hold an index into the shared strings table
                parser.eventType == XmlPullParser.END_TAG && parser.name == "c" -> if (index < MAX_COLUMNS) { while (row.size <= index) row += ""; row[index] = if (cellType == "s") value.toIntOrNull()?.let { shared.getOrNull(it) }.orEmpty() else value }
                parser.eventType == XmlPullParser.END_TAG && parser.name == "row" -> rows += row
            }
            parser.next()
        }
        return rows
    }

    /**
     * Each call creates a fresh parser, and the bytes are always decoded as UTF-8.
     */
    private fun xmlParser(xml: ByteArray): XmlPullParser = XmlPullParserFactory.newInstance().apply { isNamespaceAware = true }.newPullParser().apply { setInput(ByteArrayInputStream(xml), "UTF-8") }
}
