/*
 * Shows a non-cancelable evaluation dialog for a fitness level, with its points and title in bold;
 * the neutral button dismisses it.
 */
package bay.nea.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.Html;

import bay.nea.data.Disease;

public class SummaryDialog {
    public static void showLevelRecommendation(Context context, Disease.Level currentFitLevel){
        // An empty description or recommendation drops its heading too, so if both are empty only
        // the bold points line remains. Neither may be null, because isEmpty is called on both.
        AlertDialog.Builder dialog=new AlertDialog.Builder(context).setNeutralButton("Értem", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setTitle("Értékelés").setCancelable(false).setMessage(Html.fromHtml("<b>"+currentFitLevel.getPoints()+" pont: "+currentFitLevel.getTitle()+"</b>"
                +(!currentFitLevel.getDescription().isEmpty()?"<br><br><b>Javasolt mozgásprogram</b><br>"+currentFitLevel.getDescription()+"<br>":"")
                +(!currentFitLevel.getRecommendation().isEmpty()?"<br><b>Tippek, tanácsok</b><br>"+currentFitLevel.getRecommendation():"")));

        dialog.create().show();
    }
}
