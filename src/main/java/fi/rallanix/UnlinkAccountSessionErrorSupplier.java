/*
 * Supplies the UnlinkAccountError session error through Kotlin's Function0, so callers obtain it
 * by invoking the function.
 */
package fi.rallanix;

import fi.rallanix.errors.UnlinkAccountError;

import kotlin.jvm.functions.Function0;

public final class UnlinkAccountSessionErrorSupplier implements Function0<UnlinkAccountError.SessionError> {

	public static final UnlinkAccountSessionErrorSupplier instance = new UnlinkAccountSessionErrorSupplier();

	@Override
	public UnlinkAccountError.SessionError invoke() {
		// Returns the existing singleton rather than a new object, so repeated calls yield the
		// identical error.
		return UnlinkAccountError.SessionError.INSTANCE;
	}
}
