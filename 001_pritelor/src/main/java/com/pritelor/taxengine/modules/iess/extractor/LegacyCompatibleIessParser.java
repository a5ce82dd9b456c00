/*
 * Turns the extracted text of one social-security form, together with its source path and a
 * content hash, into a single IessDocument. parse splits the text into trimmed non-blank lines and
 * detects the form type from the text and the file name. It then locates anchor lines: the
 * employer RUC, the type heading, the affiliate cédula, the effective date and the timestamp
 * lines. Most fields are read from a labelled line when one exists and otherwise guessed from
 * their position relative to those anchors, after which leftover label text is stripped. Missing
 * key fields become problem messages that set REVIEW status, and a pipe-joined key is built from
 * the identifying fields.
 */
package com.pritelor.taxengine.modules.iess.extractor;

import com.pritelor.taxengine.modules.iess.domain.IessDocument;
import com.pritelor.taxengine.modules.iess.domain.IessDocumentType;
import com.pritelor.taxengine.modules.iess.domain.ProcessingStatus;

import java.nio.file.Path;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser de formularios del IESS. El texto se procesa línea por línea.
 */
public final class LegacyCompatibleIessParser implements IessParser {
    /**
     * A run of exactly 13 digits; the lookarounds stop it from matching inside a longer digit run.
     */
    private static final Pattern RUC_PATTERN = Pattern.compile("(?<!\\d)(\\d{13})(?!\\d)");
    /**
     * A run of exactly 10 digits with the same boundary rule, so it never matches a slice of a
     * 13-digit RUC.
     */
    private static final Pattern CEDULA_PATTERN = Pattern.compile("(?<!\\d)(\\d{10})(?!\\d)");
    /**
     * One- or two-digit day and month and a four-digit year, joined by slash or hyphen; mixed
     * separators also match, and each separator is turned into a slash before parsing.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("(?<!\\d)(\\d{1,2}[/-]\\d{1,2}[/-]\\d{4})(?!\\d)");
    /**
     * Matches a whole line that is only a number, with an optional decimal part, followed by a
     * percent sign, e.g. "12,15 %"; group 1 keeps any inner space, which callers remove.
     */
    private static final Pattern PERCENT_PATTERN = Pattern.compile("^\\s*([0-9]+(?:[.,][0-9]+)?\\s*%)\\s*$");
    /**
     * Matches a whole line that is only an optionally negative number with at most one decimal
     * separator, so a grouped amount such as "1.234,56" does not match.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\s*(-?[0-9]+(?:[.,][0-9]+)?)\\s*$");

    /**
     * Extraction order matters: later fallbacks use indexes found earlier, so rucIndex, typeIndex,
     * cedulaIndex, effectiveDateIndex and horaAfectacionIndex must be computed in this sequence.
     */
    @Override
    public IessDocument parse(Path sourceFile, String text, String hash) {
        // Blank lines are dropped, so every index below refers to this compacted list and not to
        // raw text lines.
        List<String> lines = toLines(text);
        // Type detection looks at the whole normalized text plus the file name, not at single
        // lines.
        IessDocumentType type = detectType(normalize(text), sourceFile);

        // Prefers a 13-digit number on a line starting with "ruc"; otherwise takes the first
        // standalone 13-digit run anywhere in the text.
        String rucEmpleador = firstNonBlank(findDigits(valueAfterLabel(lines, "ruc"), 13), firstGroup(RUC_PATTERN, text));
        // The RUC line is the main anchor; it is -1 when no RUC was found, which turns off the
        // positional fallbacks that depend on it.
        int rucIndex = indexContaining(lines, rucEmpleador);

        // Without a label, the number is the nearest run of 6 to 12 digits found by walking upward
        // from the RUC line.
        String numeroNovedad = firstNonBlank(findDigitsRange(valueAfterLabel(lines, "numero de la novedad", "número de la novedad"), 6, 12), findPrecedingName(lines, rucIndex, rucEmpleador));
        // Employer name falls back to the nearest letter-bearing line above the RUC; the branch
        // name below falls back to the first non-noise line under it.
        String nombreEmpleador = firstNonBlank(cleanLine(valueAfterLabel(lines, "nombre del empleador")), findEmployerName(lines, rucIndex));
        String sucursal = firstNonBlank(cleanLine(valueAfterLabel(lines, "nombre sucursal", "nombre de sucursal")), findBranchName(lines, rucIndex));

        // Index of the type heading after the RUC line, or -1; it bounds the upward search for the
        // affiliate name.
        int typeIndex = findTypeMarkerIndex(lines, type, rucIndex);
        String cedulaLabel = findDigits(valueAfterLabel(lines, "cedula del afiliado", "cédula del afiliado"), 10);
        int afterTypeIndex = Math.max(rucIndex + 1, typeIndex + 1);
        // A labelled cédula is located again by its text so that its line can still anchor the
        // later searches.
        int cedulaIndex = cedulaLabel.isBlank() ? indexMatching(lines, Math.max(0, afterTypeIndex), CEDULA_PATTERN) : indexContaining(lines, cedulaLabel);
        // Last fallback is the first 10-digit run in the whole text that differs from the first
        // ten digits of the RUC.
        String cedula = firstNonBlank(cedulaLabel, cedulaIndex >= 0 ? firstGroup(CEDULA_PATTERN, lines.get(cedulaIndex)) : "", firstIdNotEqual(text, rucEmpleador));
        // Name order: labelled value, then the nearest suitable line above the cédula, then a name
        // taken from the file name.
        String nombreAfiliado = firstNonBlank(cleanLine(valueAfterLabel(lines, "nombre afiliado", "nombre del afiliado")), findAffiliateName(lines, cedulaIndex, typeIndex, sourceFile), nameFromFileName(sourceFile));

        // The effective date anchors the address, the detail block and the registration timestamp.
        LocalDate explicitEffectiveDate = findDateAfterLabel(lines, "fecha de afectacion", "fecha de afectación");
        // With an explicit date, its line is the first one at or after the cédula line whose first
        // date equals it; otherwise it is the first non-timestamp date line after the cédula.
        int effectiveDateIndex = explicitEffectiveDate == null
                ? findDateLineFrom(lines, Math.max(0, cedulaIndex + 1))
                : findDateIndex(lines, explicitEffectiveDate, Math.max(0, cedulaIndex));
        // Falls back to the first date on the chosen line; stays null when no such line exists.
        LocalDate fechaAfectacion = explicitEffectiveDate != null ? explicitEffectiveDate
                : effectiveDateIndex >= 0 ? parseDateFromText(lines.get(effectiveDateIndex)) : null;

        // A labelled address is cut where an effective-date label begins, since both can sit on
        // one line.
        String direccionLabel = cutBeforeLabels(cleanLine(valueAfterLabel(lines, "direccion del afiliado", "dirección del afiliado")), "fecha de afectacion", "fecha de afectación");
        // The unlabelled address joins the lines between the cédula and the effective-date line,
        // plus any text before the date on that line.
        String direccion = firstNonBlank(direccionLabel, findAddress(lines, Math.max(0, cedulaIndex + 1), effectiveDateIndex));

        // The first timestamp line after the effective date gives the registration date; the last
        // timestamp line in the document gives the approval date.
        int horaAfectacionIndex = findTimeLineFrom(lines, Math.max(effectiveDateIndex + 1, 0));
        int finalTimeIndex = lastTimeLineIndex(lines);
        LocalDate fechaRegistro = firstNonNull(
                findDateAfterLabel(lines, "fecha de registro de la novedad"),
                horaAfectacionIndex >= 0 ? parseDateFromText(lines.get(horaAfectacionIndex)) : null);
        LocalDate fechaAprobacion = firstNonNull(
                findDateAfterLabel(lines, "fecha de aprobacion de la novedad", "fecha de aprobación de la novedad"),
                finalTimeIndex >= 0 ? parseDateFromText(lines.get(finalTimeIndex)) : null);
        // Status falls back to the first content line among the three lines after the registration
        // timestamp.
        String estadoNovedad = firstNonBlank(cleanLine(valueAfterLabel(lines, "estado de la novedad")),
                horaAfectacionIndex >= 0 ? firstContentLine(lines, horaAfectacionIndex + 1, Math.min(lines.size(), horaAfectacionIndex + 4)) : "");

        // Details come from the lines between the effective-date line and the registration
        // timestamp line.
        Details details = parseDetails(lines, type, effectiveDateIndex, horaAfectacionIndex);
        String relacion = firstNonBlank(cleanLine(valueAfterLabel(lines, "relacion de trabajo", "relación de trabajo")), details.relation());
        String actividad = firstNonBlank(cleanLine(valueAfterLabel(lines, "actividad sectorial")), details.sector());
        String cargo = firstNonBlank(cleanLine(valueAfterLabel(lines, "cargo actual")), details.position());
        String sueldoText = cleanLine(valueAfterLabel(lines, "valor sueldo / extra", "valor sueldo/extra", "valor sueldo extra"));
        // Any labelled salary text wins over the detail value, even text parseAmount cannot read,
        // which becomes 0.0.
        Double sueldo = sueldoText.isBlank() ? details.salary() : parseAmount(sueldoText);
        String porcentaje = firstNonBlank(cleanLine(valueAfterLabel(lines, "porcentaje aportacion", "porcentaje aportación")), details.percent());
        String diasText = cleanLine(valueAfterLabel(lines, "dias laborados", "días laborados"));
        // Same rule as the salary: labelled text wins and unreadable text becomes 0.0.
        Double diasLaborados = diasText.isBlank() ? details.workedDays() : parseAmount(diasText);

        // Cause and observation are only extracted for exit notices; other types get empty values.
        ExitInfo exitInfo = parseExit(lines, type, finalTimeIndex);
        String causaSalida = firstNonBlank(cleanLine(valueAfterLabel(lines, "causa salida")), exitInfo.cause());
        String observacion = firstNonBlank(cleanLine(valueAfterLabel(lines, "observacion", "observación")), exitInfo.observation());
        String notaMulta = firstNonBlank(cleanLine(valueAfterLabel(lines, "novedad marcada con multa")), findFineNote(lines));

        // Labels are stripped again because positional fallbacks can still return a line that
        // begins with its own label.
        nombreEmpleador = stripLabels(nombreEmpleador, "nombre del empleador");
        sucursal = stripLabels(sucursal, "nombre sucursal", "nombre de sucursal");
        nombreAfiliado = stripLabels(nombreAfiliado, "nombre afiliado", "nombre del afiliado");
        direccion = stripLabels(direccion, "direccion del afiliado", "dirección del afiliado");
        relacion = stripLabels(relacion, "relacion de trabajo", "relación de trabajo");
        actividad = stripLabels(actividad, "actividad sectorial");
        cargo = stripLabels(cargo, "cargo actual");
        causaSalida = stripLabels(causaSalida, "causa salida");
        observacion = stripLabels(observacion, "observacion", "observación");
        estadoNovedad = stripLabels(estadoNovedad, "estado de la novedad");
        notaMulta = stripLabels(notaMulta, "novedad marcada con multa");

        // Each missing or malformed key field adds one message; any message turns the status into
        // REVIEW.
        List<String> problems = new ArrayList<>();
        if (numeroNovedad.length() < 6) problems.add("Número de novedad no identificado");
        if (rucEmpleador.length() != 13) problems.add("RUC del empleador no identificado");
        if (cedula.length() != 10) problems.add("Cédula no identificada");
        if (type == IessDocumentType.NO_RECONOCIDO) problems.add("Tipo de novedad no identificado");
        // An affiliate name shorter than seven characters counts as missing, the same minimum
        // nameFromFileName applies.
        if (nombreAfiliado.length() < 7) problems.add("Nombre de afiliado no identificado");
        if (fechaAfectacion == null) problems.add("Fecha de afectación no identificada");
        if (nombreEmpleador.isBlank()) problems.add("Nombre del empleador no identificado");

        ProcessingStatus status = problems.isEmpty() ? ProcessingStatus.OK : ProcessingStatus.REVIEW;
        // Key layout is ruc|cedula|type|date|number with empty parts kept, so a document without a
        // date still has five fields and two adjacent separators.
        String persistentKey = String.join("|", trimmed(rucEmpleador), trimmed(cedula), type.name(), fechaAfectacion == null ? "" : fechaAfectacion.toString(), trimmed(numeroNovedad));
        // The id is passed as null and the parse time comes from the current clock, so two parses
        // of the same file differ in that field.
        return new IessDocument(null, nombreEmpleador, rucEmpleador, sucursal, numeroNovedad, type, nombreAfiliado, cedula, direccion,
                fechaAfectacion, relacion, actividad, cargo, sueldo, porcentaje, diasLaborados, causaSalida, observacion,
                notaMulta, fechaRegistro, estadoNovedad, fechaAprobacion, sourceFile.getFileName().toString(), sourceFile,
                "", LocalDateTime.now(), hash, persistentKey, status, String.join("; ", problems));
    }

