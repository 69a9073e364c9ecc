/*
 * Fixed portal addresses. The two home constants hold the same value, so the back check compares
 * against one address.
 */
package tv.iptv.mypadtv;

public class WebUrl {
  public static final String WEB_INDEX_URL = "https://www.tvportal-two.example/";
  public static final String WEB_URL = "https://www.tvportal-two.example/";
  public static final String DOWNLOAD_PLAYER_URL = "https://www.tvportal-two.example/download/MXPlayer.apk";
}
