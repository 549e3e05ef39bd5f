/*
 * Reads the app's own signing certificate, keeps the PackageInfo in a static field, and compares
 * the hashCode of the first signature with a fixed number. On a mismatch it finishes the Activity
 * and ends the process.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class SignatureChecker {

	/**
	 * Stays null when the package lookup throws.
	 */
	public static PackageInfo signatureInfo;

	public static void verifySignature(Context context) {
		try {
			signatureInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES); // 签名
			int originSig = 1874213112;
			if (originSig != signatureInfo.signatures[0].hashCode()){
				((Activity) context).finish();
				System.exit(0);
			}
		}
		catch (PackageManager.NameNotFoundException e) {

		}
		
	}
}
