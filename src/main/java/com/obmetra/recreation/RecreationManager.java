package com.obmetra.recreation;

/**
 * The app's notification server: where the motion e-mail status of an address is read and more
 * notifications are bought, and the app's registration credentials for it.
 * The server is the system property "recreation.server" (default this machine, port 8090); the
 * credentials are the system properties "recreation.user" and "recreation.pass" (none by default,
 * which the server refuses).
 */
public class RecreationManager
{
	static final String g_strServer = System.getProperty("recreation.server", "http://127.0.0.1:8090");

	/** The page where more motion notifications are bought ("?email=" the address). */
	public static String EMAIL_NOTIF_PAYMENT_LINK = g_strServer + "/email_notif_payment";
	/** The motion e-mail status of an address ("?email=" the address), as XML. */
	public static String GET_MOTION_EMAIL = g_strServer + "/get_motion_email";

	//-------------------------------------------------
	public static String getRegKeyU()
	{
		return System.getProperty("recreation.user");
	}

	//-------------------------------------------------
	public static String getRegKeyP()
	{
		return System.getProperty("recreation.pass");
	}
}
