/*
 * Tests a broadcast receiver for two actions under Robolectric. Each test sends one intent through
 * `send`, then checks the reboot reasons recorded by the shadow PowerManager and the recovery
 * command left behind. The expected paths are: an update package under /sdcard is written to the
 * cache command file with a plain "recovery" reboot, while a path elsewhere goes through the
 * registered recovery service and reboots with "recovery-update".
 */
package com.zalvidor.server;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.IRecoverySystem;
import android.os.Looper;
import android.os.PowerManager;
import device.RecoveryService;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemReceiverTest {

	private static final String UPDATE = "com.zalvidor.intent.action.UPDATE_PACKAGE";
	private static final String EXEC = "com.zalvidor.intent.action.EXEC_CMD";
	private static final File COMMAND_FILE = new File("/cache/recovery/command");

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void clearCommand() {
		// Cleared before each test so a command file from an earlier test cannot satisfy a later
		// content or existence check.
		COMMAND_FILE.delete();
	}

	private List<String> send(String action, String key, String value) throws InterruptedException {
		context.sendBroadcast(new Intent(action).putExtra(key, value));
		// Idling the main looper delivers the broadcast; joining any thread named "Reboot" waits
		// for work done off the main thread before the reasons are read.
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("Reboot")) thread.join();
		}
		return shadowOf(context.getSystemService(PowerManager.class)).getRebootReasons();
	}

	@Test
	public void updatePackageFromSdcard() throws Exception {
		assertEquals(List.of("recovery"), send(UPDATE, "file", "/sdcard/update.zip"));
		assertEquals("--update_package=/sdcard/update.zip\n", Files.readString(COMMAND_FILE.toPath()));
	}

	@Test
	public void updatePackageElsewhere() throws Exception {
		RecoveryService recovery = new RecoveryService();
		// With this registered, the command reaches `setupBcb` and is kept in `recovery.command`.
		ShadowServiceManager.addBinderService(Context.RECOVERY_SERVICE, IRecoverySystem.class, recovery);
		assertEquals(List.of("recovery-update"), send(UPDATE, "file", "/cache/update.zip"));
		// Only the prefix is checked; the locale line that follows is not pinned.
		assertTrue(recovery.command.startsWith("--update_package=/cache/update.zip\n--locale="));
	}

	@Test
	public void osupdate() throws Exception {
		assertEquals(List.of("recovery"), send(EXEC, "cmd", "osupdate"));
		assertEquals("--inspect_update\n", Files.readString(COMMAND_FILE.toPath()));
	}

	@Test
	public void reboot() throws Exception {
		// One null entry means exactly one reboot, with no reason.
		assertEquals(Arrays.asList((String) null), send(EXEC, "cmd", "reboot"));
	}

	@Test
	public void refusals() throws Exception {
		send(UPDATE, "other", "x");
		assertEquals("Can't perform update package:\nUpdate file doesn't specify", ShadowToast.getTextOfLatestToast());
		send(EXEC, "cmd", "shutdown");
		assertEquals("Can't perform service command:\nCommand is not supported.", ShadowToast.getTextOfLatestToast());
		// A path with an embedded newline must cause no reboot and leave no command file.
		assertTrue(send(UPDATE, "file", "/sdcard/a\nb.zip").isEmpty());
		assertFalse(COMMAND_FILE.exists());
	}
}
