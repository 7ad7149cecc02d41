/*
 * Builds the step-by-step dialogs that guide a user through sending a URL to another phone by
 * FeliCa push from a StartActivity. Each Builder method creates a FelicaDialog whose buttons
 * dismiss it and show the next step through DialogUtil.show, so one Builder instance drives the
 * whole chain. The handlers share two Builder fields, the text and the URL for the push step. They
 * must set both before calling createPushDialog, which reads the text when it builds the dialog
 * and the URL when its send button is pressed.
 */
package jp.valdefen.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import jp.valdefen.R;
import jp.valdefen.StartActivity;
import jp.valdefen.util.DialogUtil;

public class FelicaDialog extends ValdefenDialog {
	private ImageView image1View;
	private ImageView image2View;
	
	public static class Builder {
		/**
		 * Both a push target and a marker: when nowPushUrl equals this string,
		 * createConfirmSentDialog leads to the invite-next step instead of the please-access step.
		 */
		private static final String MARKET_URL = "market://details?id=jp.valdefen";
		private StartActivity activity;
		/**
		 * Fixed by the constructor and copied back into nowPushUrl whenever the invite path is
		 * chosen.
		 */
		private String pushUrl;
		/**
		 * Headline for the push dialog; it stays null until a handler in
		 * createConfirmAppInstalledkDialog or createPleaseNextInviteDialog stores a string.
		 */
		private String textWhenPush;
		/**
		 * URL that the push send button hands to activity.pushFelica; it starts equal to pushUrl
		 * and switches to MARKET_URL on the "no" path.
		 */
		private String nowPushUrl;
		
		public Builder(StartActivity activity, String url) {
			this.activity = activity;
			this.pushUrl = url;
			this.nowPushUrl = url;
		}
		
		/**
		 * First step: yes leads to the app-installed question, and no leads to the apology dialog.
		 */
		public FelicaDialog createConfirmFelicaMarkDialog() {
			final FelicaDialog felicaAlertDialog = new FelicaDialog(activity);
			felicaAlertDialog.setText1(R.string.felica_dialog_exists_felica_mark);
			felicaAlertDialog.setImage1Resource(R.drawable.icon_felica);
			felicaAlertDialog.setImage2Resource(R.drawable.felica_arrow);
			
			felicaAlertDialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
				public void onClick(View v) {
					FelicaDialog dialog = createConfirmAppInstalledkDialog();
					felicaAlertDialog.dismiss();
					DialogUtil.show(dialog);
				}
			});
			
