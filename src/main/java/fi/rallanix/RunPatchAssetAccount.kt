/*
 * Calls the client's patchAssetAccount with all three arguments null.
 */
package fi.rallanix

internal suspend fun Candle.Client.runPatchAssetAccount(): Any? {
    return patchAssetAccount(null, null, null)
}
