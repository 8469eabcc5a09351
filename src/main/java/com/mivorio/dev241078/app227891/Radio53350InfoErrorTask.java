/*
 * Runs on the activity to close dialog 3 and show a long toast that no track info was found.
 */
package com.mivorio.dev241078.app227891;

import android.widget.Toast;

final class Radio53350InfoErrorTask implements Runnable
{
    final Radio53350 activity;
    
    Radio53350InfoErrorTask(Radio53350 radio)
    {
        this.activity = radio;
    }
    
    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.track_info_not_found, Toast.LENGTH_LONG).show();
    }
}
