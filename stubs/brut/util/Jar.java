/*
 * Small replacement for org.apktool:brut.j.util (Jar), not served by Maven Central. apktool-lib
 * only uses the class as an anchor to read its bundled framework (Jar.class.getResourceAsStream).
 */
package brut.util;

public class Jar {
}
