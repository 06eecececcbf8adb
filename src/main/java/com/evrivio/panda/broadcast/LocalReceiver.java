/*
 * Receiver that passes the cmd extra of an incoming intent to the given activity. exit finishes
 * the activity, menu refreshes its menu, and any other value goes to pushUpdate along with the
 * whole intent.
 */
package com.evrivio.panda.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evrivio.panda.menu.BarActivity;

public class LocalReceiver extends BroadcastReceiver {
	private BarActivity bar;

	public LocalReceiver(BarActivity bar) {
		this.bar = bar;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent != null && intent.hasExtra("cmd")) {
				String cmd = intent.getStringExtra("cmd");
				if (cmd != null) {
					if (cmd.equals("exit")) {
						bar.finish();
					} else if (cmd.equals("menu")) {
						bar.updateMenu();
					} else {
						bar.pushUpdate(cmd, intent);
					}
				}
			}
		} catch (Exception ex) {
			// Any failure, including from the activity's handlers, is logged and not rethrown.
			Log.e("TALK", "Erro", ex);
		}

	}
}
