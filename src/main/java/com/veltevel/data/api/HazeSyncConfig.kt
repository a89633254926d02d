/*
 * Holds the server URL, access token, till id and app id ("flint" by default).
 */
package com.veltevel.data.api

data class HazeSyncConfig(
  val baseUrl: String,
  val accessToken: String,
  val tillId: String,
  val appId: String = "flint"
)
