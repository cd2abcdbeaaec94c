/*
 * Handles two broadcast actions: installing an update package through recovery, and running a
 * reboot or update-inspection command. Each valid request starts its own thread that ends in
 * bootCommand, which either reboots normally or writes a one-line recovery command file and
 * reboots into recovery. Errors before the thread starts show a short toast; errors inside it are
 * only logged.
 */
package com.zalvidor.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class SystemReceiver extends BroadcastReceiver {
	
    private File RECOVERY_DIR = new File("/cache/recovery");
    private File COMMAND_FILE = new File(RECOVERY_DIR, "command");
    private File LOG_FILE = new File(RECOVERY_DIR, "log");

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent.getAction().equals("com.zalvidor.intent.action.UPDATE_PACKAGE")) {
			final String sFile = intent.getStringExtra("file");
			try {
				// A missing file extra goes to the toast handler below and no thread is started.
				if (null == sFile) throw new Exception("Update file doesn't specify"); 
				Thread thr = new Thread("Reboot") {
					public void run() {
						try {
							Log.w("MotoServices", "!!! UPDATE PACKAGE !!!");
							Log.i("MotoServices", "Update file name = " + sFile);
							// External-storage paths go through the local installPackage, which
							// writes the command file itself; any other path is handed to
							// RecoverySystem.
							if (sFile.startsWith("/mnt/sdcard") || sFile.startsWith("/sdcard") || sFile.startsWith("/storage")) {
								installPackage(context, sFile);
							} else {
								RecoverySystem.installPackage(context, new File(sFile));
							}
							Log.wtf("MotoServices", "Still running after update package?!");
						} catch (Exception e) {
							Log.e("MotoServices", "Can't perform update package:\n" + e.getMessage());
						}
					}
				};
				thr.start();
			} catch (Exception e) {
				Toast.makeText(
						context, 
						"Can't perform update package:\n" + e.getMessage(), 
						Toast.LENGTH_SHORT) 
					.show();
			}

		} else if (intent.getAction().equals("com.zalvidor.intent.action.EXEC_CMD")) {
			String sCmd = intent.getStringExtra("cmd");
			try {
				final String s;
				// A null cmd extra makes equals throw, which also lands in the toast handler.
				if (sCmd.equals("osupdate")) {
					s = "--inspect_update";
				} else if (sCmd.equals("reboot")) {
					s = "reboot";
				} else 
					throw new Exception("Command is not supported.");

				Thread thr = new Thread("Reboot") {
					public void run() {
						try {
							Log.w("MotoServices", "!!! REBOOTING TO EXECUTE " + s + " !!!");
							bootCommand(context, s);
							Log.wtf("MotoServices", "Still running after reboot action?!");
						} catch (Exception e) {
							Log.e("MotoServices", "Can't perform service command:\n" + e.getMessage());
						}
					}
				};
				thr.start();
			} catch (Exception e) {
				Toast.makeText(
						context, 
						"Can't perform service command:\n" + e.getMessage(), 
						Toast.LENGTH_SHORT) 
					.show();
			}
		}
	}
	
	private void installPackage(Context context, String sFileName) throws IOException {
		Log.w("MotoServices", "!!! REBOOTING TO INSTALL " + sFileName + " !!!");
		// A newline or NUL would split or cut the one-line command file, so such names are refused
		// before anything is written.
		if (sFileName.indexOf('\n') >= 0 || sFileName.indexOf('\r') >= 0 || sFileName.indexOf('\0') >= 0) {
			throw new IOException("Invalid update file name");
		}
		bootCommand(context, "--update_package=" + sFileName);        
	}
	
	private void bootCommand(Context context, String sCommand) throws IOException {
		// A plain reboot skips the command file entirely.
		if (sCommand.equals("reboot")) {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            pm.reboot(null);
			return;
		}
        RECOVERY_DIR.mkdirs();  // In case we need it
        // Old command and log files are removed so the new file holds only this command.
        COMMAND_FILE.delete();
        LOG_FILE.delete();

        FileWriter command = new FileWriter(COMMAND_FILE);
        try {
            command.write(sCommand);
            command.write("\n");
        } finally {
            command.close();
        }

        // Having written the command file, go ahead and reboot
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        pm.reboot("recovery");

        // Reached only when reboot returned instead of restarting the device; the exception lets
        // the calling thread log it.
        throw new IOException("Reboot failed (no permissions?)");
	}

}