    /**
     * Check order settles overlaps: a text naming both a modification and an entry notice is
     * classed as a modification. The file name is appended, so a type named only in the file name
     * is still detected.
     */
    private static IessDocumentType detectType(String text, Path sourceFile) {
        String normalizedText = text + " " + normalize(sourceFile == null || sourceFile.getFileName() == null ? "" : sourceFile.getFileName().toString());
        if (normalizedText.contains("modificacion dias laborados") || normalizedText.contains("modificacion de dias laborados")) return IessDocumentType.MODIFICACION_DIAS_LABORADOS;
        if (normalizedText.contains("modificacion sueldo") || normalizedText.contains("modificacion de sueldo")) return IessDocumentType.MODIFICACION_SUELDO;
        if (normalizedText.contains("avisos de entrada") || normalizedText.contains("aviso de entrada")) return IessDocumentType.AVISO_ENTRADA;
        if (normalizedText.contains("avisos de salida") || normalizedText.contains("aviso de salida")) return IessDocumentType.AVISO_SALIDA;
        if (normalizedText.contains("variacion de sueldo") || normalizedText.contains("variacion extras")
                || normalizedText.contains("variacion exras") || normalizedText.contains("subrogacion")
                || normalizedText.contains("encargo")) return IessDocumentType.VARIACION_SUELDO;
        // Unlike the checks above, this uses only the normalized text, so a generic form is
        // recognized by its content alone.
        if (text.contains("instituto ecuatoriano de seguridad social") || text.contains("iess")) return IessDocumentType.OTRA_NOVEDAD;
        return IessDocumentType.NO_RECONOCIDO;
    }

