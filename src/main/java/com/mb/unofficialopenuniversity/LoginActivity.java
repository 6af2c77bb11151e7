/*
 * Collects the sign-in details, stores them in AppPreferences and hands over to MainActivity.
 * Nothing is checked against the site here; the only check is that neither field is empty.
 */
package com.mb.unofficialopenuniversity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

/**
 * Asks for the user name, password and role, saves them and opens
 * MainActivity.
 */
public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		final EditText username = (EditText) findViewById(R.id.login_username);
		final EditText password = (EditText) findViewById(R.id.login_password);
		final RadioGroup loginType = (RadioGroup) findViewById(R.id.login_type);

		findViewById(R.id.login_sign_in).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// The user name is trimmed but the password is not, so spaces in a
						// password are kept as typed.
						String user = username.getText().toString().trim();
						String pass = password.getText().toString();
						if (user.length() == 0 || pass.length() == 0) {
							Toast.makeText(LoginActivity.this,
									"Please enter your user name and password",
									Toast.LENGTH_LONG).show();
							return;
						}

						AppPreferences appPrefs = new AppPreferences(
								getApplicationContext());
						appPrefs.setUsername(user);
						appPrefs.setPassword(pass);
						// Any state other than the Tutor button checked, including no button
						// checked, saves "Student".
						appPrefs.setLoginType(loginType
								.getCheckedRadioButtonId() == R.id.login_tutor ? "Tutor"
								: "Student");

						startActivity(new Intent(LoginActivity.this,
								MainActivity.class));
						// finish() takes the login screen off the back stack, so Back from
						// MainActivity does not come back here.
						finish();
					}
				});
	}
}
