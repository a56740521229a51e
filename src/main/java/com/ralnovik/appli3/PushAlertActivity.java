/*
 * Shows a non-cancelable alert whose title and message come from static fields that setMessageBox
 * must fill before the activity is created. One button just finishes; the other brings
 * MainActivity forward, then finishes.
 */
package com.ralnovik.appli3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class PushAlertActivity extends Activity 
{
    public static String title;
    public static String message;
    AlertDialog alertDialog =null;
       
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        showAlertDialog();
    }
    
    /**
     * Values persist in static fields, so a later alert without a new call repeats the last title
     * and message.
     */
    public static void setMessageBox(String title, String message) 
    {
        PushAlertActivity.title = title;
        PushAlertActivity.message = message;
    }        
    private void showAlertDialog() 
    {

    	AlertDialog.Builder builder = new AlertDialog.Builder(PushAlertActivity.this);
        builder.setMessage(PushAlertActivity.message)
               .setCancelable(false)
               .setTitle(PushAlertActivity.title)
               .setIcon(R.drawable.ic_launcher)
               .setPositiveButton(R.string.dialog_btn_close, new DialogInterface.OnClickListener() {
                   public void onClick(final DialogInterface dialog, final int id) {
                        PushAlertActivity.this.finish();
                   }
               })
               .setNegativeButton(R.string.dialog_btn_start_appli, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					Intent intent = new Intent(PushAlertActivity.this,MainActivity.class);
    					// If MainActivity is already in the task, the activities above it are
    					// cleared so it is reused rather than stacked.
    					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    					startActivity(intent);
    					PushAlertActivity.this.finish();
    	            }
               });
 
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }
}
