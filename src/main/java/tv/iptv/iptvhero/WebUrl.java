/*
 * Fixed portal addresses: the start page, its index.php form (both treated as home by back) and
 * the player download link.
 */
package tv.iptv.iptvhero;

public class WebUrl {
  public static final String WEB_INDEX_URL = "https://www.tvportal-one.example/index.php";
  public static final String WEB_URL = "https://www.tvportal-one.example/";
  public static final String DOWNLOAD_PLAYER_URL = "https://www.tvportal-one.example/download/MXPlayerProv1.7.38_for_Android_5.0.1.apk";
}
