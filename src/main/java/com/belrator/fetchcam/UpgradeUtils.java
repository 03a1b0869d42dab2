package com.belrator.fetchcam;

import android.content.Context;

import standin.billing.BillingService;

/**
 * Whether the user has bought the upgrade: the store's billing service is asked each time.
 */
public class UpgradeUtils {
	static final String PRODUCT_UPGRADE = "upgrade";

	public static boolean isUpgraded(Context ctx) {
		return BillingService.isPurchased(ctx.getPackageName(), PRODUCT_UPGRADE);
	}
}
