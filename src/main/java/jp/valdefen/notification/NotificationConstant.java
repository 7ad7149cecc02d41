package jp.valdefen.notification;

/**
 * Names of the notification channel the pushed messages are posted on.
 */
public class NotificationConstant {
	/**
	 * The label users see for the channel in the system settings.
	 */
	public static final String CHANNEL_NAME = "お知らせ";
}
