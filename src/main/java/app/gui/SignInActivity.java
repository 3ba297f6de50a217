/*
 * Shows a sign-in screen that opens on either a welcome panel or the login form, depending on a
 * stored preference, and fills in remembered credentials. Pressing next swaps to the login form
 * and stores that the welcome panel should not appear again. Pressing sign-in locks the inputs and
 * starts SignInTask with the entered text. On success the task saves the credentials in Pref, and
 * the activity saves the remember choice and finishes with RESULT_OK. On failure an alert shows
 * the error and the inputs unlock. Back finishes with RESULT_CANCELED.
 */
package app.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.utils.Pref;
import app.utils.Utils;

import com.phxvpn.app.R;

public class SignInActivity extends Activity {
	/**
	 * Bound in onCreate; EnableControls and SignInTask read these, so they must be set before
	 * either runs.
	 */
	EditText edUsername = null;
	EditText edPass = null;
	CheckBox chkRememberme = null;

	Button btnSignIn = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in);
		// 开启一个动画效果
		overridePendingTransition(R.anim.side_left_in, R.anim.side_left_out);
		// Without a Pref instance the welcome panel is shown, as when the stored flag asks for it;
		// only a false from getShowWelcome opens straight on the login form.
		Pref pref = Pref.getShareIns();
		if (pref != null) {
			if (pref.getShowWelcome() == false) {
				FrameLayout frmWelcome = this.findViewById(R.id.frmWelcome);
				frmWelcome.setVisibility(View.GONE);
				LinearLayout lnLogin = this.findViewById(R.id.lnLogin);
				lnLogin.setVisibility(View.VISIBLE);
			} else {
				LinearLayout lnLogin = this.findViewById(R.id.lnLogin);
				lnLogin.setVisibility(View.GONE);
				FrameLayout frmWelcome = this.findViewById(R.id.frmWelcome);
				frmWelcome.setVisibility(View.VISIBLE);
			}
		} else {
			LinearLayout lnLogin = this.findViewById(R.id.lnLogin);
			lnLogin.setVisibility(View.GONE);
			FrameLayout frmWelcome = this.findViewById(R.id.frmWelcome);
			frmWelcome.setVisibility(View.VISIBLE);
		}
		// 填充用户名密码信息
		edUsername = findViewById(R.id.edUsername);
		edPass = findViewById(R.id.edPassword);
		chkRememberme = findViewById(R.id.chkRememberme);

		// Only a remembered account restores the saved id and password and ticks the box;
		// otherwise the fields keep their layout defaults.
		if (pref.isAccountRemember()) {
			edUsername.setText(pref.getAccountId());
			edPass.setText(pref.getAccountPassword());
			chkRememberme.setChecked(true);
		}
		// 单击超链接跳向默认浏览器的代码如下
		TextView txtLicense = this.findViewById(R.id.txtLicense);
		// LinkMovementMethod lets link spans in the text respond to taps; the same is set on the
		// register and forgot-password texts.
		txtLicense.setMovementMethod(LinkMovementMethod.getInstance());

		TextView txtRegister = this.findViewById(R.id.txtRegister);
		txtRegister.setMovementMethod(LinkMovementMethod.getInstance());

		TextView txtForgotPass = this.findViewById(R.id.txtForgotPassword);
		txtForgotPass.setMovementMethod(LinkMovementMethod.getInstance());

		Button btnNext = this.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ShowLoginView();
			}
		});
		btnSignIn = this.findViewById(R.id.btnSignIn);
		btnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Inputs are locked before the task starts so a second tap cannot launch another
				// sign-in; they unlock again only on failure, because success finishes the
				// activity.
				EnableControls(false);
				// The text is copied into strings here, on the UI thread, because the background
				// task reads only these copies.
				new SignInTask(edUsername.getText().toString(), edPass.getText().toString()).execute();
			}
		});

		EnableControls(true);

	}

	@Override
	public void onBackPressed() {
		// 直接按后退时，结束当前Activity
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
		// Called after finish so the closing transition uses these animations instead of the
		// default one.
		overridePendingTransition(R.anim.side_left_in, R.anim.side_left_out);
	}

	void EnableControls(Boolean enable) {
		btnSignIn.setEnabled(enable);
		edPass.setEnabled(enable);
		edUsername.setEnabled(enable);
	}

	void ShowLoginView() {
		LinearLayout lnLogin = this.findViewById(R.id.lnLogin);
		lnLogin.setVisibility(View.VISIBLE);
		FrameLayout frmWelcome = this.findViewById(R.id.frmWelcome);
		frmWelcome.setVisibility(View.GONE);
		Pref pref = Pref.getShareIns();
		// Storing false means the next onCreate opens directly on the login form.
		pref.setShowWelcome(false);
	}

	void alert(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setNeutralButton("OK", null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// 后台登录任务
	private class SignInTask extends AsyncTask<Void, Integer, Long> {

		public String mstrUsername = "";
		public String mstrPass = "";
		/**
		 * Passed to Utils.Login_by to collect an error message; onPostExecute shows its text when
		 * the task returns 0.
		 */
		StringBuffer strErr = new StringBuffer("");

		public SignInTask(String strUsername, String strPass) {
			mstrUsername = strUsername;
			mstrPass = strPass;
		}

		@Override
		protected Long doInBackground(Void... vParams) {

			// Runs off the UI thread; on success the same username and password are stored both as
			// the account and as the VPN credentials, whatever the remember box says.
			if (Utils.Login_by(mstrUsername, mstrPass, strErr)) { // 登录成功！
				Pref pref = Pref.getShareIns();
				pref.setAccountId(mstrUsername);
				pref.setAccountPassword(mstrPass);

				pref.setVPNUsername(mstrUsername);
				pref.setVPNPassword(mstrPass);

				return 1L; // 登录成功！
			}
			return 0L; // 登录失败！
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Long result) {
			// 0 means Login_by failed; any other value means the credentials were accepted and
			// already stored.
			if (result == 0) {
				alert(strErr.toString());
				EnableControls(true);
			} else {
				Pref pref = Pref.getShareIns();
				// The remember choice is saved only after a successful sign-in, so a failed
				// attempt leaves the earlier setting as it was.
				pref.setAccountRemember(chkRememberme.isChecked());

				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.side_left_in, R.anim.side_left_out);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Dispatching first lets the views handle the touch before focus is checked, so ret
		// reflects whether any view consumed it.
		boolean ret = super.dispatchTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			View view = getCurrentFocus();
			// 触摸未被处理或焦点在按钮上时，隐藏软键盘
			if (view != null && ((!ret) || (view instanceof Button))) {
				Utils.hideKeyboard(view);
			}
		}
		return ret;
	}
}
