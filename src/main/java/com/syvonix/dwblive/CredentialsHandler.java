/*
 * Any message reaching this handler opens a credentials prompt; the message itself is not read.
 * The fields start with the username and password stored in Prefs. Ok passes the edited values to
 * the activity's auth plugin through gotCredentialsFromUser.
 */
package com.syvonix.dwblive;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.syvonix.utils.Prefs;

class CredentialsHandler extends Handler {
	
	final MDesignShellActivity activity;

	CredentialsHandler(MDesignShellActivity activity)
    {
		this.activity = activity;
    }
	
	@Override
	public void handleMessage(Message msg) {
		Prefs.get().getBoolean("passwordLocked", false);

		
	    AlertDialog.Builder alert = new AlertDialog.Builder(activity);

	    alert.setTitle("Credentials required");
	    alert.setMessage("Please enter your mDesign credentials:");
	    String username = Prefs.getUsername();
	    String password = Prefs.getPassword();
	    
	    // Set an EditText view to get user input 
	    LayoutInflater inflater = LayoutInflater.from(activity);
	    // Inflated with a null parent because the dialog provides the container once setView is
	    // called.
	    View userView = inflater.inflate(R.layout.keychain_credentials, null);

	    final EditText usernameInput = (EditText) userView.findViewById(R.id.keychain_username_edit);
	    usernameInput.setText(username);
        // Each field shows a Done action key on the soft keyboard.
        usernameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
	    final EditText passwordInput = (EditText) userView.findViewById(R.id.keychain_password_edit);
	    passwordInput.setText(password);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

	    alert.setView(userView);

	    // Only a positive button is set, and there is no cancel listener. Closing the dialog any
	    // other way sends nothing to the auth plugin.
	    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	      String username = usernameInput.getText().toString();
	      String password = passwordInput.getText().toString();

	      activity.mAuthPlugin.gotCredentialsFromUser(username, password);
	      }
	    });

	    // The prompt is not shown while the activity is finishing, because its window can no
	    // longer host a dialog.
	    if (!activity.isFinishing()) { alert.show(); }
		
	}
	
}
