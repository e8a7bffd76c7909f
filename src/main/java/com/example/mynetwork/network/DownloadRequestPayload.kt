/*
 * Carries the offset, path, size and slot ID of one download request.
 */
package com.example.mynetwork.network

data class DownloadRequestPayload(
    val offset: Long,
    val path: String,
    val size: Long,
    val slotID: String
)
