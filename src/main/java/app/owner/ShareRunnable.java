/*
 * Offers a generated PDF to other apps through the system share chooser, either as an invoice in
 * mode 0 or as a rent receipt in any other mode. Both branches build the same content URI and
 * differ only in the clip label and the chooser title.
 */
package app.owner;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.evverio.owner.FManageActivity;

import java.io.File;

public final class ShareRunnable implements Runnable {
	public final FManageActivity activity;
	public final File file;
	public final int mode;

	public ShareRunnable(FManageActivity activity, File file, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.file = file;
	}

	@Override
	public final void run() {
		switch (this.mode) {
			case 0: {
				if (!activity.isDestroyed()) {
					// Only the file's name goes into the URI, under an authority made from the
					// package name plus .statements; the File's directory path is not included.
					Uri uri = Uri.parse("content://" + activity.getPackageName() + ".statements/" + file.getName());
					Intent intent = new Intent(Intent.ACTION_SEND).setType("application/pdf")
							.putExtra(Intent.EXTRA_STREAM, uri)
							.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setClipData(ClipData.newRawUri("Invoice", uri));
					try {
						activity.startActivity(Intent.createChooser(intent, "Share invoice"));
					} catch (Exception ex) {
						activity.showMessage("No app is available to share PDFs.");
					}
				}
				return;
			}
			default: {
				if (!activity.isDestroyed()) {
					Uri uri = Uri.parse("content://" + activity.getPackageName() + ".statements/" + file.getName());
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("application/pdf");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.setClipData(ClipData.newRawUri("Rent receipt", uri));
					try {
						activity.startActivity(Intent.createChooser(intent, "Share rent receipt"));
					} catch (Exception ex) {
						activity.showMessage("No app is available to share PDFs.");
					}
				}
				return;
			}
		}
	}
}
