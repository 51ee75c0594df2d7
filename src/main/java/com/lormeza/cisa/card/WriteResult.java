/*
 * Outcomes of a card write, each carrying a fixed description string that getDescription returns
 * unchanged.
 */
package com.lormeza.cisa.card;

public enum WriteResult {
	WRITE_NO_ERROR("WriteNoError"),
	WRITE_ERROR("WriteError"),
	INVALID_WRITE_STREAM("InvalidWriteStream"),
	CARD_AUTH_ERROR("CardAuthError");

	private final String description;

	WriteResult(String description) {
		this.description = description;
	}

	// bundle key of the status message
	public String getDescription() {
		return description;
	}
}
