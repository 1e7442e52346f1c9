/*
 * Supplies the PatchAssetAccountError session error through Kotlin's Function0, so callers obtain
 * it by invoking the function.
 */
package fi.rallanix;

import fi.rallanix.errors.PatchAssetAccountError;

import kotlin.jvm.functions.Function0;

public final class PatchAssetSessionErrorSupplier implements Function0<PatchAssetAccountError.SessionError> {

	/**
	 * One shared instance suffices because the class holds no state.
	 */
	public static final PatchAssetSessionErrorSupplier instance = new PatchAssetSessionErrorSupplier();

	@Override
	public PatchAssetAccountError.SessionError invoke() {
		return PatchAssetAccountError.SessionError.INSTANCE;
	}

}
