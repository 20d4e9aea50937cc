/*
 * Gives subclasses a progress dialog that the back button can't close. dismissProgressDialog
 * closes the dialog made by the most recent showProgressDialog call, and does nothing if none has
 * been shown.
 */
package com.galnero.shot.activity;

import android.app.ProgressDialog;
import android.support.v7.app.AppCompatActivity;

/**
 * The app's base activity: a progress dialog for long work.
 */
public class ParentActivity extends AppCompatActivity {

    ProgressDialog progressDialog;

    public void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
