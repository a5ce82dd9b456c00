/*
 * Imports SRI documents from a folder tree for one company in two passes over the same sorted file
 * list: first every XML file, then, unless the mode is XML_ONLY, every PDF. Each file is hashed,
 * copied into the per-company managed store, and looked up first by hash and then by access key. A
 * match gets the file attached or its data merged, and an unmatched document is saved. Auxiliary
 * data is then rebuilt from the XML, or from the PDF when no XML exists. Each outcome bumps a
 * counter returned in SriImportResult, and a failure on one file counts as rejected without
 * stopping the walk.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.hash.Hashing;
import com.pritelor.taxengine.modules.sri.domain.SriDocumentType;
import com.pritelor.taxengine.modules.sri.domain.SriEmittedDocument;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

public final class SriImportService {
    /**
     * The service creates its own collaborators, so each instance uses a fresh repository, parsers
     * and store.
     */
    private final SriDocumentRepository repo = new SriDocumentRepository();
    private final SriAuxRepository aux = new SriAuxRepository();
    private final SriXmlParser xmlParser = new SriXmlParser();
    private final SriPdfParser pdfParser = new SriPdfParser();
    private final SriManagedFileStore store = new SriManagedFileStore();

    /**
     * Throws IllegalArgumentException for a missing folder or blank company; a failure while
     * walking the tree becomes IllegalStateException.
     */
    public SriImportResult importFolder(Path folder, String companyId, SriImportMode mode) {
        if (folder == null || !Files.isDirectory(folder)) throw new IllegalArgumentException("Seleccione una carpeta válida.");
        if (companyId == null || companyId.isBlank()) throw new IllegalArgumentException("Seleccione primero la empresa que se analizará.");
        SriImportMode effective = mode == null ? SriImportMode.ALL_SUPPORTED : mode;
        int xmlScanned=0,pdfScanned=0,imported=0,paired=0,pdfOnly=0,duplicates=0,ignored=0,rejected=0;
        try (Stream<Path> walk = Files.walk(folder)) {
            // Sorting gives a repeatable processing order, and the list is built once so both
            // passes see the same files.
            var files = walk.filter(Files::isRegularFile).sorted().toList();
            for (var file : files) {
                if (!isXml(file)) continue;
                xmlScanned++;
                try {
                    String sha = Hashing.sha256(file);
                    // The copy is made before any lookup, so even files later counted as ignored
                    // or duplicate end up in the managed store.
                    Path managedXml = store.storeXml(file, companyId, sha);
                    Optional<SriEmittedDocument> bySha = repo.findBySha(sha);
                    if (bySha.isPresent()) {
                        var old = bySha.get();
                        // A hash match that belongs to another company is counted as ignored and
                        // left untouched.
                        if (!belongsToCompany(old, companyId)) { ignored++; continue; }
                        duplicates++;
                        if (old.id() != null) {
                            repo.attachImportedXml(old.id(), managedXml, sha);
                            // Auxiliary rows are rebuilt from the XML only when none exist or the
                            // VAT category needs refreshing, so a plain re-import keeps existing
                            // rows.
                            if (!aux.hasAuxData(old.id()) || aux.needsVatCategoryRefresh(old.id())) aux.replaceFromXml(old.id(), managedXml);
                            if (effective != SriImportMode.XML_ONLY) {
                                Path ride = findRelatedPdf(file, old.accessKey());
                                if (ride != null) {
                                    String psha = Hashing.sha256(ride);
                                    Path managedPdf = store.storePdf(ride, companyId, psha);
                                    repo.attachImportedPdf(old.id(), managedPdf, psha); paired++;
                                }
                            }
                        }
                        continue;
                    }
                    // Parsing reads the managed copy, not the source file, so stored paths point
                    // inside the managed tree.
                    SriEmittedDocument parsed = withContext(xmlParser.parse(managedXml, sha), companyId);
                    // Neither issuer nor recipient matched the company, so the document is
                    // skipped.
                    if ("SIN_CLASIFICAR".equals(parsed.direction())) { ignored++; continue; }
                    Optional<SriEmittedDocument> existing = repo.findByAccessKey(parsed.accessKey());
                    SriEmittedDocument stored;
                    // An earlier record with the same access key for this company, such as one
                    // created from a PDF alone, is merged with the XML and counted as paired.
                    if (existing.isPresent() && belongsToCompany(existing.get(), companyId)) {
                        stored = repo.merge(existing.get().id(), parsed, sha); paired++;
                    } else {
                        stored = repo.save(parsed); imported++;
                    }
                    if (stored.id() != null) aux.replaceFromXml(stored.id(), managedXml);
                    if (effective != SriImportMode.XML_ONLY) {
                        Path ride = findRelatedPdf(file, parsed.accessKey());
                        if (ride != null) {
                            String psha = Hashing.sha256(ride);
                            Path managedPdf = store.storePdf(ride, companyId, psha);
                            if (stored.id() != null) {
                                // A PDF whose hash is already known is only attached; otherwise
                                // its parsed data is merged into the stored record.
                                if (repo.existsSha(psha)) { repo.attachImportedPdf(stored.id(), managedPdf, psha); paired++; }
                                else { SriEmittedDocument pd = withContext(pdfParser.parse(managedPdf, psha), companyId); repo.merge(stored.id(), pd, psha); paired++; }
                            }
                        }
                    }
                } catch (Exception ex) { rejected++; }
            }
            if (effective != SriImportMode.XML_ONLY) {
                for (var file : files) {
                    if (!isPdf(file)) continue;
                    pdfScanned++;
                    try {
                        String sha = Hashing.sha256(file);
                        Path managedPdf = store.storePdf(file, companyId, sha);
                        Optional<SriEmittedDocument> bySha = repo.findBySha(sha);
                        if (bySha.isPresent()) {
                            var old = bySha.get();
                            if (!belongsToCompany(old, companyId)) { ignored++; continue; }
                            // Auxiliary data comes from this PDF only for an issued document with
                            // no XML. It is fully replaced when empty or when a withholding
                            // voucher has no withholding lines; otherwise a withholding voucher
                            // only gets missing support filled.
                            duplicates++; if (old.id() != null) { repo.attachImportedPdf(old.id(), managedPdf, sha); if (!old.hasXml() && "EMITIDO".equalsIgnoreCase(old.direction())) { if (!aux.hasAuxData(old.id()) || (old.documentType() == SriDocumentType.COMPROBANTE_RETENCION && aux.retentionLines(old.id()).isEmpty())) aux.replaceFromPdf(old.id(), managedPdf); else if (old.documentType() == SriDocumentType.COMPROBANTE_RETENCION) aux.fillMissingPdfRetentionSupport(old.id(), managedPdf); } } continue;
                        }
                        SriEmittedDocument parsed = withContext(pdfParser.parse(managedPdf, sha), companyId);
                        Optional<SriEmittedDocument> existing = repo.findByAccessKey(parsed.accessKey());
                        // A blank access key never merges; such a PDF falls through to be saved or
                        // ignored.
                        if (existing.isPresent() && belongsToCompany(existing.get(), companyId) && !parsed.accessKey().isBlank()) {
                            var current = existing.get(); var merged = repo.merge(current.id(), parsed, sha); paired++;
                            // A withholding voucher that already has lines only gets missing
                            // support filled; any other issued document without XML has its
                            // auxiliary data replaced from the PDF.
                            if (!current.hasXml() && "EMITIDO".equalsIgnoreCase(merged.direction())) { if (current.documentType()==SriDocumentType.COMPROBANTE_RETENCION && !aux.retentionLines(current.id()).isEmpty()) aux.fillMissingPdfRetentionSupport(current.id(), managedPdf); else aux.replaceFromPdf(current.id(), managedPdf); }
                            continue;
                        }
                        // A PDF with no XML is kept only when issued by the company, and it counts
                        // both as imported and as pdfOnly.
                        if ("EMITIDO".equalsIgnoreCase(parsed.direction())) {
                            var stored = repo.save(parsed); imported++; pdfOnly++; if (stored.id() != null) aux.replaceFromPdf(stored.id(), managedPdf);
                        } else ignored++;
                    } catch (Exception ex) { rejected++; }
                }
            }
        } catch (Exception ex) { throw new IllegalStateException("No fue posible recorrer la carpeta seleccionada", ex); }
        return new SriImportResult(xmlScanned, pdfScanned, imported, paired, pdfOnly, duplicates, ignored, rejected);
    }

    /**
     * Same import with every supported file type.
     */
    public SriImportResult importFolder(Path folder, String companyId) { return importFolder(folder, companyId, SriImportMode.ALL_SUPPORTED); }

    /**
     * Rebuilds the record with the cleaned company id and a direction; the issuer check runs
     * first, so a document where the company is both issuer and recipient becomes EMITIDO.
     */
    private SriEmittedDocument withContext(SriEmittedDocument d, String companyId) {
        String direction = "SIN_CLASIFICAR";
        if (EcuadorIdMatcher.matches(companyId, d.issuerRuc())) direction="EMITIDO";
        else if (EcuadorIdMatcher.matches(companyId, d.recipientId())) direction="RECIBIDO";
        return new SriEmittedDocument(d.id(), d.issuerRuc(), d.issuerName(), d.documentType(), d.accessKey(), d.authorizationNumber(), d.authorizationStatus(), d.establishment(), d.issuePoint(), d.sequential(), d.issueDate(), d.recipientId(), d.recipientName(), d.subtotal(), d.discount(), d.vat(), d.total(), d.currency(), d.originalFile(), d.sourcePath(), d.relatedPdf(), d.importedAt(), d.sha256(), d.validationMessage(), d.sourceFormat(), d.xmlPath(), d.pdfPath(), d.integrityStatus(), clean(companyId), direction);
    }
    /**
     * True when either the issuer or the recipient matches the company.
     */
    private boolean belongsToCompany(SriEmittedDocument d, String companyId) { return EcuadorIdMatcher.matches(companyId, d.issuerRuc()) || EcuadorIdMatcher.matches(companyId, d.recipientId()); }
    /**
     * Searches only the XML's own directory. For factura_001.xml it accepts factura_001.pdf or
     * FACTURA_001_RIDE.PDF, ignoring case, or any PDF whose name contains the access key, which is
     * case-sensitive. The first hit in listing order wins, and errors give null.
     */
    private Path findRelatedPdf(Path xml, String accessKey) {
        Path parent = xml.getParent(); if (parent == null || !Files.isDirectory(parent)) return null;
        String file=xml.getFileName().toString(); int dot=file.lastIndexOf('.'); String base=dot>0? file.substring(0,dot) : file;
        try (Stream<Path> entries=Files.list(parent)) { return entries.filter(Files::isRegularFile).filter(this::isPdf).filter(p -> { String name=p.getFileName().toString(); String lower=name.toLowerCase(Locale.ROOT); return lower.equals((base+".pdf").toLowerCase(Locale.ROOT)) || lower.equals((base+"_ride.pdf").toLowerCase(Locale.ROOT)) || (accessKey!=null && !accessKey.isBlank() && name.contains(accessKey)); }).findFirst().orElse(null); }
        catch (Exception ignored) { return null; }
    }
    private boolean isXml(Path p) { return p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".xml"); }
    private boolean isPdf(Path p) { return p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".pdf"); }
    /**
     * Keeps only ASCII letters and digits, so "179-0012345-001" becomes "1790012345001", and null
     * becomes an empty string.
     */
    private String clean(String s) { return String.valueOf(s==null?"":s).replaceAll("[^A-Za-z0-9]",""); }
}