    /**
     * Scans forward from the line after the RUC for the first non-noise line holding the words of
     * the detected type; OTRA_NOVEDAD and NO_RECONOCIDO never match and give -1.
     */
    private static int findTypeMarkerIndex(List<String> lines, IessDocumentType type, int rucIndex) {
        for (int i = Math.max(0, rucIndex + 1); i < lines.size(); i++) {
            String normalized = normalize(lines.get(i));
            boolean exactHeader = switch (type) {
                case AVISO_ENTRADA -> normalized.contains("aviso") && normalized.contains("entrada");
                case AVISO_SALIDA -> normalized.contains("aviso") && normalized.contains("salida");
                case MODIFICACION_SUELDO -> normalized.contains("modificacion") && normalized.contains("sueldo");
                case MODIFICACION_DIAS_LABORADOS -> normalized.contains("modificacion") && normalized.contains("dias") && normalized.contains("laborados");
                case VARIACION_SUELDO -> normalized.contains("variacion") && (normalized.contains("sueldo") || normalized.contains("extra") || normalized.contains("subrogacion") || normalized.contains("encargo"));
                default -> false;
            };
            if (exactHeader && !isNoise(lines.get(i))) return i;
        }
        return -1;
    }

    /**
     * Walks up to 30 lines above the RUC line, skipping the RUC value itself and any line with a
     * date, and returns the first 6-to-12-digit run on a line that does not mention "ruc".
     */
    private static String findPrecedingName(List<String> lines, int rucIndex, String excludedValue) {
        if (rucIndex < 0) return "";
        for (int i = rucIndex - 1; i >= Math.max(0, rucIndex - 30); i--) {
            String line = lines.get(i).trim();
            if (line.equals(excludedValue) || DATE_PATTERN.matcher(line).find()) continue;
            String digits = findDigitsRange(line, 6, 12);
            if (!digits.isBlank() && !normalize(line).contains("ruc")) return digits;
        }
        return "";
    }

