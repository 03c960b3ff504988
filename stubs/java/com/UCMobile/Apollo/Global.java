// Stand-in for the Apollo player SDK's global settings (com.UCMobile.Apollo.Global).
package com.UCMobile.Apollo;

public class Global {
    /** Directory where the native player libraries are looked for. */
    public static String gApolloSoPath;
}
