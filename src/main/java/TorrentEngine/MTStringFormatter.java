/*
 * Turns numbers into short text with one rounded decimal: percentages get a % sign, byte counts
 * under 1024 stay whole and larger ones are divided by 1024, up to GB.
 */
package TorrentEngine;

public class MTStringFormatter {
  private static final String[] units = {"kB", "MB", "GB"};

  public static String getFormattedPercent(double percent){
    return oneDecimal(percent) + "%";
  }

  public static String getFormattedFileLength(long length){
    if(length < 1024) return length + " B";
    double value = length;
    int unit = -1;
    while(value >= 1024 && unit < units.length - 1){
      value /= 1024;
      unit++;
    }
    return oneDecimal(value) + " " + units[unit];
  }

  private static String oneDecimal(double value){
    // Rounds half up to tenths, e.g. 42.66 gives 427 and prints 42.7.
    long tenths = (long) (value * 10 + 0.5);
    return tenths / 10 + "." + tenths % 10;
  }
}
