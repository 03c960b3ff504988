// Stand-in for an obfuscated string helper of an outside library (com.e.a.a.a.e) that no registry
// serves; the code calls only e.a(String), as an emptiness check.
package com.e.a.a.a;

public class e {

    public static boolean a(String s) {
        return s == null || s.length() == 0;
    }
}
