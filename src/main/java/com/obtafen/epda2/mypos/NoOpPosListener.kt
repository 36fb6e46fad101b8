package com.obtafen.epda2.mypos

import com.fenlalio.slavesdk.SimpleCallback

/**
 * Does nothing on onComplete(). Registered where a SimpleCallback is required.
 */
internal object NoOpPosListener : SimpleCallback {
    override fun onComplete() {}
}
