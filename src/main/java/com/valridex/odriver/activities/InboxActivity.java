/*
 * Shows the driver's inbox. onCreate asks the provider from Helper to fetch inboxes with the
 * stored session. A long press on a row opens a confirmation dialog, and "yes" deletes that inbox
 * through the same provider. The Inbox for a row is read from the row view's tag under
 * R.id.TAG_SELECTEDINBOX, so whatever builds the rows must set that tag. This class does not
 * handle the fetched data.
 */
package com.valridex.odriver.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valridex.odriver.R;
import com.valridex.odriver.adapters.InboxAdapter;
import com.valridex.odriver.connectivity.module.Inbox;
import com.valridex.odriver.helpers.Helper;
import com.valridex.odriver.helpers.OmegaPreferences;
import com.valridex.odriver.toolbar.MainToolBar;
import com.valridex.odriver.toolbar.ToolBarMode;

public class InboxActivity extends AppCompatActivity {
    private OmegaPreferences omegaPreferences;
    private ListView inboxListView;
    private InboxAdapter inboxAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);
        omegaPreferences = new OmegaPreferences(this);
        MainToolBar mainToolBar = new MainToolBar(this, MainActivity.class, ToolBarMode.Minimized);
        mainToolBar.BuildToolbar(getResources().getString(R.string.inbox));

        inboxListView = (ListView) findViewById(R.id.inboxListView);
        inboxListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                prepareAlert(view, position);
                // Returning true consumes the long press, so it is not also delivered as a normal
                // click.
                return true;
            }
        });
        Helper.getProvider(this).getInboxes(omegaPreferences.getXsession());
    }

    /**
     * The view and position are final so the dialog's button callback can capture them.
     */
    private void prepareAlert(final View view, final int positionToRemove) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.deleteinbox));
        builder.setMessage(getString(R.string.alertremoveitem));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The tag is read only once the user confirms, from the view that was
                // long-pressed.
                Inbox inbox = (Inbox) view.getTag(R.id.TAG_SELECTEDINBOX);
                deleteInbox(inbox, positionToRemove, inboxAdapter);
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Sends the inbox id as a string together with the session token and hands the adapter to the
     * provider.
     */
    private void deleteInbox(Inbox inbox, int itemPosition, InboxAdapter adapter) {
        Helper.getProvider(this).deleteInbox
                (omegaPreferences.getXsession(), String.valueOf(inbox.getId()), adapter);
    }
}
