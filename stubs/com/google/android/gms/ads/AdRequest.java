// Stand-in for the ads SDK's AdRequest (Google's ads SDK is not served here): an empty
// request, made by its Builder.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
