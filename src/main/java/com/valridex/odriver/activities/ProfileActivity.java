/*
 * Shows the signed-in user's profile from the LoginResponse stored in OmegaPreferences: name,
 * username in the email field, phone when present, and employee id. Tapping the name icon opens a
 * dialog to change the name. A non-blank value is sent to the CMS service through RestClient. On
 * success, the field, the cached LoginResponse and the stored copy are all updated, so later reads
 * from preferences return the new name. On failure nothing changes. Both outcomes call
 * dismissDialog on the provider from Helper.
 */
package com.valridex.odriver.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valridex.odriver.R;
import com.valridex.odriver.connectivity.module.LoginResponse;
import com.valridex.odriver.connectivity.module.Meta;
import com.valridex.odriver.connectivity.service.RestClient;
import com.valridex.odriver.helpers.Helper;
import com.valridex.odriver.helpers.OmegaPreferences;
import com.valridex.odriver.logic.HotActions;
import com.valridex.odriver.toolbar.MainToolBar;
import com.valridex.odriver.toolbar.ToolBarMode;
import com.valridex.odriver.ui.FloatingHintEditText;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    private FloatingHintEditText name;
    private FloatingHintEditText email;
    private FloatingHintEditText empId;
    private FloatingHintEditText phone;
    /**
     * Cached login data; the user object is edited in place and written back to preferences after
     * a successful rename.
     */
    LoginResponse loginResponse;
    private ImageView nameImgView;
    private OmegaPreferences omegaPreferences;
    /**
     * Points to the text box of the most recently built dialog, so an error set after reopening
     * lands on the visible box.
     */
    private EditText nameBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        omegaPreferences = new OmegaPreferences(this);
        name = (FloatingHintEditText) findViewById(R.id.name);
        email = (FloatingHintEditText) findViewById(R.id.email);
        empId = (FloatingHintEditText) findViewById(R.id.empId);
        phone = (FloatingHintEditText) findViewById(R.id.phone);
        nameImgView = (ImageView) findViewById(R.id.nameImgView);
        nameImgView.setOnClickListener(this);
        //toolbar
        MainToolBar mainToolBar = new MainToolBar(this, MainActivity.class, ToolBarMode.Minimized);
        mainToolBar.BuildToolbar(getResources().getString(R.string.profile));
        // Assumes a stored login with a user; the getters below would throw on null.
        loginResponse = omegaPreferences.getAuthUserResponse();
        name.setText(loginResponse.getUser().getName());
        // The username is what fills the email field.
        email.setText(loginResponse.getUser().getUsername());
        // A null phone leaves the field as the layout defines it.
        if (loginResponse.getUser().getPhone() != null) {
            phone.setText(loginResponse.getUser().getPhone());
        }
        // The id is turned into text before display, so 42 shows as "42".
        empId.setText(String.valueOf(loginResponse.getUser().getOmega_emp_id()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nameImgView:
                showEditProfileDialog(this);
                break;
        }
    }

    /**
     * The context parameter is used only to reopen this same dialog; the builder and views use the
     * activity itself.
     */
    private void showEditProfileDialog(final Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.enteryourname));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText firstNameBox = new EditText(this);
        firstNameBox.setHint(getString(R.string.name));
        // Prefilled with the current name so the user can edit it instead of retyping it.
        firstNameBox.setText(loginResponse.getUser().getName());
        nameBox = firstNameBox;
        layout.addView(firstNameBox);
        dialog.setView(layout);
        dialog.setPositiveButton(getResources().getString(R.string.submit), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // An empty or blank name reopens the dialog with an error on its new box, since the
                // builder has already dismissed this one.
                if (firstNameBox.getText().toString().trim().length() == 0) {
                    showEditProfileDialog(context);
                    nameBox.setError(getResources().getString(R.string.required_fields));
                } else {
                    // The stored name is trimmed, so "  Ann " is saved as "Ann".
                    String fName = String.valueOf(firstNameBox.getText()).trim();
                    editName(fName);
                }
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // Display the dialog
        dialog.show();
    }

    /**
     * The provider is obtained before the request so that both callbacks can dismiss its dialog.
     */
    private void editName(final String newName) {
        final HotActions action = Helper.getProvider(this);
        RestClient.getInstance(this).getCMSService().editName(omegaPreferences.getXsession(),
                newName, new Callback<Meta>() {
                    @Override
                    public void success(Meta meta, Response response) {
                        // The visible field, the in-memory user and the persisted copy are updated
                        // in that order, only after the server accepts the name.
                        name.setText(newName);
                        loginResponse.getUser().setName(newName);
                        omegaPreferences.setAuthUserResponse(loginResponse);
                        action.dismissDialog();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure the old name stays everywhere, and no message is shown.
                        action.dismissDialog();
                    }
                });
    }
}