			felicaAlertDialog.setNegativeButton(R.string.no, new View.OnClickListener() {
				public void onClick(View v) {
					FelicaDialog dialog = createSorryOnlyFelicaDialog();
					felicaAlertDialog.dismiss();
					DialogUtil.show(dialog);
				}
			});
			return felicaAlertDialog;
		}
		
		/**
		 * Picks the push target: yes pushes the caller's URL with the invite text, and no pushes
		 * MARKET_URL with the market text; both then open the push dialog.
		 */
		public FelicaDialog createConfirmAppInstalledkDialog() {
			final FelicaDialog felicaAlertDialog = new FelicaDialog(activity);
			felicaAlertDialog.setText1(R.string.felica_dialog_app_installed);
			felicaAlertDialog.setImage1Resource(R.drawable.icon_kuma);
			felicaAlertDialog.setImage2Resource(R.drawable.felica_arrow);
			
			felicaAlertDialog.setPositiveButton(R.string.yes, new View.OnClickListener() {
				public void onClick(View v) {
					// Both fields are written before createPushDialog, because it copies
					// textWhenPush into the new dialog at build time.
					FelicaDialog.Builder.this.textWhenPush = FelicaDialog.Builder.this.activity.getString(R.string.felica_dialog_push_invite);
					FelicaDialog.Builder.this.nowPushUrl = FelicaDialog.Builder.this.pushUrl;
					FelicaDialog dialog = createPushDialog();
					felicaAlertDialog.dismiss();
					DialogUtil.show(dialog);
				}
			});
			
			felicaAlertDialog.setNegativeButton(R.string.no, new View.OnClickListener() {
				public void onClick(View v) {
					FelicaDialog.Builder.this.textWhenPush = FelicaDialog.Builder.this.activity.getString(R.string.felica_dialog_push_market);
					FelicaDialog.Builder.this.nowPushUrl = MARKET_URL;
					FelicaDialog dialog = createPushDialog();
					felicaAlertDialog.dismiss();
					DialogUtil.show(dialog);
				}
			});
			return felicaAlertDialog;
		}
		
		/**
		 * Dead end for the "no" answer to the FeliCa mark question; OK only closes it.
		 */
		public FelicaDialog createSorryOnlyFelicaDialog() {
			final FelicaDialog felicaAlertDialog = new FelicaDialog(activity);
			felicaAlertDialog.setText1(R.string.felica_dialog_sorry_only_felica);
			felicaAlertDialog.setText2(R.string.felica_dialog_sorry_only_felica2);
			felicaAlertDialog.setText2Gravity(Gravity.LEFT);
			felicaAlertDialog.setImage1Resource(R.drawable.error_kuma);
			
			felicaAlertDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
				public void onClick(View v) {
					felicaAlertDialog.dismiss();
				}
			});
			return felicaAlertDialog;
		}
		
		/**
		 * Reads textWhenPush now but nowPushUrl only when send is pressed, so a change to
		 * nowPushUrl before the press changes where the push goes.
		 */
		public FelicaDialog createPushDialog() {
			final FelicaDialog felicaAlertDialog = new FelicaDialog(activity);
			felicaAlertDialog.setText1(this.textWhenPush);
			felicaAlertDialog.setText2(activity.getString(R.string.felica_dialog_put_and_push));
			felicaAlertDialog.setText2Gravity(Gravity.LEFT);
			felicaAlertDialog.setImage1Resource(R.drawable.icon_phone);
			
			felicaAlertDialog.setPositiveButton(R.string.felica_dialog_push_send, new View.OnClickListener() {
				public void onClick(View v) {
					activity.pushFelica(FelicaDialog.Builder.this.nowPushUrl);
					felicaAlertDialog.dismiss();
				}
			});
			return felicaAlertDialog;
		}
		
		/**
		 * Asks whether the push arrived, and the positive button branches on nowPushUrl. For
		 * example, after the "no" path it equals MARKET_URL and leads to
		 * createPleaseNextInviteDialog; otherwise it leads to createPleaseAccessDialog.
		 */
		public FelicaDialog createConfirmSentDialog() {
			final FelicaDialog felicaAlertDialog = new FelicaDialog(activity);
			felicaAlertDialog.setText1(R.string.felica_dialog_push_confirm_send);
			felicaAlertDialog.setImage1Resource(R.drawable.kuma);
			
			felicaAlertDialog.setPositiveButton(R.string.felica_dialog_push_send_complete, new View.OnClickListener() {
				public void onClick(View v) {
					FelicaDialog dialog = null;
					if (Builder.this.nowPushUrl.equals(MARKET_URL)) {
						dialog = FelicaDialog.Builder.this.createPleaseNextInviteDialog();
					}else {
						dialog = FelicaDialog.Builder.this.createPleaseAccessDialog();
					}
					
					felicaAlertDialog.dismiss();
					if(dialog != null) {
						DialogUtil.show(dialog);
					}
				}
			});
	
			felicaAlertDialog.setNegativeButton(R.string.retry, new View.OnClickListener() {
				public void onClick(View v) {
					// Retry rebuilds the push dialog with the unchanged textWhenPush and
					// nowPushUrl, so the same URL is sent again.
					FelicaDialog dialog = createPushDialog();
					felicaAlertDialog.dismiss();
					DialogUtil.show(dialog);
				}
			});
			return felicaAlertDialog;
		}
		
		/**
		 * Shown after the market link was sent; its button switches the target back to the
		 * caller's URL and the invite text, so the caller's URL is pushed next.
		 */
		public FelicaDialog createPleaseNextInviteDialog() {
			final FelicaDialog felicaAlertDialog = new FelicaDialog(activity);
			felicaAlertDialog.setText1(R.string.felica_dialog_install_done_text1);
			felicaAlertDialog.setText2(R.string.felica_dialog_install_done_text2);
			felicaAlertDialog.setText2Gravity(Gravity.LEFT);
			felicaAlertDialog.setImage1Resource(R.drawable.kuma);
			
			felicaAlertDialog.setPositiveButton(R.string.felica_dialog_install_done_button, new View.OnClickListener() {
				public void onClick(View v) {
					FelicaDialog.Builder.this.textWhenPush = FelicaDialog.Builder.this.activity.getString(R.string.felica_dialog_push_invite);
					FelicaDialog.Builder.this.nowPushUrl = FelicaDialog.Builder.this.pushUrl;
					FelicaDialog dialog = FelicaDialog.Builder.this.createPushDialog();
					felicaAlertDialog.dismiss();
					DialogUtil.show(dialog);
				}
			});
			return felicaAlertDialog;
		}
		
		/**
		 * Last step after the caller's URL was sent; retry resends using the current shared
		 * fields.
		 */
		public FelicaDialog createPleaseAccessDialog() {
			final FelicaDialog felicaAlertDialog = new FelicaDialog(activity);
			felicaAlertDialog.setText1(R.string.felica_dialog_please_access_text1);
			felicaAlertDialog.setText2(R.string.felica_dialog_please_access_text2);
			felicaAlertDialog.setText2Gravity(Gravity.LEFT);
			felicaAlertDialog.setImage1Resource(R.drawable.kuma);
			
			felicaAlertDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
				public void onClick(View v) {
					felicaAlertDialog.dismiss();
				}
			});
			felicaAlertDialog.setNegativeButton(R.string.retry, new View.OnClickListener() {
				public void onClick(View v) {
					FelicaDialog dialog = FelicaDialog.Builder.this.createPushDialog();
					felicaAlertDialog.dismiss();
					DialogUtil.show(dialog);
				}
			});
			return felicaAlertDialog;
		}
		
		public FelicaDialog createOpenErrorDialog() {
			final FelicaDialog felicaAlertDialog = new FelicaDialog(activity);
			felicaAlertDialog.setText1(R.string.felica_dialog_open_error1);
			felicaAlertDialog.setText2(R.string.felica_dialog_open_error2);
			felicaAlertDialog.setText2Gravity(Gravity.LEFT);
			felicaAlertDialog.setImage1Resource(R.drawable.error_kuma);
			
			felicaAlertDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
				public void onClick(View v) {
					felicaAlertDialog.dismiss();
				}
			});
			return felicaAlertDialog;
		}
	}
	
	/**
	 * The felica layout must be inflated into the stub before image1 and image2 can be found; both
	 * images then start GONE.
	 */
	public FelicaDialog(Context context) {
		super(context);
		ViewStub stub = (ViewStub) findViewById(R.id.stub);
		stub.setLayoutResource(R.layout.valdefen_dialog_felica);
		stub.inflate();
		this.image1View = (ImageView) findViewById(R.id.image1);
		this.image2View = (ImageView) findViewById(R.id.image2);
		this.image1View.setVisibility(View.GONE);
		this.image2View.setVisibility(View.GONE);
	}
	
	/**
	 * Setting a drawable also makes the view visible, so a dialog shows only the images that were
	 * set.
	 */
	public void setImage1Resource(int resId) {
		this.image1View.setImageResource(resId);
		this.image1View.setVisibility(View.VISIBLE);
	}
	
	public void setImage2Resource(int resId) {
		this.image2View.setImageResource(resId);
		this.image2View.setVisibility(View.VISIBLE);
	}
}
