/*
 * Typed inputs of the client's operations.
 */
package fi.rallanix.client

import fi.rallanix.generated.http.models.Service
import java.util.UUID

object Operations {
    object PatchLinkedAccountAssetAccount {
        object Input {
            /**
             * The path segments that name the asset account to patch.
             */
            data class Path(
                val linkedAccountId: UUID,
                val service: Service,
                val assetAccountId: String,
            )
        }
    }
}
