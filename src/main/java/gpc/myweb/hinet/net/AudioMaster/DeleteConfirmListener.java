/*
 * Carries out a confirmed delete: each listed file is removed in turn and passed to scanMediaFile,
 * then the list is rebuilt and the controls redrawn once.
 */
package gpc.myweb.hinet.net.AudioMaster;

import android.content.DialogInterface;

import java.io.File;

final class DeleteConfirmListener implements DialogInterface.OnClickListener 
{
	private final String[] paths;

	final ControlClickListener controlListener;

	DeleteConfirmListener(ControlClickListener controlListener,String[] paths)
	{
		super();
		this.controlListener = controlListener;
		this.paths=paths;
	}
	
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		for (final String p : paths) {
			final File f = new File(p);
			f.delete();
			controlListener.service.scanMediaFile(p);
		}
		controlListener.service.rebuildList();
        controlListener.service.updateControls();
	}
}
