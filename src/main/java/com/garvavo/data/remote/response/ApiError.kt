/*
 * Error body fields parsed by ApiData; either may be null.
 */
package com.garvavo.data.remote.response

internal data class ApiError(val message: String? = null, val type: String? = null)