    private static String findEmployerName(List<String> lines, int rucIndex) {
        if (rucIndex <= 0) return "";
        for (int i = rucIndex - 1; i >= Math.max(0, rucIndex - 14); i--) {
            String line = cleanLine(lines.get(i));
            String normalized = normalize(line);
            if (isNoise(line) || !line.chars().anyMatch(Character::isLetter)) continue;
            if (normalized.contains("instituto ecuatoriano") || normalized.contains("informacion de la empresa")
                    || normalized.contains("representante legal") || normalized.contains("numero de la novedad")) continue;
            return stripLabels(line, "nombre del empleador");
        }
        return "";
    }

    /**
     * Only the seven lines after the RUC are tried, and the first non-noise one is returned
     * whatever its content.
     */
    private static String findBranchName(List<String> lines, int rucIndex) {
        if (rucIndex < 0) return "";
        for (int i = rucIndex + 1; i < Math.min(lines.size(), rucIndex + 8); i++) {
            String line = cleanLine(lines.get(i));
            if (!isNoise(line)) return stripLabels(line, "nombre sucursal", "nombre de sucursal");
        }
        return "";
    }

    private static String findAffiliateName(List<String> lines, int cedulaIndex, int typeIndex, Path sourceFile) {
        if (cedulaIndex > 0) {
            for (int i = cedulaIndex - 1; i >= Math.max(Math.max(0, typeIndex + 1), cedulaIndex - 10); i--) {
                String line = cleanLine(lines.get(i));
                String normalized = normalize(line);
                // Digit-only lines and date lines are skipped because they are not names.
                if (isNoise(line) || line.matches("\\d+") || DATE_PATTERN.matcher(line).find()) continue;
                if (normalized.contains("aviso") && (normalized.contains("entrada") || normalized.contains("salida"))) continue;
                if (normalized.contains("variacion de sueldo") || normalized.contains("informacion de la novedad")) continue;
                if (line.chars().anyMatch(Character::isLetter)) return stripLabels(line, "nombre afiliado", "nombre del afiliado");
            }
        }
        return nameFromFileName(sourceFile);
    }

    /**
     * Derives a name from the file name by removing a .pdf extension, a leading type phrase with
     * an optional dash or underscore, and a trailing counter; e.g. "Aviso de salida - NOMBRE
     * APELLIDO (1).pdf" becomes "NOMBRE APELLIDO".
     */
    private static String nameFromFileName(Path sourceFile) {
        if (sourceFile == null || sourceFile.getFileName() == null) return "";
        String raw = sourceFile.getFileName().toString().replaceFirst("(?i)\\.pdf$", "").trim();
        raw = raw.replaceFirst("(?i)^\\s*(avisos?\\s+de\\s+entrada|aviso\\s+de\\s+entrada|avisos?\\s+de\\s+salida|aviso\\s+de\\s+salida)\\s*[-_]?\\s*", "");
        raw = raw.replaceFirst("(?i)^\\s*variaci[oó]n\\s+(?:de\\s+sueldo|extras?|exras?)\\s*[-_]?\\s*", "");
        raw = raw.replaceFirst("(?i)^\\s*modificaci[oó]n\\s+(?:de\\s+)?sueldo\\s*[-_]?\\s*", "");
        raw = raw.replaceFirst("(?i)^\\s*modificaci[oó]n\\s+(?:de\\s+)?d[ií]as\\s+laborados\\s*[-_]?\\s*", "");
        // Underscores become spaces only after the counter is removed.
        raw = raw.replaceFirst("\\s*\\(\\d+\\)\\s*$", "").replace('_', ' ').trim();
        // Results shorter than seven characters or without letters are rejected as empty.
        return raw.length() >= 7 && raw.chars().anyMatch(Character::isLetter) ? raw : "";
    }

