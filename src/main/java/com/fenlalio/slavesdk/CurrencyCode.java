/*
 * Lists the supported currencies, each pairing a three-digit numeric code with a three-letter
 * alpha code; the package-private accessors expose both, and the ISK test matches against the
 * numeric form.
 */
package com.fenlalio.slavesdk;

public enum CurrencyCode {

	HRK("191", "HRK"),
	CZK("203", "CZK"),
	DKK("208", "DKK"),
	HUF("348", "HUF"),
	ISK("352", "ISK"),
	NOK("578", "NOK"),
	SEK("752", "SEK"),
	CHF("756", "CHF"),
	GBP("826", "GBP"),
	USD("840", "USD"),
	RON("946", "RON"),
	BGN("975", "BGN"),
	EUR("978", "EUR"),
	PLN("985", "PLN");

	private String numericCode ;
	private String alphaCode ;


	private CurrencyCode (String numericCode, String alphaCode) {
		this.numericCode = numericCode;
		this.alphaCode = alphaCode ;
	}

	/**
	 * Null, or the alpha text "ISK", also yields true, since only the numeric code is compared.
	 */
	static boolean isNotIskCode(String currencyCode) {
		return !(ISK.getNumericCode().equalsIgnoreCase(currencyCode)) ;
	}

	String getNumericCode() {
		return numericCode;
	}

	String getAlphaCode() {
		return alphaCode;
	}

}
