package com.obtafen.epda2.mypos

import com.fenlalio.slavesdk.j0

/**
 * Does nothing on a(). Registered where a j0 is required.
 */
internal object NoOpPosListener : j0 {
    override fun a() {}
}
