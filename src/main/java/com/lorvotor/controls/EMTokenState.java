package com.lorvotor.controls;

/**
 * The token state that saved JSON without "_type": "TokenState" loads into.
 */
public class EMTokenState extends TokenState {
	public EMTokenState(IRequestFactory requestFactory, CloudProviderType provider) {
		super(requestFactory);
		setProvider(provider);
	}

	@Override
	protected String getJsonType() {
		return "EMTokenState";
	}
}
