package smalitool.core;

/**
 * Stands in for the error of the smali/baksmali wrapper (smalitool.core.AnalyzerException): a dex
 * that could not be read or disassembled, or smali that could not be written as a dex.
 */
public class AnalyzerException extends Exception {

    public AnalyzerException(String message) {
        super(message);
    }

    public AnalyzerException(String message, Throwable cause) {
        super(message, cause);
    }
}
