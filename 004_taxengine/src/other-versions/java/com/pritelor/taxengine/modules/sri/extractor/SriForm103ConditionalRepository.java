/*
 * Keeps, for each retention line, the AIR code and the Form 103 base and withheld-value boxes in a
 * properties file in the data directory's f103 folder. Keys follow "line.<id>.<field>", with the
 * fields air_code, base_box, retained_box and updated_at. Every call rereads the whole file. save
 * and remove then rewrite it through a temporary file and are synchronized on the instance, so two
 * updates through the same repository cannot interleave their read and write.
 */
package com.pritelor.taxengine.modules.sri.extractor;

import com.pritelor.taxengine.core.data.DataPaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.OffsetDateTime;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

/**
 * Conserva, por línea de retención, la selección de casilleros de base y valor retenido del Formulario 103
 * junto con el código AIR correspondiente.
 */
public final class SriForm103ConditionalRepository {
    private final Path file;

    public record Selection(long retentionLineId,String airCode,String baseBox,String retainedBox,String updatedAt) {}

    /**
     * Makes sure the data folders and the f103 directory exist before any read or write. A failure
     * to create the directory is rethrown as IllegalStateException.
     */
    public SriForm103ConditionalRepository(){
        DataPaths.get().ensureStructure();
        Path dir=DataPaths.get().dataDir().resolve("f103");
        try{Files.createDirectories(dir);}catch(IOException ex){throw new IllegalStateException("No fue posible preparar la configuración del Formulario 103.",ex);}
        file=dir.resolve("selecciones_condicionales.properties");
    }

    public Optional<Selection> load(long lineId){
        // A non-positive id or a line without a base_box yields empty, and an unreadable file
        // reads as empty.
        if(lineId<=0)return Optional.empty(); Properties p=read(); String pre="line."+lineId+".";
        String base=n(p.getProperty(pre+"base_box")); if(base.isBlank())return Optional.empty();
        return Optional.of(new Selection(lineId,n(p.getProperty(pre+"air_code")),base,n(p.getProperty(pre+"retained_box")),n(p.getProperty(pre+"updated_at"))));
    }

    /**
     * Stores trimmed values plus an OffsetDateTime stamp, and the AIR code is also uppercased; for
     * example, " 312a " is saved as "312A".
     */
    public synchronized void save(long lineId,String airCode,String baseBox,String retainedBox)throws IOException{
        if(lineId<=0)throw new IllegalArgumentException("No se pudo identificar la línea de retención que requiere selección.");
        Properties p=readForUpdate(); String pre="line."+lineId+".";
        p.setProperty(pre+"air_code",n(airCode).toUpperCase(Locale.ROOT));
        p.setProperty(pre+"base_box",n(baseBox));
        p.setProperty(pre+"retained_box",n(retainedBox));
        p.setProperty(pre+"updated_at",OffsetDateTime.now().toString());
        write(p);
    }

    /**
     * Removes every key under the line's prefix, then rewrites the file even when nothing matched.
     */
    public synchronized void remove(long lineId)throws IOException{Properties p=readForUpdate();String pre="line."+lineId+".";p.stringPropertyNames().stream().filter(k->k.startsWith(pre)).toList().forEach(p::remove);write(p);}

    /**
     * Any load error is swallowed, and whatever had been parsed is returned. This is acceptable
     * for lookups but not as a base for rewriting.
     */
    private Properties read(){Properties p=new Properties();if(!Files.isRegularFile(file))return p;try(InputStream in=Files.newInputStream(file)){p.load(in);}catch(Exception ignored){}return p;}
    private Properties readForUpdate()throws IOException{
        Properties p=new Properties();if(!Files.isRegularFile(file))return p;
        // A malformed escape makes load throw IllegalArgumentException. Turning it into an
        // IOException stops save and remove from writing an incomplete set over the existing file.
        try(InputStream in=Files.newInputStream(file)){p.load(in);}catch(IllegalArgumentException ex){throw new IOException("No fue posible leer las selecciones del Formulario 103.",ex);}
        return p;
    }
    /**
     * Writes to a ".tmp" sibling, then moves it over the file, atomically where the file system
     * allows and otherwise with a plain replacing move. With an atomic move, readers see either
     * the old or the new complete file.
     */
    private void write(Properties p)throws IOException{Path tmp=file.resolveSibling(file.getFileName()+".tmp");try(OutputStream out=Files.newOutputStream(tmp)){p.store(out,"PRITELOR F103 conditional transaction selections");}try{Files.move(tmp,file,StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException ex){Files.move(tmp,file,StandardCopyOption.REPLACE_EXISTING);}}
    /**
     * Maps null to "" and also trims, so blank checks ignore surrounding spaces.
     */
    private static String n(String s){return s==null?"":s.trim();}
}
