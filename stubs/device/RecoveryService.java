// Stand-in for the device's recovery service (part of the device, not rebuilt here):
// it keeps the command that RecoverySystem sets up and answers that space is allocated.
package device;

import android.os.IRecoverySystem;

public class RecoveryService extends IRecoverySystem.Default {

	public String command;

	@Override
	public boolean setupBcb(String command) {
		this.command = command;
		return true;
	}

	@Override
	public boolean allocateSpaceForUpdate(String packageFile) {
		return true;
	}
}
