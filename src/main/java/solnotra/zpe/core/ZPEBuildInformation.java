package solnotra.zpe.core;

/**
 * Build stamp values read by ZPE's version getters; build must stay parseable as an integer.
 */
class ZPEBuildInformation {

  static String date = "12-12-2026";

  static String time = "14:00:00";

  static String build = "1";
}
