package ru.solranor.apktoom;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.solranor.apktoom.util.CrashLogSender;
import ru.solranor.apktoom.util.Toaster;

/**
 * Shows the crash log that CrashHandler wrote and sends it, with the user's description, through
 * CrashLogSender. Opened by CrashHandler after a crash and by the crash-log item of the main menu.
 */
public class CrashActivity extends BaseActivity {

	private CrashLogSender sender;
	private EditText description;

	@Override
	protected void initContent(Bundle savedInstanceState) {
		sender = new CrashLogSender(this);
		String log = sender.readCrashLog();
		// Without a readable log there is nothing to show or send.
		if (log == null) {
			Toaster.showError(this, getString(R.string.not_found));
			finish();
			return;
		}
		setContentView(R.layout.crash);
		((TextView) findViewById(R.id.crashTextView1)).setText(log);
		description = (EditText) findViewById(R.id.crashEditText1);
		Button send = (Button) findViewById(R.id.crashButton1);
		send.setOnClickListener(new SendClickListener());
	}

	class SendClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			sender.sendCrashLog(description.getText().toString());
		}
	}
}
