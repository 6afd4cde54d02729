/*
 * Holds the splash screen for at least about 1.5 seconds, then opens MainActivity if preferences
 * say the user is logged in, or LoginActivity otherwise, and closes itself. The delay runs as a
 * timed wait inside a background AsyncTask, so the UI thread stays free.
 */
package com.valridex.odriver.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valridex.odriver.R;
import com.valridex.odriver.helpers.OmegaPreferences;

public class SplashActivity extends AppCompatActivity {

    private Object mLock;
    private long mStartTime;
    private OmegaPreferences omegaPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        omegaPreferences = new OmegaPreferences(this);
        mLock = new Object();

        new SplashTask().execute();

    }

    private class SplashTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Taken on the UI thread before doInBackground starts, so the wait counts from the
            // start of the task.
            mStartTime = System.currentTimeMillis();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            synchronized(mLock)
            {
                try {
                    // Waits out the rest of getSleepTime: with 200 ms already elapsed it waits
                    // 1500 - 200 = 1300 ms. The floor of 1 matters because wait(0) would wait with
                    // no timeout.
                    mLock.wait(Math.max(1, getSleepTime() - (System.currentTimeMillis() - mStartTime)));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            try {
                if (omegaPreferences.getLoggedIn()) {
                    Intent main = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(main);
                } else {
                    Intent login = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(login);
                }
            }
            catch (Exception e)
            {
                // Any exception while reading the login flag falls back to the login screen.
                Intent login = new Intent(SplashActivity.this, LoginActivity.class);
                startActivity(login);
            }
            // Finishing removes the splash from the back stack, so Back does not return to it.
            SplashActivity.this.finish();


        }
    }

    public long getSleepTime() {
        return 1500;
    }
}
