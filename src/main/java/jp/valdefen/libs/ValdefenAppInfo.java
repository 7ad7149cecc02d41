/*
 * Compares the installer package that the package manager records for this app with the au
 * market's package name.
 */
package jp.valdefen.libs;

import android.content.Context;

public class ValdefenAppInfo {
    private static final String AU_MARKET_PACKAGE = "com.kddi.market";

    /**
     * True when the au market installed this app.
     */
    public static boolean isFromAuOneMarket(Context context) {
        // When no installer is recorded this is null, and equals on the constant then gives false
        // instead of throwing.
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return AU_MARKET_PACKAGE.equals(installer);
    }
}