    /**
     * Collects address text from start up to but not including endExclusive, skipping noise and
     * bare 10-digit lines; an endExclusive of -1 or before start gives empty.
     */
    private static String findAddress(List<String> lines, int start, int endExclusive) {
        if (start < 0 || endExclusive < start) return "";
        List<String> parts = new ArrayList<>();
        for (int i = start; i < endExclusive; i++) {
            // U+FFFE characters are removed before the noise and digit checks.
            String line = lines.get(i).trim().replace("\uFFFE", "");
            if (isNoise(line) || line.matches("\\d{10}")) continue;
            String value = stripLabels(line, "direccion del afiliado", "dirección del afiliado");
            value = cutBeforeLabels(value, "fecha de afectacion", "fecha de afectación");
            if (!value.isBlank()) parts.add(value);
        }
        // The date line itself may carry the tail of the address before its date; that prefix is
        // kept only when it contains a letter.
        if (endExclusive >= 0 && endExclusive < lines.size()) {
            String line = lines.get(endExclusive).replace("\uFFFE", "").trim();
            Matcher matcher = DATE_PATTERN.matcher(line);
            if (matcher.find() && matcher.start() > 0) {
                String value = stripLabels(line.substring(0, matcher.start()).trim(), "direccion del afiliado", "dirección del afiliado");
                value = cutBeforeLabels(value, "fecha de afectacion", "fecha de afectación");
                if (!value.isBlank() && value.chars().anyMatch(Character::isLetter)) parts.add(value);
            }
        }
        // Parts are joined with single spaces and inner whitespace runs collapsed.
        return String.join(" ", parts).replaceAll("\\s+", " ").trim();
    }

    /**
     * Reads the block after the effective-date line up to the registration timestamp line, or the
     * next 15 lines when that timestamp is missing or not after it.
     */
    private static Details parseDetails(List<String> lines, IessDocumentType type, int afterDateIndex, int beforeIndex) {
        // No effective date means no anchor, so every text detail is empty and numbers are 0.0.
        if (afterDateIndex < 0) return new Details("", "", "", 0.0, "", 0.0);
        int limit = beforeIndex > afterDateIndex ? beforeIndex : Math.min(lines.size(), afterDateIndex + 16);
        List<String> values = new ArrayList<>();
        for (int i = afterDateIndex + 1; i < limit; i++) {
            String line = cleanLine(lines.get(i));
            if (!isNoise(line)) values.add(line);
        }

        String percent = "";
        Double daysWorked = 0.0;
        int percentIndex = -1;
        // The first line that is only a percentage is the contribution percent.
        for (int i = 0; i < values.size(); i++) {
            Matcher percentMatcher = PERCENT_PATTERN.matcher(values.get(i));
            if (percentMatcher.matches()) {
                percent = percentMatcher.group(1).replace(" ", "");
                percentIndex = i;
                break;
            }
        }
        // Worked days are the number line right after the percent line; failing that, the last
        // number-only line in the block.
        if (percentIndex >= 0 && percentIndex + 1 < values.size() && NUMBER_PATTERN.matcher(values.get(percentIndex + 1)).matches()) {
            daysWorked = parseAmount(values.get(percentIndex + 1));
        } else {
            for (int i = values.size() - 1; i >= 0; i--) {
                if (NUMBER_PATTERN.matcher(values.get(i)).matches()) {
                    daysWorked = parseAmount(values.get(i));
                    break;
                }
            }
        }

        // Exit notices keep only percent and days; relation, sector, position and salary stay
        // empty or zero.
        if (type == IessDocumentType.AVISO_SALIDA) {
            return new Details("", "", "", 0.0, percent, daysWorked);
        }

        String relation = "";
        String sector = "";
        String position = "";
        int relationIndex = -1;
        for (int i = 0; i < values.size(); i++) {
            String normalized = normalize(values.get(i));
            // The relation line is the first one mentioning "codigo del trabajo" or starting with
            // two digits and a hyphen, e.g. "01-...".
            if (normalized.contains("codigo del trabajo") || normalized.matches("\\d{2}-.*")) {
                relation = stripLabels(values.get(i), "relacion de trabajo", "relación de trabajo");
                relationIndex = i;
                break;
            }
        }

        double salary = 0.0;
        int salaryIndex = -1;
        // Salary is the first number-only line above 20 after the relation line, or from the start
        // of the block when no relation was found; smaller numbers are skipped.
        for (int i = Math.max(0, relationIndex + 1); i < values.size(); i++) {
            if (NUMBER_PATTERN.matcher(values.get(i)).matches()) {
                double amount = parseAmount(values.get(i));
                if (amount > 20) {
                    salary = amount;
                    salaryIndex = i;
                    break;
                }
            }
        }

        // Sector and position are the non-numeric lines between relation and salary: the first is
        // the sector, the second the position, and a single line fills both.
        if (relationIndex >= 0 && salaryIndex > relationIndex) {
            List<String> sectorLines = new ArrayList<>();
            for (int i = relationIndex + 1; i < salaryIndex; i++) {
                if (!PERCENT_PATTERN.matcher(values.get(i)).matches() && !NUMBER_PATTERN.matcher(values.get(i)).matches()) {
                    sectorLines.add(cleanLine(values.get(i)));
                }
            }
            if (!sectorLines.isEmpty()) sector = stripLabels(sectorLines.get(0), "actividad sectorial");
            if (sectorLines.size() > 1) position = stripLabels(sectorLines.get(1), "cargo actual");
            else position = sector;
        }
        return new Details(relation, sector, position, salary, percent, daysWorked);
    }

