/*
 * Describes an AWS trace connection with an optional account and region list.
 */
package com.altatix.observability.discover

data class AwsTraceConnection(val id: String, val name: String, val account: String?, val regions: List<String>)
