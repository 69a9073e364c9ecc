/*
 * Shows two confirmation dialogs on a caller's activity. The exit dialog closes that activity. The
 * download dialog opens the player download address through a system view intent. In both dialogs
 * the negative button has a null listener, so it only dismisses the dialog.
 */
package tv.iptv.mypadtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class DialogUtils {

  public static void displayExitDialog(final Activity activity) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
    dialog.setTitle(activity.getString(R.string.exit_dialog_title));
    dialog.setMessage(activity.getString(R.string.exit_dialog_message));
    dialog.setPositiveButton(activity.getString(R.string.exit_dialog_yes), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // Nothing happens until the user answers: only the positive button acts, by calling finish
        // on the given activity.
        activity.finish();
      }
    });

    dialog.setNegativeButton(activity.getString(R.string.exit_dialog_no), null);
    dialog.create();
    dialog.show();
  }

  public static void displayDownloadDialog(final Activity activity) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
    dialog.setTitle(activity.getString(R.string.download_dialog_title));
    dialog.setMessage(activity.getString(R.string.download_dialog_message));
    dialog.setPositiveButton(activity.getString(R.string.download_dialog_ok), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // This is an implicit view intent, so the system picks whichever installed app handles the
        // download address.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(WebUrl.DOWNLOAD_PLAYER_URL));
        activity.startActivity(i);
      }
    });

    dialog.setNegativeButton(activity.getString(R.string.download_dialog_cancel), null);
    dialog.create();
    dialog.show();
  }
}