    private static ExitInfo parseExit(List<String> lines, IessDocumentType type, int finalTimeIndex) {
        // Only exit notices are parsed; any other type returns empty cause and observation.
        if (type != IessDocumentType.AVISO_SALIDA) return new ExitInfo("", "");
        int observationIndex = indexStartingWith(lines, "observacion");
        if (observationIndex < 0) return new ExitInfo("", "");
        // The block ends at the last timestamp line, or nine lines after the observation label
        // when that timestamp is not below it.
        int limit = finalTimeIndex > observationIndex ? finalTimeIndex : Math.min(lines.size(), observationIndex + 10);
        List<String> values = new ArrayList<>();
        for (int i = observationIndex + 1; i < limit; i++) {
            String line = cleanLine(lines.get(i));
            if (isNoise(line) || isTimeLine(line)) continue;
            values.add(line);
        }
        // The first remaining line is the cause and the rest are joined with spaces as the
        // observation.
        String cause = values.isEmpty() ? "" : stripLabels(values.get(0), "causa salida");
        String observation = values.size() > 1 ? String.join(" ", values.subList(1, values.size())) : "";
        return new ExitInfo(cause, stripLabels(observation, "observacion", "observación"));
    }

    /**
     * Tries the labelled value first, then the first non-noise line within the four lines after
     * the label line that is not a page marker.
     */
    private static String findFineNote(List<String> lines) {
        String direct = cleanLine(valueAfterLabel(lines, "novedad marcada con multa"));
        if (!direct.isBlank()) return direct;
        int index = indexStartingWith(lines, "novedad marcada con multa");
        if (index < 0) return "";
        for (int i = index + 1; i < Math.min(lines.size(), index + 5); i++) {
            String line = cleanLine(lines.get(i));
            if (!isNoise(line) && !normalize(line).equals("pag.") && !normalize(line).equals("pag")) return line;
        }
        return "";
    }

    /**
     * Scans lines in document order for one whose normalized text starts with any label; returns
     * the text after the first colon if non-blank, else the text after the label prefix without a
     * leading colon or hyphen. A bare label line yields nothing and the scan continues.
     */
    private static String valueAfterLabel(List<String> lines, String... labels) {
        for (String line : lines) {
            String normalizedLine = normalize(line);
            for (String label : labels) {
                String normalizedLabel = normalize(label);
                if (!normalizedLine.startsWith(normalizedLabel)) continue;
                // The first colon anywhere on the line is used, not necessarily one right after
                // the label.
                int colonIndex = line.indexOf(':');
                if (colonIndex >= 0 && colonIndex + 1 < line.length()) {
                    String fromColon = line.substring(colonIndex + 1).trim();
                    if (!fromColon.isBlank()) return fromColon;
                }
                String rawLine = line.trim();
                if (normalize(rawLine).length() > normalizedLabel.length()) {
                    int prefixLength = prefixLength(rawLine, label);
                    if (prefixLength >= 0 && prefixLength < rawLine.length()) {
                        String value = rawLine.substring(prefixLength).replaceFirst("^\\s*[:\\-]?\\s*", "").trim();
                        if (!value.isBlank()) return value;
                    }
                }
            }
        }
        return "";
    }

