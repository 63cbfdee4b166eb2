/*
 * Shows the about screen, appends the installed package's version name to the version label, and
 * closes when back is clicked.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		try {
			String versionTxt = getResources().getString(R.string.about_version);
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// If versionName is null, the label keeps its layout text. Otherwise a resource text
			// such as "Version" becomes "Version v 1.2".
			if (versionName != null) {
				versionTxt += " v " + versionName;
				((TextView) findViewById(R.id.about_version)).setText(versionTxt);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	public void onBackClick(View v) {
		finish();
	}
}
