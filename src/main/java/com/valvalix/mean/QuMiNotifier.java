/*
 * Callback pair that reports either a currency name with its point total or an error message.
 */
package com.valvalix.mean;

public interface QuMiNotifier {
	void getUpdatePoints (String currencyName, int pointTotal);
	void getUpdatePointsFailed (String error);
}
