/*
 * Starts ClockService whenever this receiver gets a broadcast, whatever the intent holds.
 */
package com.melrefen.tvclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBoot
        extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context,
                          final Intent intent)
    {
        context.startService(
                new Intent(context, ClockService.class)
        );
    }
}
