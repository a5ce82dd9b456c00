/*
 * Builds employment contracts and certificates from Spanish text templates and writes each one as
 * both a Word file and a PDF. A generate method picks a built-in template (or uses a
 * caller-supplied contract template), builds a placeholder map from the company and employee
 * records, and substitutes every {KEY} token. It then passes the filled body to writeDocuments,
 * which renders the same text twice: once through Apache POI as DOCX and once through PDFBox as a
 * wrapped, paginated PDF. Blank lines separate paragraphs in both outputs, so templates must keep
 * that layout.
 */
package com.pritelor.taxengine.modules.labor.service;

import com.pritelor.taxengine.core.db.Database;
import com.pritelor.taxengine.modules.sri.extractor.SriCompanyRepository;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.xwpf.usermodel.Borders;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

public final class LaborDocumentService {
    /**
     * Shared by every placeholder date, so hire and termination dates always print as
     * day/month/year.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /**
     * Formats the salary for the "es"/"EC" locale. It is static and shared by every call that
     * builds placeholders.
     */
    private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("es", "EC"));

    public List<String> contractTypes() {
        return List.of(
                "Indefinido",
                "Plazo fijo / modalidad permitida",
                "Obra o servicio determinado",
                "Jornada parcial permanente",
                "Teletrabajo / híbrido",
                "Otro / personalizado"
        );
    }

    public List<String> certificateTypes() {
        return List.of(
                "Laboral",
                "Ingresos",
                "Tiempo de servicio",
                "Cargo y remuneración"
        );
    }

    public String defaultContractTemplate() {
        return contractTemplate("Indefinido");
    }

    /**
     * Builds the contract text in three parts so that only the term clause changes with the
     * modality. The result always keeps the literal {KEY} tokens for fillTemplate to replace
     * later.
     */
    public String contractTemplate(String contractType) {
        String placeholders = """
                CONTRATO INDIVIDUAL DE TRABAJO

                Comparecen a la celebración del presente contrato, por una parte {EMPRESA}, con RUC {RUC}, en calidad de EMPLEADOR; y, por otra parte, {TRABAJADOR}, con identificación {CEDULA}, en calidad de TRABAJADOR.

                PRIMERA.- OBJETO. El trabajador prestará sus servicios personales y lícitos en el cargo de {CARGO}, ejecutando las actividades propias de dicho cargo y aquellas compatibles que sean legítimamente asignadas.

                SEGUNDA.- MODALIDAD Y VIGENCIA. La modalidad registrada es {TIPO_CONTRATO}.""";
        // The match ignores case and looks for substrings. "Plazo fijo / modalidad permitida" and
        // "Obra o servicio determinado" get the start-and-end wording that uses {FECHA_FIN_TEXTO}.
        // Null and every other type get the open-ended wording.
        if (contractType != null
                && (contractType.toLowerCase(Locale.ROOT).contains("plazo")
                        || contractType.toLowerCase(Locale.ROOT).contains("obra"))) {
            placeholders += "La relación se mantendrá desde {FECHA_INGRESO}{FECHA_FIN_TEXTO}, conforme a la modalidad indicada y a la normativa aplicable.";
        } else {
            placeholders += "La relación se inicia el {FECHA_INGRESO} y se mantendrá conforme a la modalidad contractual indicada y a la normativa aplicable.";
        }
        placeholders += """

                TERCERA.- REMUNERACIÓN. La remuneración mensual pactada es {SUELDO}, sin perjuicio de los beneficios de ley y demás rubros que correspondan.

                CUARTA.- JORNADA Y LUGAR DE TRABAJO. La jornada, horario, descansos y lugar de prestación se sujetarán a la planificación del empleador, al contrato y a la normativa laboral vigente. Región laboral configurada: {REGION}.

                QUINTA.- OBLIGACIONES. Las partes cumplirán las obligaciones previstas en la normativa laboral, reglamentos internos, políticas de seguridad, confidencialidad y demás disposiciones aplicables.

                SEXTA.- TERMINACIÓN. La terminación se sujetará a las causas, procedimientos y liquidaciones previstas en la normativa aplicable.

                Para constancia, las partes revisan el contenido y suscriben el documento en la fecha correspondiente.

                ________________________________                  ________________________________
                EMPLEADOR                                           TRABAJADOR
                {EMPRESA}                                           {TRABAJADOR}
                RUC {RUC}                                           ID {CEDULA}

                Documento generado por ACME LABORAL. Debe ser revisado antes de firma para completar condiciones particulares, jornada, lugar, funciones y cláusulas específicas de la relación laboral.
                """;
        return placeholders;
    }

    public String defaultCertificateTemplate() {
        return certificateTemplate("Laboral");
    }

    /**
     * A null type is treated as "Laboral". The checks ignore case and look for substrings, and
     * "ingres" is tested before "tiempo". So "Ingresos" picks the income certificate, "Tiempo de
     * servicio" picks the service-time one, and "Cargo y remuneración" falls through to the
     * general one.
     */
    public String certificateTemplate(String type) {
        String value = type == null ? "Laboral" : type;
        String template;
        if (value.toLowerCase(Locale.ROOT).contains("ingres")) {
            template = """
                    CERTIFICADO DE INGRESOS

                    {EMPRESA}, con RUC {RUC}, certifica que {TRABAJADOR}, con identificación {CEDULA}, mantiene/ha mantenido relación laboral desde {FECHA_INGRESO}, desempeñando el cargo de {CARGO}. Su remuneración mensual registrada es {SUELDO}.

                    Se expide el presente certificado a solicitud de la persona interesada para los fines que estime pertinentes.

                    ________________________________
                    REPRESENTANTE / RESPONSABLE AUTORIZADO
                    {EMPRESA}
                    """;
        } else if (value.toLowerCase(Locale.ROOT).contains("tiempo")) {
            template = """
                    CERTIFICADO DE TIEMPO DE SERVICIO

                    {EMPRESA}, con RUC {RUC}, certifica que {TRABAJADOR}, con identificación {CEDULA}, consta en los registros laborales desde {FECHA_INGRESO}{FECHA_FIN_TEXTO}, desempeñando el cargo de {CARGO}.

                    Se expide el presente certificado a solicitud de la persona interesada.

                    ________________________________
                    REPRESENTANTE / RESPONSABLE AUTORIZADO
                    {EMPRESA}
                    """;
        } else {
            template = """
                    CERTIFICADO LABORAL

                    {EMPRESA}, con RUC {RUC}, certifica que {TRABAJADOR}, con identificación {CEDULA}, consta en sus registros desde {FECHA_INGRESO}{FECHA_FIN_TEXTO}, desempeñando el cargo de {CARGO}, con una remuneración mensual registrada de {SUELDO}.

                    El presente certificado se emite a solicitud de la persona interesada para los fines que estime pertinentes.

                    ________________________________
                    REPRESENTANTE / RESPONSABLE AUTORIZADO
                    {EMPRESA}
                    """;
        }
        return template;
    }

    public LaborDocumentService.GeneratedFiles generateContract(
            SriCompanyRepository.Company company,
            LaborRepository.Employee employee,
            String contractType,
            LocalDate hireDate,
            LocalDate terminationDate,
            String template)
            throws Exception {
        return this.generateContract(company, employee, contractType, hireDate, terminationDate, template, null);
    }

    /**
     * A null or blank template falls back to the built-in text for contractType. Any other string
     * is used as given, so custom templates are filled with the same placeholder keys.
     */
    public LaborDocumentService.GeneratedFiles generateContract(
            SriCompanyRepository.Company company,
            LaborRepository.Employee employee,
            String contractType,
            LocalDate hireDate,
            LocalDate terminationDate,
            String template,
            Path outputDir)
            throws Exception {
        String resolvedTemplate = template == null || template.isBlank() ? this.contractTemplate(contractType) : template;
        Map<String, String> placeholders = this.buildPlaceholders(company, employee, contractType, hireDate, terminationDate);
        String filledBody = this.fillTemplate(resolvedTemplate, placeholders);
        // The file name is "Contrato_", the sanitized ID and LocalDate's ISO date. Generating
        // twice on the same day for one employee gives the same name, so the second run writes
        // over the first run's files.
        String baseName = "Contrato_" + sanitizeName(employee.nationalId()) + "_" + LocalDate.now();
        return this.writeDocuments(company, baseName, "CONTRATO INDIVIDUAL DE TRABAJO", filledBody, outputDir);
    }

    public LaborDocumentService.GeneratedFiles generateCertificate(
            SriCompanyRepository.Company company, LaborRepository.Employee employee) throws Exception {
        return this.generateCertificate(company, employee, "Laboral", null);
    }

    public LaborDocumentService.GeneratedFiles generateCertificate(
            SriCompanyRepository.Company company, LaborRepository.Employee employee, Path outputDir)
            throws Exception {
        return this.generateCertificate(company, employee, "Laboral", outputDir);
    }

    /**
     * Unlike the contract path, the modality and dates come from the employee record itself rather
     * than from arguments.
     */
    public LaborDocumentService.GeneratedFiles generateCertificate(
            SriCompanyRepository.Company company, LaborRepository.Employee employee, String certificateType, Path outputDir)
            throws Exception {
        String template = this.certificateTemplate(certificateType);
        Map<String, String> placeholders =
                this.buildPlaceholders(company, employee, employee.contractType(), employee.hireDate(), employee.terminationDate());
        String filledBody = this.fillTemplate(template, placeholders);
        // The certificate type is sanitized for the file name. For example, "Tiempo de servicio"
        // becomes "Tiempo_de_servicio", giving a name like
        // Certificado_Tiempo_de_servicio_<id>_<date>.
        String baseName = "Certificado_" + sanitizeName(certificateType) + "_" + sanitizeName(employee.nationalId()) + "_" + LocalDate.now();
        return this.writeDocuments(company, baseName, certificateType.toUpperCase(Locale.ROOT), filledBody, outputDir);
    }

    private LaborDocumentService.GeneratedFiles writeDocuments(
            SriCompanyRepository.Company company, String baseName, String title, String body, Path outputDir) throws Exception {
        // With no explicit directory, output goes to a per-company folder under the application
        // directory. createDirectories builds any missing parents and does not fail when the
        // folder already exists.
        Path directory = outputDir == null ? this.documentsDir(company.primaryId()) : outputDir;
        Files.createDirectories(directory);
        Path docx = directory.resolve(baseName + ".docx");
        Path pdf = directory.resolve(baseName + ".pdf");
        // Both formats share the base name and receive the same title and body. The DOCX is
        // written first.
        this.writeDocx(docx, title, body);
        this.writePdf(pdf, title, body);
        return new LaborDocumentService.GeneratedFiles(docx, pdf);
    }

    private void writeDocx(Path target, String title, String body) throws Exception {
        try (XWPFDocument document = new XWPFDocument()) {
            XWPFParagraph header = document.createParagraph();
            header.setAlignment(ParagraphAlignment.CENTER);
            XWPFRun headerRun = header.createRun();
            headerRun.setBold(true);
            headerRun.setFontSize(14);
            headerRun.setText(title);
            // An empty paragraph with a bottom border draws the rule under the title.
            document.createParagraph().setBorderBottom(Borders.SINGLE);

            // Carriage returns are removed so Windows line endings still split. Runs of two or
            // more newlines separate paragraphs, and a single newline inside a paragraph becomes a
            // space. As a result, the signature block collapses into one justified paragraph.
            for (String paragraph : body.replace("\r", "").split("\n\n+")) {
                XWPFParagraph block = document.createParagraph();
                block.setSpacingAfter(160);
                block.setAlignment(ParagraphAlignment.BOTH);
                XWPFRun run = block.createRun();
                run.setFontSize(11);
                run.setText(paragraph.replace('\n', ' '));
            }

            // Files.newOutputStream by default creates or truncates the target, so an existing
            // file with the same name is replaced.
            try (OutputStream output = Files.newOutputStream(target)) {
                document.write(output);
            }
        }
    }

    private void writePdf(Path target, String title, String body) throws Exception {
        try (PDDocument document = new PDDocument()) {
            PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            PDRectangle pageSize = PDRectangle.A4;
            float margin = 54.0F;
            // The usable width is A4's 595.28 points minus 54-point margins on both sides, about
            // 487 points.
            float width = pageSize.getWidth() - margin * 2.0F;
            float leading = 15.0F;
            PDPage page = new PDPage(pageSize);
            document.addPage(page);
            PDPageContentStream content = new PDPageContentStream(document, page);
            // Drawing starts at the top margin, about 787.9 on A4. The 14-point title leaves y
            // near 773.9, and the extra 18 points of gap bring the first body line to about 755.9.
            float y = this.showLine(content, bold, 14.0F, margin, pageSize.getHeight() - margin, title) - 18.0F;

            for (String paragraph : body.replace("\r", "").split("\n\n+")) {
                for (String line : this.wrapText(paragraph.replace('\n', ' '), regular, 10.5F, width)) {
                    // Start a new page when the bottom margin is reached
                    if (y < margin + 30.0F) {
                        content.close();
                        page = new PDPage(pageSize);
                        document.addPage(page);
                        content = new PDPageContentStream(document, page);
                        y = pageSize.getHeight() - margin;
                    }

                    // showLine lowers y by the 10.5 font size, and the extra 4.5 brings the total
                    // to the 15-point leading per line.
                    y = this.showLine(content, regular, 10.5F, margin, y, line) - (leading - 10.5F);
                }

                // An extra 8 points separate paragraphs. This gap does not trigger a page break by
                // itself; the check happens before the next line is drawn.
                y -= 8.0F;
            }

            content.close();
            document.save(target.toFile());
        }
    }

    /**
     * Writes one line with its baseline at (x, y) and returns y minus the font size. Callers
     * subtract further spacing themselves.
     */
    private float showLine(PDPageContentStream content, PDType1Font font, float fontSize, float x, float y, String text)
            throws Exception {
        content.beginText();
        content.setFont(font, fontSize);
        content.newLineAtOffset(x, y);
        content.showText(this.toPdfSafe(text));
        content.endText();
        return y - fontSize;
    }

    /**
     * Greedy word wrap. Widths come from font.getStringWidth, which is in thousandths of an em, so
     * dividing by 1000 and multiplying by the font size gives points. A word wider than maxWidth
     * on its own is never split; it is placed alone on its line. Empty text returns an empty list.
     */
    private List<String> wrapText(String text, PDType1Font font, float fontSize, float maxWidth) throws Exception {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // The text is cleaned before it is measured so that getStringWidth never sees the dashes
        // and quotes toPdfSafe replaces. Splitting on whitespace also collapses the wide gaps in
        // the signature block.
        String[] words = this.toPdfSafe(text).split("\\s+");

        for (String word : words) {
            String candidate = current.isEmpty() ? word : current + " " + word;
            // An empty current line always takes the word, so every line holds at least one word.
            if (!current.isEmpty() && font.getStringWidth(candidate) / 1000.0F * fontSize > maxWidth) {
                lines.add(current.toString());
                current.setLength(0);
                current.append(word);
            } else {
                if (!current.isEmpty()) {
                    current.append(' ');
                }

                current.append(word);
            }
        }

        if (!current.isEmpty()) {
            lines.add(current.toString());
        }

        return lines;
    }

    // Replaces typographic dashes and quotes that the standard PDF fonts cannot encode
    private String toPdfSafe(String text) {
        if (text == null) {
            return "";
        } else {
            return text.replace('\u2013', '-').replace('\u2014', '-').replace('\u201c', '"').replace('\u201d', '"').replace('\u2019', '\'');
        }
    }

    /**
     * Builds the values for fillTemplate. Text fields are trimmed, and missing or blank ones
     * become "[POR DEFINIR]", so for example "  Ana " becomes "Ana". A missing hire date also
     * shows "[POR DEFINIR]", while a missing termination date leaves both end-date keys empty.
     */
    private Map<String, String> buildPlaceholders(
            SriCompanyRepository.Company company,
            LaborRepository.Employee employee,
            String contractType,
            LocalDate hireDate,
            LocalDate terminationDate) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("EMPRESA", valueOrPending(company.name()));
        values.put("RUC", valueOrPending(company.primaryId()));
        values.put("TRABAJADOR", valueOrPending(employee.fullName()));
        values.put("CEDULA", valueOrPending(employee.nationalId()));
        values.put("CARGO", valueOrPending(employee.position()));
        values.put("SUELDO", currencyFormat.format(employee.currentSalary()));
        values.put("TIPO_CONTRATO", valueOrPending(contractType));
        values.put("FECHA_INGRESO", hireDate == null ? "[POR DEFINIR]" : dateFormat.format(hireDate));
        values.put("FECHA_FIN", terminationDate == null ? "" : dateFormat.format(terminationDate));
        // Holds the whole clause, including its leading comma. Templates append it directly after
        // {FECHA_INGRESO}, and it disappears completely when there is no end date.
        values.put("FECHA_FIN_TEXTO", terminationDate == null ? "" : ", hasta el " + dateFormat.format(terminationDate));
        values.put("REGION", employee.region().toString());
        return values;
    }

    /**
     * Replaces each token in the map's insertion order using plain string replacement. The closing
     * brace is part of each token, so replacing {FECHA_FIN} leaves {FECHA_FIN_TEXTO} untouched.
     * Tokens with no entry in the map stay in the text as written.
     */
    private String fillTemplate(String template, Map<String, String> values) {
        String filled = template;

        for (Map.Entry<String, String> value : values.entrySet()) {
            filled = filled.replace("{" + value.getKey() + "}", value.getValue());
        }

        return filled;
    }

    private Path documentsDir(String companyId) {
        return Database.get().appDir().resolve("gestion-laboral").resolve(sanitizeName(companyId)).resolve("documentos");
    }

    private static String valueOrPending(String value) {
        return value != null && !value.isBlank() ? value.trim() : "[POR DEFINIR]";
    }

    /**
     * Every character outside letters, digits, underscore and hyphen becomes "_". For example,
     * "001-ABC.01" becomes "001-ABC_01". Null or blank input becomes "empresa", so paths and file
     * names always get a non-empty segment.
     */
    private static String sanitizeName(String value) {
        String safe = value == null ? "empresa" : value.replaceAll("[^A-Za-z0-9_-]", "_");
        return safe.isBlank() ? "empresa" : safe;
    }

    /**
     * Paths of the two written files, returned to the caller.
     */
    public record GeneratedFiles(Path docx, Path pdf) {}
}
