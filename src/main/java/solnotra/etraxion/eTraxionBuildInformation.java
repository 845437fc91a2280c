/*
 * Build date, time and number returned by the eTraxion getters.
 */
package solnotra.etraxion;

class eTraxionBuildInformation {

    static String date = "15-05-2026";

    static String time = "07:50:10";

    static String build = "2266";
}
