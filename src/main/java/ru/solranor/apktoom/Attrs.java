package ru.solranor.apktoom;

/**
 * Styleable attribute arrays of the framework that are not public. View is the array that
 * View.initializeScrollbars reads by index, so it is taken from the framework itself; when that is
 * not possible it is empty and the caller's lookup fails.
 */
public class Attrs {

    public static class Styleable {

        public static final int[] View = frameworkStyleable("View");

    }

    private static int[] frameworkStyleable(String name) {
        try {
            return (int[]) Class.forName("com.android.internal.R$styleable").getField(name).get(null);
        } catch (Exception e) {
            return new int[0];
        }
    }

}