    /**
     * Match ignores accents and case; the result is the prefix's own length capped at the text
     * length, or -1 when text does not start with the prefix.
     */
    private static int prefixLength(String text, String prefix) {
        String normalizedText = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        String normalizedPrefix = Normalizer.normalize(prefix, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return normalizedText.toLowerCase(Locale.ROOT).startsWith(normalizedPrefix.toLowerCase(Locale.ROOT)) ? Math.min(text.length(), prefix.length()) : -1;
    }

    /**
     * Returns the first readable date on the first labelled line that has one; label lines without
     * a date are skipped.
     */
    private static LocalDate findDateAfterLabel(List<String> lines, String... labels) {
        for (String line : lines) {
            String normalizedLine = normalize(line);
            for (String label : labels) {
                if (!normalizedLine.startsWith(normalize(label))) continue;
                LocalDate date = parseDateFromText(line);
                if (date != null) return date;
            }
        }
        return null;
    }

    /**
     * Returns the first line from start whose first date equals expected, so a later line with the
     * same date is never chosen.
     */
    private static int findDateIndex(List<String> lines, LocalDate expected, int start) {
        if (expected == null) return -1;
        for (int i = Math.max(0, start); i < lines.size(); i++) {
            LocalDate found = parseDateFromText(lines.get(i));
            if (expected.equals(found)) return i;
        }
        return -1;
    }

    /**
     * Truncates at the earliest label occurrence; the index is found in the normalized text and
     * applied to the trimmed original, capped at its length.
     */
    private static String cutBeforeLabels(String value, String... labels) {
        String source = trimmed(value);
        String normalizedSource = normalize(source);
        int cut = source.length();
        for (String label : labels) {
            int index = normalizedSource.indexOf(normalize(label));
            if (index >= 0) cut = Math.min(cut, Math.min(source.length(), index));
        }
        return source.substring(0, cut).trim();
    }

    /**
     * Labels are tried in order on the current result; on a match everything up to the first colon
     * is dropped, or without a colon the label is removed by a case-insensitive literal match.
     * Null becomes empty and whitespace is collapsed.
     */
    private static String stripLabels(String value, String... labels) {
        String result = cleanLine(value);
        for (String label : labels) {
            String normalized = normalize(result);
            if (normalized.startsWith(normalize(label))) {
                int colon = result.indexOf(':');
                if (colon >= 0) result = result.substring(colon + 1).trim();
                else result = result.replaceFirst("(?i)^\\s*" + Pattern.quote(label) + "\\s*", "").trim();
            }
        }
        return result.replaceAll("\\s+", " ").trim();
    }

    /**
     * Null-safe: trims, removes U+FFFE and collapses whitespace runs to one space.
     */
    private static String cleanLine(String value) {
        return trimmed(value).replace("\uFFFE", "").replaceAll("\\s+", " ").trim();
    }

    /**
     * Returns the first run of exactly length digits not touching other digits, or empty; the
     * pattern is compiled on every call.
     */
    private static String findDigits(String value, int length) {
        Matcher matcher = Pattern.compile("(?<!\\d)(\\d{" + length + "})(?!\\d)").matcher(trimmed(value));
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * A run longer than max is not cut down, so a 13-digit run never yields 12 of its digits.
     */
    private static String findDigitsRange(String value, int min, int max) {
        Matcher matcher = Pattern.compile("(?<!\\d)(\\d{" + min + "," + max + "})(?!\\d)").matcher(trimmed(value));
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * When excluded has fewer than ten characters nothing is excluded and the first 10-digit run
     * is returned.
     */
    private static String firstIdNotEqual(String text, String excluded) {
        Matcher matcher = CEDULA_PATTERN.matcher(text == null ? "" : text);
        String excludedPrefix = excluded.length() >= 10 ? excluded.substring(0, 10) : "";
        while (matcher.find()) if (!matcher.group(1).equals(excludedPrefix)) return matcher.group(1);
        return "";
    }

    /**
     * Index of the first line from startIndex where the pattern is found anywhere, or -1.
     */
    private static int indexMatching(List<String> lines, int startIndex, Pattern pattern) {
        for (int i = Math.max(0, startIndex); i < lines.size(); i++) {
            if (pattern.matcher(lines.get(i)).find()) return i;
        }
        return -1;
    }

    /**
     * Timestamp lines are skipped so a registration or approval time is not taken for the
     * effective date.
     */
    private static int findDateLineFrom(List<String> lines, int startIndex) {
        for (int i = Math.max(0, startIndex); i < lines.size(); i++) {
            if (!isTimeLine(lines.get(i)) && DATE_PATTERN.matcher(lines.get(i)).find()) return i;
        }
        return -1;
    }

    private static int findTimeLineFrom(List<String> lines, int startIndex) {
        for (int i = Math.max(0, startIndex); i < lines.size(); i++) if (isTimeLine(lines.get(i))) return i;
        return -1;
    }

    /**
     * Scans backward, so the result is the last timestamp line in the list.
     */
    private static int lastTimeLineIndex(List<String> lines) {
        for (int i = lines.size() - 1; i >= 0; i--) if (isTimeLine(lines.get(i))) return i;
        return -1;
    }

    /**
     * A timestamp line has a date plus an a.m./p.m. marker or an h:mm or h.mm time; the date alone
     * never satisfies the time test since its separators are slash or hyphen.
     */
    private static boolean isTimeLine(String line) {
        String normalized = normalize(line);
        return DATE_PATTERN.matcher(line == null ? "" : line).find() && (normalized.contains("a.m") || normalized.contains("p.m") || normalized.matches(".*\\d{1,2}[:.]\\d{2}.*"));
    }

    /**
     * First line in the range that is neither noise nor a timestamp; the end is clamped to the
     * list size.
     */
    private static String firstContentLine(List<String> lines, int start, int endExclusive) {
        for (int i = Math.max(0, start); i < Math.min(lines.size(), endExclusive); i++) {
            String line = cleanLine(lines.get(i));
            if (!isNoise(line) && !isTimeLine(line)) return line;
        }
        return "";
    }

    /**
     * Blank lines, lines ending in a colon, signature captions, section headings and page markers
     * count as noise; apart from the colon test, matches are exact after normalizing.
     */
    private static boolean isNoise(String line) {
        String normalized = normalize(line);
        if (normalized.isBlank()) return true;
        return line.trim().endsWith(":") || normalized.equals("firma del afiliado")
                || normalized.equals("firma del representante legal") || normalized.equals("informacion de la empresa")
                || normalized.equals("informacion de la novedad") || normalized.equals("informacion del sistema")
                || normalized.equals("pag.") || normalized.equals("pag");
    }

    /**
     * Index of the first line whose normalized text starts with the normalized label, or -1.
     */
    private static int indexStartingWith(List<String> lines, String label) {
        String normalizedLabel = normalize(label);
        for (int i = 0; i < lines.size(); i++) if (normalize(lines.get(i)).startsWith(normalizedLabel)) return i;
        return -1;
    }

    /**
     * Positional detail values, where empty strings and 0.0 mean not found.
     */
    private record Details(String relation, String sector, String position, Double salary, String percent, Double workedDays) {}
    private record ExitInfo(String cause, String observation) {}

    /**
     * Null-safe; each line is trimmed, blanks are dropped and the returned list is unmodifiable.
     */
    private static List<String> toLines(String text) {
        return (text == null ? "" : text).lines().map(String::trim).filter(line -> !line.isBlank()).toList();
    }

    /**
     * Plain substring match, so the first line containing the needle anywhere wins; a null or
     * blank needle gives -1.
     */
    private static int indexContaining(List<String> lines, String needle) {
        if (needle == null || needle.isBlank()) return -1;
        for (int i = 0; i < lines.size(); i++) if (lines.get(i).contains(needle)) return i;
        return -1;
    }

    private static String firstGroup(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text == null ? "" : text);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    /**
     * Only the first date-shaped run is parsed; if it is not a valid date the result is null even
     * when a later run would parse.
     */
    private static LocalDate parseDateFromText(String text) {
        Matcher matcher = DATE_PATTERN.matcher(text == null ? "" : text);
        return matcher.find() ? parseDate(matcher.group(1)) : null;
    }

    /**
     * Hyphens become slashes so the same patterns read both separators; a month of 13 or a day of
     * 32 fails both patterns and gives null.
     */
    private static LocalDate parseDate(String text) {
        String value = text.replace('-', '/');
        for (String format : List.of("d/M/yyyy", "dd/MM/yyyy")) {
            try {
                return LocalDate.parse(value, DateTimeFormatter.ofPattern(format, Locale.ROOT));
            } catch (DateTimeParseException ignored) {
                // Intentar siguiente formato.
            }
        }
        return null;
    }

    /**
     * With both separators the later one is the decimal point, e.g. "1.234,56" and "1,234.56" both
     * become 1234.56; a lone comma is a decimal point, so "1,234" becomes 1.234. Other characters
     * are dropped and unparseable input becomes 0.0.
     */
    private static Double parseAmount(String text) {
        if (text == null || text.isBlank()) return 0.0;
        String value = text.replace(" ", "");
        if (value.contains(",") && value.contains(".")) {
            value = value.lastIndexOf(',') > value.lastIndexOf('.') ? value.replace(".", "").replace(',', '.') : value.replace(",", "");
        } else if (value.contains(",")) {
            value = value.replace(',', '.');
        }
        try {
            return Double.parseDouble(value.replaceAll("[^0-9.-]", ""));
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * Accent-free, lower-case, single-spaced and trimmed; every label comparison goes through
     * this, so "Número" and "numero" compare equal.
     */
    private static String normalize(String value) {
        String text = (value == null ? "" : value);
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ")
                .trim();
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Returns the first non-blank argument trimmed, or empty when all are null or blank.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) if (value != null && !value.isBlank()) return value.trim();
        return "";
    }

    /**
     * Returns the first non-null argument, or null when every argument is null.
     */
    @SafeVarargs
    private static <T> T firstNonNull(T... values) {
        for (T value : values) if (value != null) return value;
        return null;
    }
}
