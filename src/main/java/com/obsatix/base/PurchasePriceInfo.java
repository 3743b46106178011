/*
 * Holds one product's price data for nativeOnQueryedIapList; subscription fields are serialized
 * only when IsSubscription is true.
 */
package com.obsatix.base;

public class PurchasePriceInfo {
	public String ProductId;
	public String DisplayPrice;
	public String CurrencyCode;
	public boolean IsSubscription;
	
	public String SubscriptionPeriod;
	public String IntroductoryPrice;
	public String IntroductoryPricePeriod;
	public int IntroductoryPriceCycles;
	public String FreeTrialPeriod;
}
