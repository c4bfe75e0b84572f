/*
 * Holds the build date, time and number read by eTraxion's getters.
 */
package solnotra.etraxion;

class eTraxionBuildInformation {
    static String date = "09-08-2026";
    static String time = "09:09:47";
    static String build = "6661";
}
