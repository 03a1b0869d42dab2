/*
 * Stand-in for the app store's billing service (the in-app purchases of the user's account), which
 * can't be had here. It knows of no purchase: every product answers unpaid. Only test code records
 * a purchase (g_bPaid is package-private and has no setter).
 */
package standin.billing;

public class BillingService
{
	static volatile boolean g_bPaid;

	//-------------------------------------------------
	public static boolean isPurchased(String strPackage, String strProduct)
	{
		return g_bPaid;
	}
}
