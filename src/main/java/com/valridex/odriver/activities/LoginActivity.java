/*
 * Builds the sign-in screen from its layout and fills the username field from OmegaPreferences.
 * Each tap on the sign-in button reads both fields and checks them in order, and only then hands
 * them to the server actions that Helper.getProvider returns.
 */
package com.valridex.odriver.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.valridex.odriver.R;
import com.valridex.odriver.helpers.Helper;
import com.valridex.odriver.helpers.OmegaPreferences;

/**
 * Sign-in form; the last username is filled in, and both fields are required.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText username;
    private EditText password;
    private OmegaPreferences omegaPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Preferences must exist before the username field is filled from them two lines below.
        omegaPreferences = new OmegaPreferences(this);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        username.setText(omegaPreferences.getLastUsername());
        findViewById(R.id.loginBtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the username is trimmed, so a password's leading or trailing spaces are sent as
        // typed.
        String name = username.getText().toString().trim();
        String pass = password.getText().toString();
        // Checks stop at the first empty field, so an empty password stays unmarked until the
        // username is filled. getProvider is reached only when both fields pass, so a rejected
        // form shows no progress dialog.
        if (TextUtils.isEmpty(name)) {
            username.setError(getString(R.string.required_fields));
        } else if (TextUtils.isEmpty(pass)) {
            password.setError(getString(R.string.required_fields));
        } else {
            // Same platform and sandbox values as the push registration sends.
            Helper.getProvider(this).login(name, pass, "android", "0", Helper.getDeviceId(this));
        }
    }
}
