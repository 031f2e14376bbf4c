// Stand-in for the API tracking service, which is not rebuilt here: every call does nothing.
package com.heytap.nearx.tap

import com.heytap.nearx.okhttp3.Request

object ApiTracker {
    fun trackConnection(request: Request, address: String) {}

    fun trackResponseCode(request: Request, code: Int) {}
}
