package smalitool.core;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import lib.task.TaskLogger;
import org.jf.baksmali.Baksmali;
import org.jf.baksmali.BaksmaliOptions;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.util.SyntheticAccessorResolver;
import org.jf.smali.Smali;

/**
 * Stands in for the smali assembler / baksmali disassembler wrapper (smalitool.core.TaskAnalyzer,
 * not the APK builder of core.build); hands on to org.smali:smali and org.smali:baksmali. Smali
 * prints the syntax errors it finds on standard error; the task log gets the outcome.
 */
public class TaskAnalyzer {

    private final SmaliOptions options;

    private final TaskLogger logger;

    public TaskAnalyzer(SmaliOptions options, TaskLogger logger) {
        this.options = options;
        this.logger = logger;
    }

    /** Assembles the smali tree parentDir/dirName into the dex file out. */
    public boolean assemble(File parentDir, String dirName, File out, int api) throws AnalyzerException {
        File dir = new File(parentDir, dirName);
        org.jf.smali.SmaliOptions smaliOptions = new org.jf.smali.SmaliOptions();
        smaliOptions.apiLevel = api;
        smaliOptions.jobs = options.jobs;
        smaliOptions.outputDexFile = out.getAbsolutePath();
        try {
            if (Smali.assemble(smaliOptions, dir.getAbsolutePath())) {
                return true;
            }
        } catch (IOException | RuntimeException e) {
            throw new AnalyzerException("Failed to assemble " + dir, e);
        }
        logger.log(Level.SEVERE, "Errors in the smali files of " + dir, null);
        return false;
    }

    /** Disassembles the dex file into smali files under outDir. */
    public void disassemble(File dex, File outDir, boolean debugInfo, int api) throws AnalyzerException {
        try {
            DexBackedDexFile dexFile = DexFileFactory.loadDexFile(dex, Opcodes.forApi(api));
            BaksmaliOptions bakOptions = new BaksmaliOptions();
            bakOptions.apiLevel = api;
            bakOptions.debugInfo = debugInfo;
            bakOptions.syntheticAccessorResolver = new SyntheticAccessorResolver(dexFile.getOpcodes(), dexFile.getClasses());
            if (!Baksmali.disassembleDexFile(dexFile, outDir, options.jobs, bakOptions)) {
                throw new AnalyzerException("Failed to disassemble " + dex);
            }
        } catch (IOException | RuntimeException e) {
            throw new AnalyzerException("Failed to disassemble " + dex, e);
        }
    }
}
