/*
 * A printer family's duplex mode, decoded from JQE JSON by these exact constant names.
 */
package com.velvenia.envisionwarejqe

import kotlinx.serialization.Serializable

@Serializable
enum class DuplexMode {
    None,
    LongEdge,
    ShortEdge,
}
