/*
 * Computes payroll and related labor amounts for one tenant from data read through a
 * LaborRepository: monthly payroll with detail lines, provisions, reserve-fund rows, thirteenth
 * and fourteenth benefit rows, profit shares, vacation balances and exit settlements.
 * payrollPackage is the core path. It gathers the month's IESS rows, overtime, adjustments and
 * concepts, prorates each worker's salary through workedSalary, and builds both summary rows and
 * sorted lines; provisions and reserves reuse its output. Day counts mostly use a 30-day month and
 * 360-day year through repository.workDays360, while vacation proration uses real calendar days.
 * The service keeps no state besides the repository, so every call rereads stored data, and money
 * results pass through LaborMoney.round.
 */
package com.pritelor.taxengine.modules.labor.service;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public final class LaborCalculationService {
    /**
     * Only source of employees, settings, payroll runs, IESS rows and vacation events. Each public
     * method queries it again, so results reflect whatever is stored at call time.
     */
    private final LaborRepository repository;

    public LaborCalculationService(LaborRepository repository) {
        this.repository = repository;
    }

    public List<BenefitRow> thirteenth(String tenantId, int year) {
        // The benefit period runs from December of the previous year through November of the given
        // year; year 2025 covers 2024-12-01 to 2025-11-30.
        YearMonth from = YearMonth.of(year - 1, 12), to = YearMonth.of(year, 11);
        List<BenefitRow> rows = new ArrayList<>();
        LocalDate period30From = from.atDay(1);
                LocalDate period30To = to.atEndOfMonth();
        for (LaborRepository.Employee e : repository.employees(tenantId)) {
            int days = repository.workDays360(tenantId, e.nationalId(), period30From, period30To);
            double base = thirteenthBaseTotal(tenantId, e.nationalId(), from, to);
            // A worker is skipped only when both the counted days and the historical base are zero
            // or less. Someone with a base but no counted days still gets a row.
            if (days <= 0 && base <= 0) continue;
            // NOT_APPLICABLE workers still appear, with every amount zero, so they stay visible
            // for review in the master data.
            if (e.thirteenthMode() == LaborRepository.PaymentMode.NOT_APPLICABLE) {
                rows.add(new BenefitRow(e.nationalId(), e.fullName(), e.thirteenthMode().toString(), "", 0, 0, 0, 0,
                        "Marcado como No aplica / revisar en el maestro del trabajador; no se calcula ni provisiona décimo tercero."));
                continue;
            }
            // Entitlement is one twelfth of the summed base: a base of 6000 gives 500. MONTHLY
            // workers are treated as already paid that amount, leaving a zero balance, while other
            // modes carry the whole amount as balance.
            double amount = roundMoney(base / 12.0);
            rows.add(new BenefitRow(e.nationalId(), e.fullName(), e.thirteenthMode().toString(), "", roundMoney(base),
                    amount,
                    e.thirteenthMode() == LaborRepository.PaymentMode.MONTHLY ? amount : 0,
                    roundMoney(amount - (e.thirteenthMode() == LaborRepository.PaymentMode.MONTHLY ? amount : 0)),
                    "Base histórica: usa la Base D13 del rol guardado; si un mes aún no tiene rol, utiliza el Consolidado IESS como respaldo."));
        }
        return rows;
    }

    public List<BenefitRow> fourteenth(String tenantId, int benefitYear) {
        List<BenefitRow> rows = new ArrayList<>();
        // Read once for the benefit year. It throws IllegalStateException when neither a setting
        // nor a built-in value exists, which aborts the whole list.
        double sbu = sbu(tenantId, benefitYear);
        for (LaborRepository.Employee e : repository.employees(tenantId)) {
            // The window depends on each worker's region, so workers in the same call can be
            // measured over different months.
            DatePeriod p = benefitPeriod(e.region(), benefitYear);
            int days = repository.workDays360(tenantId, e.nationalId(), p.from(), p.to());
            // Unlike thirteenth, there is no base to inspect here: zero counted days always skips
            // the worker, even before the NOT_APPLICABLE check.
            if (days <= 0) continue;
            if (e.fourteenthMode() == LaborRepository.PaymentMode.NOT_APPLICABLE) {
                rows.add(new BenefitRow(e.nationalId(), e.fullName(), e.fourteenthMode().toString(), e.region().toString(), 0, 0, 0, 0,
                        "Marcado como No aplica / revisar en el maestro del trabajador; no se calcula ni provisiona décimo cuarto."));
                continue;
            }
            // Prorated on a 360-day year: an SBU of 470 and 180 days give 235. The row's base
            // column holds the SBU itself, not a salary.
            double amount = roundMoney(sbu * days / 360.0);
            rows.add(new BenefitRow(e.nationalId(), e.fullName(), e.fourteenthMode().toString(), e.region().toString(), sbu, amount,
                    e.fourteenthMode() == LaborRepository.PaymentMode.MONTHLY ? amount : 0,
                    roundMoney(amount - (e.fourteenthMode() == LaborRepository.PaymentMode.MONTHLY ? amount : 0)),
                    "Días referenciales: " + days + " / 360 · SBU " + benefitYear + " = " + roundMoney(sbu)));
        }
        return rows;
    }

    public List<ProfitRow> profits(String tenantId, int year, double profit) {
        List<LaborRepository.Employee> employees = repository.employees(tenantId);
        Map<String, Integer> days = new LinkedHashMap<>(), dep = new LinkedHashMap<>();
        double sum10 = 0, weighted = 0;
        for (LaborRepository.Employee e : employees) {
            // Days are counted over the calendar year. Workers with none are left out of both maps
            // and both divisors, so they take no share.
            int d = repository.workDays360(tenantId, e.nationalId(), LocalDate.of(year, 1, 1), LocalDate.of(year, 12, 31));
            if (d <= 0) continue;
            int x = repository.eligibleDependents(tenantId, e.nationalId(), year);
            days.put(e.nationalId(), d);
            dep.put(e.nationalId(), x);
            sum10 += d;
            weighted += (double) d * x;
        }
        // Only non-negative profit is shared, so a loss gives two zero pools. The 10% pool is
        // split by days, and the 5% pool by days times eligible dependents.
        double ten = Math.max(0, profit) * 0.10, five = Math.max(0, profit) * 0.05;
        List<ProfitRow> rows = new ArrayList<>();
        for (LaborRepository.Employee e : employees) {
            // The second pass walks the original employee list, so output order follows the
            // repository order.
            if (!days.containsKey(e.nationalId())) continue;
            int d = days.get(e.nationalId()), x = dep.get(e.nationalId());
            double factor = (double) d * x;
            // Example: profit 10000 gives pools 1000 and 500. Worker A with 360 days and 2
            // dependents and worker B with 180 days and 0 dependents give sum10 540 and weighted
            // 720. A gets 666.67 plus 500 and B gets 333.33 plus 0. The zero checks avoid dividing
            // by zero when nobody has dependents or nobody qualified.
            double p10 = sum10 == 0 ? 0 : ten * d / sum10;
            double p5 = weighted == 0 ? 0 : five * factor / weighted;
            rows.add(new ProfitRow(e.nationalId(), e.fullName(), d, x, factor, roundMoney(p10), roundMoney(p5), roundMoney(p10 + p5)));
        }
        return rows;
    }

    public List<VacationRow> vacations(String tenantId, LocalDate until) {
        List<VacationRow> rows = new ArrayList<>();
        // A null cutoff returns an empty list rather than failing.
        if (until == null) return rows;
        for (LaborRepository.Employee e : repository.employees(tenantId)) {
            EmploymentSpan relation = currentRelation(tenantId, e, until);
            // Workers without a usable relation start, or whose relation begins after the cutoff,
            // produce no row.
            if (relation == null || relation.start() == null || until.isBefore(relation.start())) continue;
            // The calculation stops at the relation end when that comes before the cutoff, so
            // nothing accrues after the exit date.
            LocalDate effective = relation.end() == null ? until : earlierDate(until, relation.end());
            // Only GOZADO events, matched case-insensitively, dated from the relation start to the
            // effective date, count as used days.
            double used = repository.vacations(tenantId).stream()
                    .filter(v -> v.nationalId().equals(e.nationalId()) && !v.date().isAfter(effective)
                            && !v.date().isBefore(relation.start()) && "GOZADO".equalsIgnoreCase(v.type()))
                    .mapToDouble(LaborRepository.VacationEvent::days).sum();
            double accrued = vacationDaysAccrued(relation.start(), effective);
            // The balance is floored at zero, so recording more used days than accrued never
            // yields a negative value.
            double balance = Math.max(0, accrued - used);
            double salary = repository.salaryAt(tenantId, e.nationalId(), effective);
            // Valued at a 30-day daily rate at the effective date: a salary of 900 and a balance
            // of 10 days give 300.
            double value = salary / 30.0 * balance;
            // Status comes from repository.activeOnDate at the requested cutoff, not at the
            // effective date used for the figures.
            String status = repository.activeOnDate(tenantId, e.nationalId(), until)
                    ? "ACTIVO"
                    : "PASIVO";
            String stopped = relation.end() != null && until.isAfter(relation.end()) ? " · cálculo detenido en salida " + relation.end() : "";
            rows.add(new VacationRow(e.nationalId(), e.fullName(), relation.start(), roundMoney(accrued), roundMoney(used),
                    roundMoney(balance), roundMoney(value),
                    status + stopped + " · "
                            + (e.hireConfirmed() ? "Fecha de ingreso confirmada" : "Fecha de ingreso referencial desde IESS; confirme antes de liquidar.")));
        }
        return rows;
    }

    public List<VacationPeriodRow> vacationPeriods(String tenantId, String nationalId, LocalDate until) {
        LaborRepository.Employee e = repository.employee(tenantId, nationalId).orElse(null);
        // An unknown worker or a null cutoff yields an immutable empty list.
        if (e == null || until == null) return List.of();
        EmploymentSpan relation = currentRelation(tenantId, e, until);
        if (relation == null || relation.start() == null || until.isBefore(relation.start())) return List.of();
        LocalDate effective = relation.end() == null ? until : earlierDate(until, relation.end());
        double usedTotal = repository.vacations(tenantId).stream()
                .filter(v -> v.nationalId().equals(nationalId) && !v.date().isAfter(effective)
                        && !v.date().isBefore(relation.start()) && "GOZADO".equalsIgnoreCase(v.type()))
                .mapToDouble(LaborRepository.VacationEvent::days).sum();
        List<VacationPeriodRow> rows = new ArrayList<>();
        LocalDate from = relation.start();
        int period = 1;
        // Used days are applied oldest period first. Each period absorbs as much of the remaining
        // total as its entitlement allows, and the rest moves on to the next period.
        double remainingUsed = usedTotal;
        while (!from.isAfter(effective)) {
            // Each period ends the day before the next anniversary, and is cut at the effective
            // date when it runs past it.
            LocalDate anniversary = from.plusYears(1).minusDays(1);
            LocalDate to = anniversary.isAfter(effective) ? effective : anniversary;
            // Entitlement is 15 days for periods one to five, then one extra day per period:
            // period 6 gives 16, and period 20 and later reach the cap of 30.
            double fullEntitlement = 15 + Math.min(15, Math.max(0, period - 5));
            // A cut period is prorated by real calendar days: a period starting 2021-03-01 and cut
            // at 2021-08-31 covers 184 of 365 days, so 15 days become about 7.56.
            double entitlement = to.equals(anniversary) ? fullEntitlement
                    : fullEntitlement * ((double) ChronoUnit.DAYS.between(from, to.plusDays(1))
                            / ChronoUnit.DAYS.between(from, from.plusYears(1)));
            double used = Math.min(entitlement, Math.max(0, remainingUsed));
            remainingUsed = Math.max(0, remainingUsed - used);
            double balance = Math.max(0, entitlement - used);
            // A balance under half a cent counts as consumed. Otherwise a completed anniversary
            // year is pending and a cut one is still in course.
            String status = balance < 0.005 ? "CONSUMIDO"
                    : to.equals(anniversary) ? "PENDIENTE"
                    : "EN CURSO";
            rows.add(new VacationPeriodRow(e.nationalId(), e.fullName(), period, from, to,
                    roundMoney(entitlement), roundMoney(used), roundMoney(balance), status));
            // Stopping when the period ends on the effective date avoids an extra period when the
            // effective date falls exactly on an anniversary end.
            if (to.equals(effective)) break;
            from = from.plusYears(1);
            period++;
        }
        return rows;
    }

    public List<ProvisionRow> provisions(String tenantId, YearMonth month) {
        if (month == null) return List.of();
        // Built from a freshly computed payroll with no extra deductions, not from a saved payroll
        // run, so any validation error raised there propagates.
        PayrollPackage pack = payrollPackage(tenantId, month, 0);
        double sbu = sbu(tenantId, month.getYear());
        List<ProvisionRow> rows = new ArrayList<>();
        for (PayrollRow r : pack.rows()) {
            // When the worker is missing from the master, the thirteenth and fourteenth are still
            // provisioned, but reserve needs the employee record and stays zero.
            LaborRepository.Employee e = repository.employee(tenantId, r.id()).orElse(null);
            double d13 = e != null && e.thirteenthMode() == LaborRepository.PaymentMode.NOT_APPLICABLE
                    ? 0 : r.d13Base() / 12.0;
            // A twelfth of the SBU scaled by worked days clamped to 0..30: an SBU of 470 with 15
            // worked days gives 19.58 before rounding.
            double d14 = e != null && e.fourteenthMode() == LaborRepository.PaymentMode.NOT_APPLICABLE
                    ? 0 : sbu / 12.0 * (Math.min(30, Math.max(0, r.workedDays())) / 30.0);
            // Vacation provision is the vacation base divided by 24.
            double vacation = r.vacationBase() / 24.0;
            // Reserve is provisioned in any mode except NOT_APPLICABLE once the first relation
            // year is complete, whereas payroll pays it only in MONTHLY mode.
            double reserve = e != null && isReserveEligible(tenantId, e, month.atEndOfMonth())
                    && e.reserveMode() != LaborRepository.ReserveMode.NOT_APPLICABLE
                    ? r.reserveBase() * 0.0833 : 0;
            // Taken from the payroll row, which already prefers the IESS consolidated figure when
            // one exists for the month.
            double employerIess = r.employerIess();
            rows.add(new ProvisionRow(r.id(), r.name(), roundMoneyAmount(r.salary()),
                    roundMoneyAmount(r.iessBase()), roundMoneyAmount(r.d13Base()),
                    roundMoneyAmount(r.vacationBase()), roundMoneyAmount(r.reserveBase()),
                    roundMoneyAmount(d13), roundMoneyAmount(d14),
                    roundMoneyAmount(vacation), roundMoneyAmount(reserve),
                    roundMoneyAmount(employerIess),
                    roundMoneyAmount(d13 + d14 + vacation + reserve + employerIess)));
        }
        return rows;
    }

    public List<PayrollRow> payroll(String tenantId, YearMonth month, double otherDeductions) {
        // Computes the full package and drops the per-worker detail lines.
        return payrollPackage(tenantId, month, otherDeductions).rows();
    }

    public PayrollPackage payrollPackage(String tenantId, YearMonth month, double otherDeductions) {
        // A null month returns an empty package rather than failing.
        if (month == null) return new PayrollPackage(List.of(), Map.of());
        // IESS rows for the month, keyed by national id, override the computed contribution base
        // and both contributions for workers who have one.
        Map<String, LaborRepository.IessRow> iess = iessRowsByEmployee(tenantId, month);
        Map<String, Double> overtime = overtimeValuesByEmployee(tenantId, month);
        List<LaborRepository.PayrollAdjustment> adjustments = repository.payrollAdjustments(tenantId, month);
        Map<Long, LaborRepository.PayrollConcept> concepts = new HashMap<>();
        // Concepts are indexed by id so each adjustment can look up its type and its base flags.
        for (LaborRepository.PayrollConcept c : repository.payrollConcepts(tenantId, false)) concepts.put(c.id(), c);
        Map<String, List<LaborRepository.PayrollAdjustment>> adjByWorker = adjustments.stream()
                .collect(Collectors.groupingBy(LaborRepository.PayrollAdjustment::nationalId));
        double sbu = sbu(tenantId, month.getYear());
        // Contribution rates are stored as percentages, defaulting to 9.45 and 11.15, and divided
        // by 100 here. They are used only for workers without an IESS row.
        double padPct = repository.settingDouble(tenantId, "iess.individual_pct", 9.45) / 100.0;
        double patPct = repository.settingDouble(tenantId, "iess.employer_pct", 11.15) / 100.0;
        List<PayrollRow> rows = new ArrayList<>();
        Map<String, List<LaborRepository.PayrollLine>> lines = new LinkedHashMap<>();
        for (LaborRepository.Employee e : repository.employeesActiveInPeriod(tenantId, month)) {
            // Throws for a misconfigured part-time profile, which aborts the entire package rather
            // than skipping that worker.
            validateWorkdayProfile(tenantId, e);
            WorkedSalary worked = workedSalary(tenantId, e, month);
            double salary = worked.salary(), wd = worked.workedDays();
            double unpaidAbsenceDays = worked.unpaidAbsenceDays();
            double ot = overtime.getOrDefault(e.nationalId(), 0.0);
            double otherIncome = 0, deductions = 0, iessExtra = 0, d13Extra = 0, vacationExtra = 0, reserveExtra = 0;
            List<LaborRepository.PayrollLine> empLines = new ArrayList<>();
            // System lines for salary and overtime come first. Their fixed sortOrder values decide
            // where they land after the final sort.
            empLines.add(new LaborRepository.PayrollLine("SYS_SUELDO", "SUELDO FIJO", "INGRESO", roundMoneyAmount(salary), true, true, true, true, "SISTEMA", "", 10));
            empLines.add(new LaborRepository.PayrollLine("SYS_HORAS_EXTRA", "HORAS SUPLEMENTARIAS / EXTRAORDINARIAS", "INGRESO", roundMoneyAmount(ot), false, false, false, false, "SISTEMA", "", 20));
            for (LaborRepository.PayrollAdjustment a : adjByWorker.getOrDefault(e.nationalId(), List.of())) {
                LaborRepository.PayrollConcept c = concepts.get(a.conceptId());
                // Adjustments whose concept is missing are ignored entirely: they change neither
                // totals nor lines.
                if (c == null) continue;
                double amount = roundMoneyAmount(a.amount());
                // Any concept type other than INGRESO, compared case-insensitively, is treated as
                // a deduction.
                boolean income = "INGRESO".equalsIgnoreCase(c.type());
                // Adjustments from an installment schedule get a note such as Cuota 2/6, followed
                // by the adjustment note when that is not blank.
                String note = a.scheduleId() > 0 ? "Cuota " + a.installmentNo() + "/" + a.installments() + (a.note().isBlank() ? "" : " · " + a.note()) : a.note();
                if (income) {
                    otherIncome += amount;
                    // Each flag adds the amount to its own base, so one income adjustment can
                    // raise several bases at once.
                    if (c.baseIess()) iessExtra += amount;
                    if (c.affectsD13()) d13Extra += amount;
                    if (c.affectsVacation()) vacationExtra += amount;
                    if (c.affectsReserve()) reserveExtra += amount;
                } else deductions += amount;
                // visibleRole only decides whether a line is shown. Hidden concepts still change
                // income, deductions and bases.
                if (c.visibleRole()) empLines.add(new LaborRepository.PayrollLine(c.code(), c.name(), c.type(), amount, c.baseIess(), c.affectsD13(), c.affectsVacation(), c.affectsReserve(), a.source(), note, c.sortOrder()));
            }
            // Prefers the consolidated IESS salary. Otherwise it is the prorated salary plus
            // adjustments flagged as IESS base, without overtime.
            double iessBase = iess.containsKey(e.nationalId()) ? iess.get(e.nationalId()).salary() : salary + iessExtra;
            double d13Base = salary + d13Extra;
            double vacationBase = salary + vacationExtra;
            double reserveBase = salary + reserveExtra;
            // The thirteenth and fourteenth are paid in the roll only in MONTHLY mode. Other modes
            // leave them at zero here and they are provisioned instead.
            double d13 = e.thirteenthMode() == LaborRepository.PaymentMode.MONTHLY ? d13Base / 12.0 : 0;
            double d14 = e.fourteenthMode() == LaborRepository.PaymentMode.MONTHLY
                    ? sbu / 12.0 * (Math.min(30, Math.max(0, wd)) / 30.0) : 0;
            // Paid monthly only after the first relation year and only in MONTHLY mode: 0.0833 of
            // a 600 base gives 49.98.
            double reserve = isReserveEligible(tenantId, e, month.atEndOfMonth()) && e.reserveMode() == LaborRepository.ReserveMode.MONTHLY ? reserveBase * 0.0833 : 0;
            // Without an IESS row, the personal and employer contributions are rates times the
            // IESS base: a base of 1000 gives 94.50 and 111.50 with the default settings.
            double pad = iess.containsKey(e.nationalId()) ? iess.get(e.nationalId()).individualContribution() : iessBase * padPct;
            double pat = iess.containsKey(e.nationalId()) ? iess.get(e.nationalId()).employerContribution() : iessBase * patPct;
            // The caller's extra deduction is applied to every worker in the month, and negative
            // input is treated as zero.
            double providedDeductions = Math.max(0, otherDeductions);
            double descuentos = deductions + providedDeductions;
            // Gross includes overtime and all income adjustments. Net subtracts only the personal
            // contribution and deductions; the employer contribution is reported but never
            // subtracted.
            double gross = salary + ot + d13 + d14 + reserve + otherIncome;
            double net = gross - pad - descuentos;
            empLines.add(new LaborRepository.PayrollLine("SYS_DECIMO13", "DÉCIMO TERCERO MENSUALIZADO", "INGRESO", roundMoneyAmount(d13), false, false, false, false, "SISTEMA", "", 30));
            empLines.add(new LaborRepository.PayrollLine("SYS_DECIMO14", "DÉCIMO CUARTO MENSUALIZADO", "INGRESO", roundMoneyAmount(d14), false, false, false, false, "SISTEMA", "", 40));
            empLines.add(new LaborRepository.PayrollLine("SYS_FONDOS", "FONDOS DE RESERVA", "INGRESO", roundMoneyAmount(reserve), false, false, false, false, "SISTEMA", "", 50));
            empLines.add(new LaborRepository.PayrollLine("SYS_IESS_PERSONAL", "APORTE PERSONAL IESS", "DESCUENTO", roundMoneyAmount(pad), false, false, false, false, "SISTEMA", "", 10));
            if (providedDeductions > 0) empLines.add(new LaborRepository.PayrollLine("SYS_OTROS_DESC", "OTROS DESCUENTOS", "DESCUENTO", roundMoneyAmount(providedDeductions), false, false, false, false, "SISTEMA", "", 95));
            // Lines are ordered by type string, so DESCUENTO lines come before INGRESO lines, then
            // by sortOrder, then by name.
            empLines.sort(Comparator.comparing(LaborRepository.PayrollLine::type).thenComparingInt(LaborRepository.PayrollLine::sortOrder).thenComparing(LaborRepository.PayrollLine::name));
            rows.add(new PayrollRow(e.nationalId(), e.fullName(), roundMoneyAmount(salary),
                    roundMoneyAmount(ot), roundMoneyAmount(d13), roundMoneyAmount(d14),
                    roundMoneyAmount(reserve), roundMoneyAmount(otherIncome), roundMoneyAmount(gross),
                    roundMoneyAmount(iessBase), roundMoneyAmount(d13Base),
                    roundMoneyAmount(vacationBase), roundMoneyAmount(reserveBase),
                    roundMoneyAmount(pad), roundMoneyAmount(pat),
                    roundMoneyAmount(descuentos), roundMoneyAmount(net),
                    roundMoneyAmount(wd), roundMoneyAmount(unpaidAbsenceDays)));
            // Each worker's lines are stored as an immutable copy keyed by national id. The
            // returned rows list and map cannot be modified either.
            lines.put(e.nationalId(), List.copyOf(empLines));
        }
        return new PayrollPackage(List.copyOf(rows), Collections.unmodifiableMap(lines));
    }

    private record WorkedSalary(double salary, double workedDays, double unpaidAbsenceDays) {}

    private WorkedSalary workedSalary(String tenantId, LaborRepository.Employee e, YearMonth month) {
        LocalDate start = month.atDay(1), end = month.atEndOfMonth();
        double days = repository.workDays360(tenantId, e.nationalId(), start, end);
        // Zero counted days returns all zeros, skipping the salary history and absence lookups.
        if (days <= 0) return new WorkedSalary(0, 0, 0);
        List<LocalDate> changes = new ArrayList<>(repository.salaryChangeDates(tenantId, e.nationalId(), month));
        // The month start is always a boundary, so the first days use the salary in force on day
        // one even when no change falls there.
        if (!changes.contains(start)) changes.add(start);
        // Change dates outside the month are dropped and the rest sorted, so each consecutive pair
        // bounds one segment.
        changes.removeIf(date -> date.isBefore(start) || date.isAfter(end));
        changes.sort(Comparator.naturalOrder());
        double salary = 0;
        for (int i = 0; i < changes.size(); i++) {
            LocalDate from = changes.get(i);
            // Each segment ends the day before the next change. A duplicate date gives a segment
            // ending before it starts, which is skipped.
            LocalDate to = i + 1 < changes.size() ? changes.get(i + 1).minusDays(1) : end;
            if (to.isBefore(from)) continue;
            int segmentDays = repository.workDays360(tenantId, e.nationalId(), from, to);
            // Each segment is paid at the salary in force at its start, on a 30-day basis: 600 for
            // days 1 to 15 and 900 from day 16 give 300 plus 450, so 750.
            if (segmentDays > 0) salary += repository.salaryAt(tenantId, e.nationalId(), from) / 30.0 * segmentDays;
        }
        // Unpaid absence is capped at the counted days and removed at the month's average daily
        // rate: 3 days out of 750 over 30 days removes 75, leaving 675 and 27 worked days.
        double absenceDays = Math.min(days, repository.absenceDays(tenantId, e.nationalId(), month, "NO_REMUNERADA"));
        if (absenceDays > 0) {
            double dailySalary = days <= 0 ? 0 : salary / days;
            salary = Math.max(0, salary - dailySalary * absenceDays);
        }
        return new WorkedSalary(roundMoneyAmount(salary), roundMoneyAmount(Math.max(0, days - absenceDays)), roundMoneyAmount(absenceDays));
    }

    public List<ReserveRow> reserves(String tenantId, YearMonth month) {
        if (month == null) return List.of();
        // A saved payroll run is preferred. Without one, the payroll is computed with no extra
        // deductions.
        List<PayrollRow> source = repository.hasPayrollRun(tenantId, month)
                ? repository.payrollRun(tenantId, month)
                : payroll(tenantId, month, 0);
        Map<String, PayrollRow> byId = new HashMap<>();
        for (PayrollRow r : source) byId.put(r.id(), r);
        List<ReserveRow> rows = new ArrayList<>();
        for (LaborRepository.Employee e : repository.employeesActiveInPeriod(tenantId, month)) {
            PayrollRow r = byId.get(e.nationalId());
            // Workers missing from the payroll rows fall back to their salary at month end, used
            // both as salary and as reserve base.
            double salary = r == null
                    ? repository.salaryAt(tenantId, e.nationalId(), month.atEndOfMonth())
                    : r.salary();
            double base = r == null ? salary : r.reserveBase();
            // Eligibility is reported whatever the mode, so a NOT_APPLICABLE worker can show
            // eligible alongside a zero amount.
            boolean eligible = isReserveEligible(tenantId, e, month.atEndOfMonth());
            double amount = e.reserveMode() == LaborRepository.ReserveMode.NOT_APPLICABLE
                    ? 0
                    : eligible ? base * 0.0833 : 0;
            rows.add(new ReserveRow(month, e.nationalId(), e.fullName(), roundMoney(salary), roundMoney(base),
                    eligible, e.reserveMode().toString(), roundMoney(amount)));
        }
        return rows;
    }

    public List<ReserveRow> reserves(String tenantId, YearMonth from, YearMonth to) {
        if (from == null || to == null) return List.of();
        // Months are walked inclusively and each is delegated to the single-month overload; equal
        // bounds give exactly one month.
        if (to.isBefore(from)) throw new IllegalArgumentException("El período Hasta no puede ser anterior a Desde.");
        List<ReserveRow> rows = new ArrayList<>();
        for (YearMonth month = from; !month.isAfter(to); month = month.plusMonths(1)) {
            rows.addAll(reserves(tenantId, month));
        }
        return rows;
    }

    public double overtimeValue(double baseSalary, double supplementaryHours, double extraordinaryHours) {
        // The base is floored at zero and divided by 240. Supplementary hours weigh 1.5 and
        // extraordinary hours 2.0: a base of 480 with 4 and 1 hours gives 2 × (6 + 2) = 16.
        return roundMoney(Math.max(0, baseSalary) / 240.0 * (supplementaryHours * 1.50 + extraordinaryHours * 2.00));
    }

    public LiquidationResult liquidation(String tenantId, LaborRepository.Employee e, LocalDate end, String cause, double pendingSalary, double otherIncome, double deductions) {
        if (e == null) throw new IllegalArgumentException("Seleccione un trabajador.");
        // A missing exit date defaults to today's date from the system clock.
        if (end == null) end = LocalDate.now();
        if (e.hireDate() != null && end.isBefore(e.hireDate()))
            throw new IllegalArgumentException("La fecha de salida no puede ser anterior a la fecha de ingreso.");
        // Fails before any computation when the part-time profile is misconfigured.
        validateWorkdayProfile(tenantId, e);
        LocalDate hire = e.hireDate();
        // The salary at the exit date drives the reserve, desahucio and dismissal amounts.
        double salary = repository.salaryAt(tenantId, e.nationalId(), end);
        double d13 = e.thirteenthMode() == LaborRepository.PaymentMode.NOT_APPLICABLE
                ? 0 : thirteenthAccrual(tenantId, e, end);
        double d14 = e.fourteenthMode() == LaborRepository.PaymentMode.NOT_APPLICABLE
                ? 0 : fourteenthAccrual(tenantId, e, end);
        double vacation = vacationBalanceValue(tenantId, e, end);
        // Only MONTHLY workers with a completed first relation year get a reserve, at 0.0833 of
        // the exit salary.
        double reserve = isReserveEligible(tenantId, e, end) && e.reserveMode() == LaborRepository.ReserveMode.MONTHLY
                ? roundMoney(salary * 0.0833) : 0;
        // Service time counts the exit day and divides by 365.25. Without a hire date it is zero,
        // which suppresses both indemnities.
        double years = hire == null ? 0 : Math.max(0, ChronoUnit.DAYS.between(hire, end.plusDays(1)) / 365.25);
        double desahucio = 0, despido = 0;
        boolean desahucioCause = false, despidoCause = false;
        String rule = "";

        // The cause is matched after normalizeKey, so case, accents and extra spaces do not
        // matter: "liquidación del negocio  sin aviso" reaches the SIN AVISO branch.
        switch (normalizeKey(cause)) {
            case "MUTUO ACUERDO" -> {
                desahucioCause = true;
                despidoCause = false;
                rule = " Verifique el acuerdo y los valores expresamente pactados por las partes.";
            }
            case "LIQUIDACION DEL NEGOCIO CON AVISO" -> {
                desahucioCause = true;
                despidoCause = false;
                rule = " Verifique el aviso previo y la documentación de cierre del negocio.";
            }
            case "LIQUIDACION DEL NEGOCIO SIN AVISO" -> {
                desahucioCause = true;
                despidoCause = true;
                rule = " Verifique que efectivamente no existió el aviso legal previo.";
            }
            case "DESPIDO INTEMPESTIVO" -> {
                desahucioCause = true;
                despidoCause = true;
            }
            case "DESAHUCIO" -> desahucioCause = true;
            case "RENUNCIA",
                    "FIN DE CONTRATO" -> {
                desahucioCause = false;
                despidoCause = false;
            }
            // Unknown causes compute no indemnity and add a manual-review warning.
            default -> rule = " Causal no parametrizada: revise manualmente indemnizaciones y bonificaciones antes de usar el resultado.";
        }

        // A quarter salary per year of service, fractional years included: a salary of 800 over
        // 4.2 years gives 840.
        if (desahucioCause && years > 0) desahucio = roundMoney(salary * 0.25 * years);
        if (despidoCause && years > 0) {
            // Three salaries up to 3 years, otherwise one per started year capped at 25: 4.2 years
            // gives 5 salaries.
            int ceilYears = Math.max(1, (int) Math.ceil(years));
            despido = roundMoney(salary * (years <= 3 ? 3 : Math.min(25, ceilYears)));
        }
        // The total is not floored, so deductions larger than the rest give a negative result.
        double total = pendingSalary + d13 + d14 + vacation + reserve + desahucio + despido + otherIncome - deductions;
        // The general review text is always included. It is prefixed when the hire date is
        // unconfirmed and followed by the cause rule.
        String warning = (e.hireConfirmed() ? "" : "ATENCIÓN: la fecha de ingreso proviene del primer período IESS y no está confirmada. ")
                + "Cálculo referencial por causal parametrizada; confirme remuneración computable, vacaciones gozadas, fondos ya pagados y valores pendientes antes del acta de finiquito."
                + rule;
        return new LiquidationResult(e.nationalId(), e.fullName(), hire, end, cause, salary, roundMoney(pendingSalary), d13, d14, vacation, reserve, desahucio, despido, roundMoney(otherIncome), roundMoney(deductions), roundMoney(total), warning);
    }

    /**
     * Only permanent part-time profiles are checked. Weekly hours must be above 0 and at most 40,
     * or an IllegalStateException stops the calculation.
     */
    private void validateWorkdayProfile(String tenantId, LaborRepository.Employee employee) {
        LaborRepository.MinistryProfile profile = repository.ministryProfile(tenantId, employee.nationalId());
        if (!profile.partialPermanent()) return;
        if (profile.partialHours() <= 0 || profile.partialHours() > 40) {
            throw new IllegalStateException("Jornada parcial de " + employee.fullName()
                    + ": configure horas semanales entre 0 y 40 en Datos Ministerio antes de calcular.");
        }
    }

    private static String normalizeKey(String value) {
        // NFD splits accented letters, the mark removal drops the accents, and the text is
        // uppercased with the root locale, trimmed, and inner whitespace collapsed to single
        // spaces. Null becomes an empty string.
        return (value == null ? "" : Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .toUpperCase(Locale.ROOT).trim()).replaceAll("\\s+", " ");
    }

    public double sbu(String tenantId, int year) {
        double fallback = switch (year) {
            case 2024 -> 460;
            case 2025 -> 470;
            case 2026 -> 482;
            default -> Double.NaN;
        };
        // A tenant setting named sbu.<year> wins when present. A comma decimal separator is
        // accepted, and an unparsable value silently falls back to the built-in amount.
        String configured = repository.setting(tenantId, "sbu." + year, "");
        if (configured != null && !configured.isBlank()) {
            try {
                return Double.parseDouble(configured.replace(',', '.'));
            } catch (Exception ignored) {
            }
        }
        // Years with neither a setting nor a built-in amount throw, which stops every payroll,
        // provision or benefit calculation that needs them.
        if (!Double.isNaN(fallback)) return fallback;
        throw new IllegalStateException("No existe SBU predeterminado para " + year
                + ". Configure el SBU del año antes de calcular nómina.");
    }

    /**
     * Clamps the range to the employee's hire and termination dates and returns 0 when nothing is
     * left. It caps the count at 360, so a span longer than a year never counts more than one
     * year.
     */
    public int workDays360(LaborRepository.Employee e, LocalDate from, LocalDate to) {
        if (e == null) return 0;

        LocalDate start = e.hireDate() == null ? from : laterDate(from, e.hireDate());
        LocalDate end = e.terminationDate() == null ? to : earlierDate(to, e.terminationDate());
        if (end.isBefore(start)) return 0;

        return Math.min(360, workDaysBetween(start, end));
    }

    public int workDays360(String tenantId, LaborRepository.Employee e, LocalDate from, LocalDate to) {
        // Uses the repository's count rather than the in-memory rule above, and returns 0 for a
        // null employee.
        return e == null ? 0 : repository.workDays360(tenantId, e.nationalId(), from, to);
    }

    private int workDaysBetween(LocalDate from, LocalDate to) {
        // Counts inclusive days on a 30-day-month basis, treating day 31 as 30: 2024-01-01 to
        // 2024-12-31 gives 11 × 30 + 30 = 360, and 2024-02-01 to 2024-02-29 gives 29. Reversed
        // spans become 0.
        return Math.max(0, (to.getYear() - from.getYear()) * 360 + (to.getMonthValue() - from.getMonthValue()) * 30
                + (Math.min(30, to.getDayOfMonth()) - Math.min(30, from.getDayOfMonth()) + 1));
    }

    private double vacationDaysAccrued(LocalDate from, LocalDate until) {
        if (from == null || until == null || until.isBefore(from)) return 0;
        double total = 0;
        int year = 0;
        LocalDate anniversaryStart = from;
        // Adds one whole anniversary year at a time, each worth 15 days plus one per year after
        // the fifth, up to 30.
        while (anniversaryStart.plusYears(1).minusDays(1).isAfter(until) == false) {
            year++;
            total += 15 + Math.min(15, Math.max(0, year - 5));
            // Each anniversary is recomputed from the original start rather than chained, so a
            // February 29 start returns to February 29 in leap years.
            anniversaryStart = from.plusYears(year);
        }
        // When the cutoff is the last day of a full year, anniversaryStart is already past it, so
        // no zero-length partial period is added.
        if (!anniversaryStart.isAfter(until)) {
            year++;
            int daysInPeriod = (int) ChronoUnit.DAYS.between(anniversaryStart, until.plusDays(1));
            double entitlement = 15 + Math.min(15, Math.max(0, year - 5));
            double period = daysInPeriod / (double) ChronoUnit.DAYS.between(anniversaryStart, anniversaryStart.plusYears(1));
            total += entitlement * period;
        }
        return total;
    }


    private double vacationBalanceValue(String tenantId, LaborRepository.Employee e, LocalDate until) {
        // Counts from the relation start rather than the hire date, and values the unused balance
        // at the salary on the cutoff divided by 30.
        LocalDate start = relationStart(tenantId, e, until);
        if (start == null) return 0;
        double used = repository.vacations(tenantId).stream().filter(v -> v.nationalId().equals(e.nationalId())
                && !v.date().isAfter(until) && !v.date().isBefore(start) && "GOZADO".equalsIgnoreCase(v.type()))
                .mapToDouble(LaborRepository.VacationEvent::days).sum();
        double days = Math.max(0, vacationDaysAccrued(start, until) - used);
        return roundMoney(repository.salaryAt(tenantId, e.nationalId(), until) / 30.0 * days);
    }

    private double thirteenthAccrual(String tenantId, LaborRepository.Employee e, LocalDate until) {
        // The window starts at the December before the cutoff, or at the cutoff month itself when
        // that is December: 2025-06-15 gives 2024-12 to 2025-06, and 2025-12-10 gives 2025-12
        // only.
        int startYear = (until.getMonthValue() == 12 ? until.getYear() + 1 : until.getYear()) - 1;
        YearMonth from = YearMonth.of(startYear, 12);
        YearMonth to = YearMonth.from(until);
        return roundMoney(thirteenthBaseTotal(tenantId, e.nationalId(), from, to) / 12.0);
    }

    private double fourteenthAccrual(String tenantId, LaborRepository.Employee e, LocalDate until) {
        // The benefit year is chosen so its period contains the cutoff. A COSTA_INSULAR exit on
        // 2025-05-10 uses 2026, whose period starts 2025-03-01; other regions roll over in August.
        int benefitYear = e.region() == LaborRepository.Region.COSTA_INSULAR
                ? (until.getMonthValue() >= 3 ? until.getYear() + 1 : until.getYear())
                : (until.getMonthValue() >= 8 ? until.getYear() + 1 : until.getYear());
        DatePeriod p = benefitPeriod(e.region(), benefitYear);
        // Days are counted only up to the cutoff and valued at the benefit year's SBU over 360.
        LocalDate to = earlierDate(until, p.to());
        int days = repository.workDays360(tenantId, e.nationalId(), p.from(), to);
        return roundMoney(sbu(tenantId, benefitYear) * days / 360.0);
    }

    private DatePeriod benefitPeriod(LaborRepository.Region region, int benefitYear) {
        // COSTA_INSULAR periods run from March to the end of February, with withDayOfMonth picking
        // the 29th in leap years. All other regions run from August to July.
        if (region == LaborRepository.Region.COSTA_INSULAR)
            return new DatePeriod(LocalDate.of(benefitYear - 1, 3, 1),
                    LocalDate.of(benefitYear, 2, 28).withDayOfMonth(YearMonth.of(benefitYear, 2).lengthOfMonth()));
        return new DatePeriod(LocalDate.of(benefitYear - 1, 8, 1), LocalDate.of(benefitYear, 7, 31));
    }

    private boolean isReserveEligible(String tenantId, LaborRepository.Employee e, LocalDate on) {
        LocalDate start = relationStart(tenantId, e, on);
        // Eligible from the first anniversary of the relation start: a start on 2024-03-15
        // qualifies from 2025-03-15. A worker with no start is never eligible.
        return start != null && !on.isBefore(start.plusYears(1));
    }

    private boolean hasCompletedFirstYear(LaborRepository.Employee e, LocalDate on) {
        // Same one-year test, based on the master hire date instead of the relation start.
        return e.hireDate() != null && !on.isBefore(e.hireDate().plusYears(1));
    }

    /**
     * Picks the relation covering the cutoff. Otherwise it takes the first relation, in repository
     * order, that started on or before the cutoff, even if already ended. Otherwise it builds a
     * span from the master hire and termination dates, or returns null without a hire date.
     */
    private EmploymentSpan currentRelation(String tenantId, LaborRepository.Employee employee, LocalDate until) {
        if (employee == null || until == null) return null;
        List<LaborRepository.EmploymentRelation> relations = repository.employmentRelations(tenantId, employee.nationalId());
        for (LaborRepository.EmploymentRelation relation : relations) {
            if (relation.start() != null && !until.isBefore(relation.start())
                    && (relation.end() == null || !until.isAfter(relation.end()))) {
                return new EmploymentSpan(relation.start(), relation.end());
            }
        }
        for (LaborRepository.EmploymentRelation relation : relations) {
            if (relation.start() != null && !relation.start().isAfter(until)) {
                return new EmploymentSpan(relation.start(), relation.end());
            }
        }
        if (employee.hireDate() == null) return null;
        return new EmploymentSpan(employee.hireDate(), employee.terminationDate());
    }

    /**
     * Retorna la fecha inicial de la relación laboral vigente a la fecha
     * indicada; si no existe, la fecha de ingreso del trabajador.
     */
    private LocalDate relationStart(String tenantId, LaborRepository.Employee employee, LocalDate until) {
        if (employee == null || until == null) return null;
        for (LaborRepository.EmploymentRelation relation : repository.employmentRelations(tenantId, employee.nationalId())) {
            if (relation.start() != null && !until.isBefore(relation.start())
                    && (relation.end() == null || !until.isAfter(relation.end()))) {
                return relation.start();
            }
        }
        // This second pass accepts relations that ended before the cutoff, so a past relation's
        // start is preferred over the master hire date.
        for (LaborRepository.EmploymentRelation relation : repository.employmentRelations(tenantId, employee.nationalId())) {
            if (relation.start() != null && !relation.start().isAfter(until)) {
                return relation.start();
            }
        }
        return employee.hireDate();
    }

    /** Sume la Base D13 de cada mes; la consolidación queda solo como respaldo. */
    private double thirteenthBaseTotal(String tenantId, String nationalId, YearMonth from, YearMonth to) {
        double total = 0;
        for (YearMonth month = from; !month.isAfter(to); month = month.plusMonths(1)) {
            double payrollBase = repository.hasPayrollRun(tenantId, month)
                    ? repository.payrollBase(tenantId, month, nationalId, "D13")
                    : 0;
            // A saved payroll's D13 base counts only when positive. A zero or missing value falls
            // back to that month's IESS salaries for the worker, which add up to zero when there
            // are none.
            if (payrollBase > 0) {
                total += payrollBase;
            } else {
                total += repository.iessRows(tenantId, month, month).stream()
                        .filter(row -> row.nationalId().equals(nationalId))
                        .mapToDouble(LaborRepository.IessRow::salary).sum();
            }
        }
        return roundMoney(total);
    }

    private Map<String, Double> iessSalariesByEmployee(String tenantId, YearMonth from, YearMonth to) {
        // Sums IESS salaries per worker across the range, keeping first-seen order.
        return repository.iessRows(tenantId, from, to).stream()
                .collect(Collectors.groupingBy(LaborRepository.IessRow::nationalId, LinkedHashMap::new,
                        Collectors.summingDouble(LaborRepository.IessRow::salary)));
    }

    private Map<String, LaborRepository.IessRow> iessRowsByEmployee(String tenantId, YearMonth month) {
        LinkedHashMap<String, LaborRepository.IessRow> result = new LinkedHashMap<>();
        for (LaborRepository.IessRow row : repository.iessRows(tenantId, month, month))
            result.put(row.nationalId(), row);
        return result;
    }

    private Map<String, Double> overtimeValuesByEmployee(String tenantId, YearMonth month) {
        Map<String, Double> result = new HashMap<>();
        for (LaborRepository.Overtime row : repository.overtime(tenantId, month, month)) {
            // Each overtime row is valued and rounded on its own, then summed per worker.
            result.merge(row.nationalId(), overtimeValue(row.baseSalary(), row.supplementaryHours(), row.extraordinaryHours()), Double::sum);
        }
        return result;
    }

    private record DatePeriod(LocalDate from, LocalDate to) {}

    private record EmploymentSpan(LocalDate start, LocalDate end) {}

    private static LocalDate earlierDate(LocalDate first, LocalDate second) {
        return first.isBefore(second) ? first : second;
    }

    private static LocalDate laterDate(LocalDate first, LocalDate second) {
        return first.isAfter(second) ? first : second;
    }

    /**
     * Both rounding helpers delegate to LaborMoney.round, so they give identical results.
     */
    private static double roundMoney(double value) {
        return LaborMoney.round(value);
    }

    private static double roundMoneyAmount(double value) {
        return LaborMoney.round(value);
    }

    /**
     * id holds the national id. Every amount is rounded when payrollPackage builds the row.
     */
    public record PayrollRow(String id, String name, double salary, double overtime, double thirteenth,
                             double fourteenth, double reserve, double otherIncome, double gross,
                             double iessBase, double d13Base, double vacationBase, double reserveBase,
                             double individualIess, double employerIess, double otherDeductions,
                             double net, double workedDays, double unpaidAbsenceDays) {}

    /**
     * lines maps each national id to that worker's sorted detail lines.
     */
    public record PayrollPackage(List<PayrollRow> rows, Map<String, List<LaborRepository.PayrollLine>> lines) {}

    /**
     * For NOT_APPLICABLE workers every amount is zero. Otherwise balance is entitlement minus
     * estimatedPaid.
     */
    public record BenefitRow(String id, String name, String mode, String region, double base, double entitlement, double estimatedPaid, double balance, String note) {}

    /**
     * factor is days times dependents and weights share5.
     */
    public record ProfitRow(String id, String name, int days, int dependents, double factor, double share10, double share5, double total) {}

    public record VacationRow(String id, String name, LocalDate hireDate, double accrued, double used, double balance, double estimatedValue, String note) {}

    /**
     * periodNo starts at 1 at the relation start.
     */
    public record VacationPeriodRow(String id, String name, int periodNo, LocalDate from, LocalDate to, double entitlement, double used, double balance, String status) {}

    public record ProvisionRow(String id, String name, double salary, double iessBase, double d13Base,
                               double vacationBase, double reserveBase, double thirteenth, double fourteenth,
                               double vacation, double reserve, double employerIess, double total) {}

    /**
     * eligible reflects the one-year test whatever the mode.
     */
    public record ReserveRow(YearMonth period, String id, String name, double salary, double reserveBase,
                             boolean eligible, String mode, double reserve) {}

    /**
     * lastSalary is the salary at the exit date, and total may be negative.
     */
    public record LiquidationResult(String id, String name, LocalDate hireDate, LocalDate endDate, String cause,
                                    double lastSalary, double pendingSalary, double thirteenth, double fourteenth,
                                    double vacation, double reserve, double desahucio, double dismissal,
                                    double otherIncome, double deductions, double total, String warning) {}

}
