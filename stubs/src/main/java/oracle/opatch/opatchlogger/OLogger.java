/* Stand-in for the single-patch engine's logger, of which the patching core only asks whether
 * console output is switched off and switches it back on. */
package oracle.opatch.opatchlogger;

public class OLogger {
    private static boolean consoleOutputDisabled = false;

    public static boolean isConsoleOutputDisabled() {
        return consoleOutputDisabled;
    }

    public static void enableConsoleOutput() {
        consoleOutputDisabled = false;
    }
}
